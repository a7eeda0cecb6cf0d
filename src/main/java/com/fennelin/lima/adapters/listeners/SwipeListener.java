package com.fennelin.lima.adapters.listeners;

/**
 * Receives drag moves and swipe dismissals as adapter positions.
 */
public interface SwipeListener
{
    void onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
}
