/*
 * Image settings backed by a shared map in which every key is scoped to the source's current page
 * by a "page-" prefix, so a value set on one page is not seen on another; it always reports itself
 * as enabled.
 */
package org.jpedal.inspector;

import java.util.Map;
import java.util.Iterator;

import app.image.io.codec.options.ImageSettings;
import org.jpedal.ViewerHost;

final class InspectorStore implements ImageSettings {

	@Override
	public final void setValue(final String key, final String value) {
		// Example: on page 3, the key "quality" is stored as "3-quality".
		this.map.put(this.source.getPageNumber() + "-" + key, value);
	}

	@Override
	public final boolean isEnabled() {
		return true;
	}

	@Override
	public final String getValue(final String key) {
		return (String) this.map.get(this.source.getPageNumber() + "-" + key);
	}

	@Override
	public final String getInputValue(final int n) {
		// Returns the value of the first current-page key ending in "-IN-n", such as "3-x-IN-2"
		// for n = 2; if several match, HashMap order decides, and null means none.
		final String prefix = this.source.getPageNumber() + "-";
		final String suffix = "-IN-" + n;
		final Iterator<String> iterator = this.map.keySet().iterator();
		while (iterator.hasNext()) {
			final String s;
			if ((s = iterator.next()).startsWith(prefix)
					&& s.endsWith(suffix)) {
				return (String) this.map.get(s);
			}
		}
		return null;
	}

	private Map map;
	private ViewerHost source;

	InspectorStore(final Inspector inspector, final Map map,
			final ViewerHost source) {
		super();
		this.map = map;
		this.source = source;
	}
}
