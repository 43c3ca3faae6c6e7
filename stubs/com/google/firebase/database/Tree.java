// Part of the Firebase Realtime Database stand-in: the data tree, its writes and child events.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Tree {

    /**
     * Children are kept in TreeMap string order, so key "10" comes before "2". The Firebase
     * Realtime Database instead orders keys that parse as 32-bit integers numerically, ahead of
     * other keys. This changes the previous-child names that the added and changed events carry.
     */
    private final TreeMap<String, Object> mRoot = new TreeMap<>();
    private final List<Registration> mRegistrations = new ArrayList<>();
    private final Handler mMain = new Handler(Looper.getMainLooper());

    private static class Registration {
        final String path;
        final ChildEventListener listener;

        Registration(String path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    static String[] segments(String path) {
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) parts.add(s);
        }
        return parts.toArray(new String[0]);
    }

    static String join(String path, String child) {
        StringBuilder sb = new StringBuilder();
        for (String s : segments(path + "/" + child)) {
            sb.append('/').append(s);
        }
        return sb.toString();
    }

    /** Converts a value the app writes into the tree's form: maps, strings, booleans, numbers. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        TreeMap<String, Object> map = new TreeMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    put(map, String.valueOf(e.getKey()), toTree(e.getValue()));
                }
            } else {
                // Only an object's public instance fields are read here, so a value kept behind
                // getters is dropped. The Firebase SDK's own object mapping also reads public
                // getters.
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) put(map, f.getName(), toTree(f.get(value)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new DatabaseException(e.getMessage());
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        if (value != null) map.put(key, value);
    }

    @SuppressWarnings("unchecked")
    private Object get(String path) {
        Object node = mRoot;
        for (String s : segments(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(s);
        }
        return node;
    }

    /** A deep copy of the node at path, or null. */
    @SuppressWarnings("unchecked")
    synchronized Object read(String path) {
        return copy(get(path));
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            map.put(e.getKey(), copy(e.getValue()));
        }
        return map;
    }

    /** Replaces the node at path with value (null removes it), then sends the child events. */
    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        List<Object> before = new ArrayList<>();
        for (Registration r : mRegistrations) before.add(read(r.path));

        String[] parts = segments(path);
        if (parts.length == 0) {
            mRoot.clear();
            if (value instanceof Map) mRoot.putAll((Map<String, Object>) value);
        } else {
            List<Map<String, Object>> chain = new ArrayList<>();
            Map<String, Object> node = mRoot;
            for (int i = 0; i < parts.length - 1; i++) {
                chain.add(node);
                Object next = node.get(parts[i]);
                if (!(next instanceof Map)) {
                    if (value == null) return;
                    next = new TreeMap<String, Object>();
                    node.put(parts[i], next);
                }
                node = (Map<String, Object>) next;
            }
            if (value == null) {
                node.remove(parts[parts.length - 1]);
                // Empty nodes don't exist in the database: drop them up the path.
                for (int i = parts.length - 2; i >= 0 && node.isEmpty(); i--) {
                    node = chain.get(i);
                    node.remove(parts[i]);
                }
            } else {
                node.put(parts[parts.length - 1], value);
            }
        }

        for (int i = 0; i < mRegistrations.size(); i++) {
            Registration r = mRegistrations.get(i);
            diff(r, children(before.get(i)), children(read(r.path)));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>();
    }

    private void diff(Registration r, Map<String, Object> old, Map<String, Object> now) {
        String previous = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            Object was = old.get(e.getKey());
            if (was == null) {
                post(r, 0, e.getKey(), e.getValue(), previous);
            } else if (!was.equals(e.getValue())) {
                post(r, 1, e.getKey(), e.getValue(), previous);
            }
            previous = e.getKey();
        }
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (!now.containsKey(e.getKey())) post(r, 2, e.getKey(), e.getValue(), null);
        }
    }

    private void post(final Registration r, final int kind, String key, Object value, final String previous) {
        final DataSnapshot snapshot = new DataSnapshot(key, value);
        mMain.post(new Runnable() {
            @Override
            public void run() {
                synchronized (Tree.this) {
                    if (!mRegistrations.contains(r)) return;
                }
                if (kind == 0) r.listener.onChildAdded(snapshot, previous);
                else if (kind == 1) r.listener.onChildChanged(snapshot, previous);
                else r.listener.onChildRemoved(snapshot);
            }
        });
    }

    synchronized void addListener(String path, ChildEventListener listener) {
        Registration r = new Registration(path, listener);
        mRegistrations.add(r);
        diff(r, new TreeMap<String, Object>(), children(read(path)));
    }

    synchronized void removeListener(String path, ChildEventListener listener) {
        for (int i = mRegistrations.size() - 1; i >= 0; i--) {
            Registration r = mRegistrations.get(i);
            if (r.listener == listener && r.path.equals(path)) mRegistrations.remove(i);
        }
    }
}
