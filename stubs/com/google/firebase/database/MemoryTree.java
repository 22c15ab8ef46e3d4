// Stand-in for the Firebase Realtime Database server, which can't be had here: one JSON-like tree
// kept in memory and shared by every FirebaseDatabase handle in the process. Values are Strings,
// Booleans, Longs and maps of them; an empty map is no node, as in the real database. Listeners
// hear about changes below their path on the main thread, as the real SDK calls them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

class MemoryTree {
    private static final Map<String, Object> root = new TreeMap<>();
    private static final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;
        Object lastValue;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    static List<String> split(List<String> base, String path) {
        List<String> result = new ArrayList<>(base);
        for (String part : path.split("/")) {
            if (!part.isEmpty()) result.add(part);
        }
        return result;
    }

    static synchronized Object get(List<String> path) {
        Object node = root;
        for (String part : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(part);
        }
        return copy(node);
    }

    static void set(List<String> path, Object value) {
        synchronized (MemoryTree.class) {
            put(path, value);
        }
        notifyListeners();
    }

    /** Writes every relative path of the map at once, then tells the listeners once. */
    static void update(List<String> base, Map<String, Object> values) {
        synchronized (MemoryTree.class) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                put(split(base, entry.getKey()), entry.getValue());
            }
        }
        notifyListeners();
    }

    static void listen(List<String> path, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(path, listener);
        Object value = get(path);
        if (!once) {
            synchronized (MemoryTree.class) {
                registration.lastValue = value;
                registrations.add(registration);
            }
        }
        deliver(registration, value, once);
    }

    static synchronized void unlisten(ValueEventListener listener) {
        registrations.removeIf(registration -> registration.listener == listener);
    }

    @SuppressWarnings("unchecked")
    private static void put(List<String> path, Object value) {
        Object normalized = normalize(value);
        if (path.isEmpty()) {
            root.clear();
            if (normalized instanceof Map) root.putAll((Map<String, Object>) normalized);
            return;
        }
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = root;
        for (String part : path.subList(0, path.size() - 1)) {
            parents.add(node);
            Object child = node.get(part);
            if (!(child instanceof Map)) {
                if (normalized == null) return;
                child = new TreeMap<String, Object>();
                node.put(part, child);
            }
            node = (Map<String, Object>) child;
        }
        String last = path.get(path.size() - 1);
        if (normalized == null) node.remove(last);
        else node.put(last, normalized);
        // Nodes left empty disappear, up to the root.
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(path.get(i));
            node = parents.get(i);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object normalize(Object value) {
        // The timestamp placeholder becomes this JVM's clock at the moment of the write, whereas
        // Firebase substitutes the server's time.
        if (value == ServerValue.TIMESTAMP) return System.currentTimeMillis();
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) map.put(entry.getKey(), child);
            }
            return map.isEmpty() ? null : map;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> map = new TreeMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            map.put(entry.getKey(), copy(entry.getValue()));
        }
        return map;
    }

    private static void notifyListeners() {
        List<Object[]> changed = new ArrayList<>();
        synchronized (MemoryTree.class) {
            for (Registration registration : registrations) {
                Object value = get(registration.path);
                if (!Objects.equals(value, registration.lastValue)) {
                    registration.lastValue = value;
                    changed.add(new Object[]{registration, value});
                }
            }
        }
        for (Object[] change : changed) deliver((Registration) change[0], change[1], false);
    }

    private static void deliver(Registration registration, Object value, boolean once) {
        String key = registration.path.isEmpty() ? null : registration.path.get(registration.path.size() - 1);
        DataSnapshot snapshot = new DataSnapshot(key, value);
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean active;
            synchronized (MemoryTree.class) {
                active = once || registrations.contains(registration);
            }
            if (active) registration.listener.onDataChange(snapshot);
        });
    }
}
