/*
 * Resources of the page or form being drawn, by resource type and name, with the colour spaces
 * already built from them and a record of the colour spaces used.
 */
package org.jpedal.rendering;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class o {

    /** Resource type of property lists (the key hash of /Properties). */
    public static final int PROPERTIES = -2089186617;

    private final Map<Integer, Map<String, Object>> resources = new HashMap<>();

    private final Map<String, org.jpedal.a.k> colorSpaces = new HashMap<>();

    private final Map<Integer, Set<Integer>> used = new HashMap<>();

    /** Stores a resource (usually its raw bytes) under its type and name. */
    public void putResource(final int type, final String name, final Object value) {
        resources.computeIfAbsent(type, t -> new HashMap<>()).put(name, value);
    }

    /** The resource of the given type and name, or null. */
    public Object a(final int type, final String name) {
        final Map<String, Object> byName = resources.get(type);
        return byName == null ? null : byName.get(name);
    }

    /** The colour space already built for key, or null. */
    public org.jpedal.a.k a(final String key) {
        return colorSpaces.get(key);
    }

    /** Keeps the colour space built for key. */
    public void a(final String key, final org.jpedal.a.k colorSpace) {
        colorSpaces.put(key, colorSpace);
    }

    /** Records that an id of the given kind (1 = colour space family) was used. */
    public void a(final int kind, final int id, final String usage) {
        used.computeIfAbsent(kind, k -> new HashSet<>()).add(id);
    }
}
