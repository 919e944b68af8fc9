/*
 * The font maps one interpreter shares across FontResolver calls: resolved fonts by cache key,
 * raw font resource values by font name, names being resolved, aliases (resolved-cache keys by
 * source text) and fonts by dictionary text.
 */
package org.jpedal.rendering;

import java.util.HashMap;
import java.util.Map;

public class FontCache {

    public final Map<String, Object> resolved = new HashMap<>();
    public final Map<String, byte[]> sources = new HashMap<>();
    public final Map<String, Object> pending = new HashMap<>();
    public final Map<String, String> aliases = new HashMap<>();
    public final Map<String, Object> byName = new HashMap<>();
}
