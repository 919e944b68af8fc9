/*
 * Sets the hand cursor on whichever component fires the event when the mouse enters it, and
 * restores the default cursor when the mouse leaves.
 */
package org.jpedal.inspector;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class HandCursorListener extends MouseAdapter {

	public final void mouseEntered(final MouseEvent e) {
		((Component) e.getSource()).setCursor(Cursor
				.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public final void mouseExited(final MouseEvent e) {
		((Component) e.getSource()).setCursor(Cursor
				.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

}
