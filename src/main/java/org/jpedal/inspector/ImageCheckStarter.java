/*
 * Disables both buttons, cancels a still-running worker stored in the first button's client
 * property, then starts a new ImageCheckWorker and stores it under that same property. An older
 * worker that finishes later sees it has been replaced and leaves the buttons alone.
 */
package org.jpedal.inspector;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import org.jpedal.reader.ResourceCache;

final class ImageCheckStarter {

	static void start(final ResourceCache resourceCache,
			final String name, final JButton firstButton, final JButton secondButton) {
		firstButton.setEnabled(false);
		secondButton.setEnabled(false);
		Object property;
		SwingWorker runningWorker;
		if ((property = firstButton
				.getClientProperty("org.jpedal.inspector.ObjectButtons.worker")) instanceof SwingWorker
				&& !(runningWorker = (SwingWorker) property).isDone()) {
			runningWorker.cancel(true);
		}
		final SwingWorker swingWorker = new ImageCheckWorker(name, resourceCache, firstButton,
				secondButton);
		firstButton.putClientProperty(
				"org.jpedal.inspector.ObjectButtons.worker",
				swingWorker);
		swingWorker.execute();
	}

}
