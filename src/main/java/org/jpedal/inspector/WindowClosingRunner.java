/*
 * When the window begins closing, closes the host's file while holding the shared SyncRunner lock,
 * so the close cannot overlap other locked decoding work.
 */
package org.jpedal.inspector;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.jpedal.ViewerHost;

final class WindowClosingRunner extends WindowAdapter {

	@Override
	public final void windowClosing(final WindowEvent e) {
		super.windowClosing(e);
		SyncRunner.runLocked(this.target::closePdfFile);
	}

	private ViewerHost target;

	WindowClosingRunner(final Inspector inspector, final ViewerHost target) {
		super();
		this.target = target;
	}
}
