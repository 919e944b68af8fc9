/*
 * On each resize of the watched component, passes the current first element of the sizes array to
 * the consumer; because the array is held by reference, changes made elsewhere show up at the next
 * resize.
 */
package org.jpedal.inspector;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.function.Consumer;

final class ResizeValueListener extends ComponentAdapter {

	public final void componentResized(final ComponentEvent e) {
		super.componentResized(e);
		this.consumer.accept(this.sizes[0]);
	}

	private Consumer consumer;
	private int[] sizes;

	ResizeValueListener(final Inspector inspector,
			final Consumer consumer, final int[] sizes) {
		super();
		this.consumer = consumer;
		this.sizes = sizes;
	}
}
