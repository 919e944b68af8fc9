/*
 * Keeps long lines unwrapped by not tracking viewport width, so an enclosing scroll pane scrolls
 * sideways instead.
 */
package org.jpedal.inspector;

import javax.swing.JTextPane;

/// Text pane that doesn't wrap
final class NoWrapTextPane extends JTextPane {

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return false;
    }
}
