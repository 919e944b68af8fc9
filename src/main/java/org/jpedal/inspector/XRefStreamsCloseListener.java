/*
 * After the window it is attached to has closed, it clears the inspector's xrefStreamsFrame field
 * by setting it to null.
 */
package org.jpedal.inspector;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class XRefStreamsCloseListener extends
WindowAdapter {

	@Override
	public final void windowClosed(final WindowEvent e) {
		super.windowClosed(e);
		this.inspector.xrefStreamsFrame = null;
	}

	private Inspector inspector;

	XRefStreamsCloseListener(final Inspector inspector) {
		super();
		this.inspector = inspector;
	}
}
