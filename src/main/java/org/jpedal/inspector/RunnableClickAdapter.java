/*
 * Mouse listener that runs its stored Runnable on every click; the viewer argument passed to the
 * constructor is not kept.
 */
package org.jpedal.inspector;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class RunnableClickAdapter extends MouseAdapter {

	@Override
	public final void mouseClicked(final MouseEvent e) {
		runnable.run();
	}

	private Runnable runnable;

	RunnableClickAdapter(final XRefTableViewer xRefTableViewer,
			final Runnable runnable) {
		super();
		this.runnable = runnable;
	}
}
