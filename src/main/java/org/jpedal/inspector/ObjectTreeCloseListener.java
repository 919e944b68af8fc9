/*
 * When its window is closed, it runs the default handling and then resets the inspector's
 * objectTreeFrame field to null.
 */
package org.jpedal.inspector;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ObjectTreeCloseListener extends WindowAdapter {

	@Override
	public final void windowClosed(final WindowEvent e) {
		super.windowClosed(e);
		this.inspector.objectTreeFrame = null;
	}

	private Inspector inspector;

	ObjectTreeCloseListener(final Inspector inspector) {
		super();
		this.inspector = inspector;
	}
}
