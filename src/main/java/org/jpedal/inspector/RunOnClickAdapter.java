/*
 * A mouse listener that runs one given action on every click.
 */
package org.jpedal.inspector;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/// Mouse adapter that runs a task when clicked
final class RunOnClickAdapter extends MouseAdapter {

    private Runnable action;

    RunOnClickAdapter(final XRefStreamViewer viewer, final Runnable action) {

        super();

        this.action = action;
    }

    /// Runs the task
    @Override
    public final void mouseClicked(final MouseEvent e) {

        // Runs on every click, including repeat clicks on an already-selected row, which selection
        // listeners don't report.
        action.run();
    }
}
