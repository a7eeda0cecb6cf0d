/*
 * Callback that takes node lists to append, insert at an index or remove, and takes file paths to
 * share.
 */
package com.fennelin.lima.activity;

import com.fennelin.lima.models.LINode;

import java.util.ArrayList;

public interface NodeListCallback {

    void addNodes(ArrayList<LINode> nodes);

    void addNodesAt(ArrayList<LINode> nodes, int index);

    void removeNodes(ArrayList<LINode> nodes);

    void sharePaths(ArrayList<String> paths);
}
