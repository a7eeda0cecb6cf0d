package com.fennelin.lima.util;

import java.util.LinkedList;

/**
 * A LinkedList that keeps at most maxSize elements: adding to a full list drops the oldest.
 */
public class BoundedLinkedList<E> extends LinkedList<E> {

    private final int maxSize;

    public BoundedLinkedList(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E element) {
        super.add(element);
        while (size() > maxSize) {
            removeFirst();
        }
        return true;
    }
}
