// Part of the Firebase Realtime Database stand-in: child listeners on a location of the tree.
package com.google.firebase.database;

public class Query {

    final Tree mTree;
    final String mPath;

    Query(Tree tree, String path) {
        mTree = tree;
        mPath = path;
    }

    /** Children already there arrive as added; events come on the main looper. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mTree.addListener(mPath, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        mTree.removeListener(mPath, listener);
    }
}
