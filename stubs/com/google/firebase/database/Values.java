// Stand-in for Firebase Realtime Database, written for this project (the real one is not served here).
// Tree helpers: nodes are immutable once built (maps sorted by key, leaves Long/Double/String/Boolean),
// so a snapshot can keep a node without copying it.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Values {
    private Values() {}

    /** Key order: keys that are 32-bit integers first, numerically, then the others as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private static Integer intKey(String k) {
        int start = k.startsWith("-") ? 1 : 0;
        if (k.length() == start || k.length() > 11) return null;
        for (int i = start; i < k.length(); i++) if (k.charAt(i) < '0' || k.charAt(i) > '9') return null;
        long v = Long.parseLong(k);
        if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE || !String.valueOf(v).equals(k)) return null;
        return (int) v;
    }

    static String[] split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out.toArray(new String[0]);
    }

    static Object at(Object node, String[] path) {
        for (String seg : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(seg);
        }
        return node;
    }

    /** Returns the tree with value at path (null removes; emptied maps disappear); same object if unchanged. */
    @SuppressWarnings("unchecked")
    static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return Objects.equals(node, value) ? node : value;
        Map<String, Object> m = node instanceof Map ? (Map<String, Object>) node : null;
        Object child = m == null ? null : m.get(path[i]);
        Object nc = put(child, path, i + 1, value);
        if (nc == child) return node;
        Map<String, Object> copy = new TreeMap<>(KEYS);
        if (m != null) copy.putAll(m);
        if (nc == null) copy.remove(path[i]); else copy.put(path[i], nc);
        return copy.isEmpty() ? null : copy;
    }

    /** Converts a written value (boxed primitive, String, Map, List or bean) to a node. */
    static Object toNode(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e15 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Number) return ((Number) v).longValue();
        Map<String, Object> m = new TreeMap<>(KEYS);
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) putChild(m, String.valueOf(e.getKey()), e.getValue());
        } else if (v instanceof Collection) {
            int i = 0;
            for (Object o : (Collection<?>) v) putChild(m, String.valueOf(i++), o);
        } else {
            // Only public getX and isX getters are read here, so a bean's public fields are never
            // written, whereas the Firebase SDK also serializes public fields.
            for (Method g : v.getClass().getMethods()) {
                if (Modifier.isStatic(g.getModifiers()) || g.getParameterCount() != 0
                        || g.getDeclaringClass() == Object.class) continue;
                String n = g.getName();
                String p;
                if (n.startsWith("get") && n.length() > 3) p = n.substring(3);
                else if (n.startsWith("is") && n.length() > 2
                        && (g.getReturnType() == boolean.class || g.getReturnType() == Boolean.class)) p = n.substring(2);
                else continue;
                try {
                    g.setAccessible(true);
                    putChild(m, propertyName(p), g.invoke(v));
                } catch (ReflectiveOperationException e) {
                    throw new DatabaseException("Could not read " + n + ": " + e);
                }
            }
        }
        return m.isEmpty() ? null : m;
    }

    private static void putChild(Map<String, Object> m, String key, Object value) {
        Object c = toNode(value);
        if (c != null) m.put(key, c);
    }

    /** Accessor name without get/is/set to key: the leading run of capitals is lower-cased. */
    static String propertyName(String s) {
        int n = 0;
        while (n < s.length() && Character.isUpperCase(s.charAt(n))) n++;
        return s.substring(0, n).toLowerCase(Locale.ROOT) + s.substring(n);
    }

    /** Node as plain Java: maps become LinkedHashMap in key order, leaves as stored. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object node, Class<T> t) {
        if (node == null) return null;
        if (t == Object.class) return (T) plain(node);
        if (t == String.class) {
            if (node instanceof String) return (T) node;
        } else if (t == Boolean.class || t == boolean.class) {
            if (node instanceof Boolean) return (T) node;
        } else if (t == Integer.class || t == int.class || t == Long.class || t == long.class
                || t == Double.class || t == double.class || t == Float.class || t == float.class) {
            if (node instanceof Number) {
                Number n = (Number) node;
                // A number outside the 32-bit range is narrowed by intValue (a Long 3000000000
                // gives -1294967296), where the Firebase SDK throws instead.
                if (t == Integer.class || t == int.class) return (T) Integer.valueOf(n.intValue());
                if (t == Long.class || t == long.class) return (T) Long.valueOf(n.longValue());
                if (t == Double.class || t == double.class) return (T) Double.valueOf(n.doubleValue());
                return (T) Float.valueOf(n.floatValue());
            }
        } else if (Map.class.isAssignableFrom(t)) {
            if (node instanceof Map) return (T) plain(node);
        } else if (node instanceof Map) {
            return toBean((Map<String, Object>) node, t);
        }
        throw new DatabaseException("Failed to convert value of type " + node.getClass().getName()
                + " to " + t.getName());
    }

    private static <T> T toBean(Map<String, Object> m, Class<T> t) {
        try {
            java.lang.reflect.Constructor<T> c = t.getDeclaredConstructor();
            c.setAccessible(true);
            T o = c.newInstance();
            for (Map.Entry<String, Object> e : m.entrySet()) {
                // Values reach the bean only through setters, so a key that matches a public field
                // but no setter is silently dropped, whereas the Firebase SDK fills public fields
                // too.
                Method s = setter(t, e.getKey());
                if (s != null) {
                    s.setAccessible(true);
                    s.invoke(o, convert(e.getValue(), s.getParameterTypes()[0]));
                }
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not build " + t.getName() + ": " + e);
        }
    }

    private static Method setter(Class<?> t, String key) {
        Method loose = null;
        for (Method s : t.getMethods()) {
            String n = s.getName();
            if (Modifier.isStatic(s.getModifiers()) || s.getParameterCount() != 1
                    || !n.startsWith("set") || n.length() <= 3) continue;
            String p = propertyName(n.substring(3));
            if (p.equals(key)) return s;
            if (loose == null && p.equalsIgnoreCase(key)) loose = s;
        }
        return loose;
    }

    /** Firebase value order: null < false < true < numbers < strings < maps. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 1: return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3: return ((String) a).compareTo((String) b);
            default: return 0;
        }
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }
}
