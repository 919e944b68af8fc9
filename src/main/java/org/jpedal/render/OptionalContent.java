/*
 * Optional content (layers) of a page: the property lists met in marked content, by name, and
 * which layers are hidden. A layer is known by its property-list name or by the value the name
 * stands for (for example "12 0 R"). A membership dictionary (/OCGs, /P) is visible by its policy
 * over its layers.
 */
package org.jpedal.render;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.reader.ResourceCache;

public class OptionalContent {

    /** Reads the membership dictionaries. */
    private final ResourceCache cache;

    /** Property-list value by resource name. */
    private final Map<String, String> properties = new HashMap<>();

    private final Set<String> hidden = new HashSet<>();

    public OptionalContent(final ResourceCache cache) {
        this.cache = cache;
    }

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

    /**
     * False when the named layer is hidden, or the named membership dictionary's policy (/P AllOn,
     * AnyOn (the default), AnyOff, AllOff) over its /OCGs fails; defaultValue when nothing is
     * known about it.
     */
    public boolean isVisible(final String name, final boolean defaultValue) {
        final String value = properties.get(name);
        if (hidden.contains(name) || value != null && hidden.contains(value)) {
            return false;
        }
        final PageInfo membership = cache.resolveObject((value != null ? value : name).getBytes(StandardCharsets.ISO_8859_1));
        final byte[][] groups = membership == null ? null : membership.getStreamArray(521344835); // OCGs
        if (groups == null) {
            return defaultValue;
        }
        int on = 0;
        for (final byte[] group : groups) {
            on += hidden.contains(new String(group, StandardCharsets.ISO_8859_1).trim()) ? 0 : 1;
        }
        final String policy = membership.getName(32); // P
        return "AllOn".equals(policy) ? on == groups.length : "AnyOff".equals(policy) ? on < groups.length
            : "AllOff".equals(policy) ? on == 0 : on > 0;
    }
}
