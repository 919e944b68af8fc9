/*
 * install adds a global AWT listener that, each time a window opens, attaches one shared listener
 * for graphicsConfiguration changes and refreshes the window. A refresh invalidates the window
 * and, recursively, every descendant component, then validates and repaints the window, so the
 * whole layout is recomputed when the screen configuration changes.
 */
package org.jpedal.inspector;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

final class GraphicsConfigRefresher {

	/**
	 * Using one shared instance lets the contains check below recognise it, so it is never added
	 * twice to the same window.
	 */
	private static final PropertyChangeListener listener = evt -> {
		final Object source;
		if ((source = evt.getSource()) instanceof Window) {
			refreshWindow((Window) source);
		}
	};

	static void install() {
		// refreshes every window when it is opened and whenever it moves to another screen configuration
		Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
			final Object source;
			if (event.getID() == WindowEvent.WINDOW_OPENED
					&& (source = event.getSource()) instanceof Window) {
				final Window window = (Window) source;
				if (!Arrays.asList(window
						.getPropertyChangeListeners("graphicsConfiguration"))
						.contains(GraphicsConfigRefresher.listener)) {
					window.addPropertyChangeListener(
							"graphicsConfiguration",
							GraphicsConfigRefresher.listener);
				}
				refreshWindow(window);
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
	}

	private static void refreshWindow(final Window window) {
		refreshComponent(window);
		window.validate();
		window.repaint();
	}

	private static void refreshComponent(final Component component) {
		// Each component in the tree is invalidated, so the later validate on the window lays out
		// all of them again.
		component.invalidate();
		if (component instanceof Container) {
			final Container container;
			final Component[] components;
			for (int length = (components = (container = (Container) component)
					.getComponents()).length, i = 0; i < length; ++i) {
				refreshComponent(components[i]);
			}
		}
	}

}
