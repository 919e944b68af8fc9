/*
 * Optional content (layers) of a page: the property lists met in marked content, by name, and
 * which layers are hidden. A layer is known by its property-list name or by the value the name
 * stands for (for example "12 0 R").
 */
package org.jpedal.render;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OptionalContent {

    /** Property-list value by resource name. */
    private final Map<String, String> properties = new HashMap<>();

    private final Set<String> hidden = new HashSet<>();

    /** Records the raw value of the property list a marked-content section names. */
    public void addProperties(final byte[] data, final String name) {
        properties.put(name, new String(data, StandardCharsets.ISO_8859_1).trim());
    }

    /** Marks a layer (by name or by its object reference) as hidden or visible. */
    public void setVisible(final String layer, final boolean visible) {
        if (visible) {
            hidden.remove(layer);
        } else {
            hidden.add(layer);
        }
    }

    /** False when the named layer is hidden; defaultValue when nothing is known about it. */
    public boolean isVisible(final String name, final boolean defaultValue) {
        final String value = properties.get(name);
        if (hidden.contains(name) || value != null && hidden.contains(value)) {
            return false;
        }
        return defaultValue;
    }
}
