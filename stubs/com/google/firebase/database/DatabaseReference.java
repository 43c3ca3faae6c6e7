// Part of the Firebase Realtime Database stand-in: a location in the in-memory tree.
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(Tree tree, String path) {
        super(tree, path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(mTree, Tree.join(mPath, path));
    }

    /** Public fields of objects, maps, strings, booleans and numbers; null removes. */
    public void setValue(Object value) {
        mTree.write(mPath, Tree.toTree(value));
    }

    public void removeValue() {
        mTree.write(mPath, null);
    }
}
