/*
 * When the window it listens to closes, it runs the default handling and then sets the inspector's
 * xrefTablesFrame field back to null.
 */
package org.jpedal.inspector;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class XRefTablesCloseListener extends WindowAdapter {

    private Inspector inspector;

    @Override
    public final void windowClosed(final WindowEvent e) {
        super.windowClosed(e);
        this.inspector.xrefTablesFrame = null;
    }

    XRefTablesCloseListener(final Inspector inspector) {
        super();
        this.inspector = inspector;
    }
}
