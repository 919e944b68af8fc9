/*
 * Text pane that always reports it does not track the viewport width; the constructor ignores its
 * viewer argument.
 */
package org.jpedal.inspector;

import javax.swing.JTextPane;

final class NonWrappingTextPane extends JTextPane {

	// keeps long lines unwrapped so the enclosing scroll pane scrolls horizontally
	@Override
	public final boolean getScrollableTracksViewportWidth() {
		return false;
	}

	NonWrappingTextPane(final XRefTableViewer xRefTableViewer) {
	}
}
