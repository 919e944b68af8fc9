/*
 * Horizontal slider over 0 to 100, starting at 50, that shows its value in a small always-on-top
 * window while the thumb is dragged and hides that window once dragging stops.
 */
package org.jpedal.inspector;

import java.awt.Color;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

final class TooltipSlider extends JSlider {

	private final JWindow window;
	private final JLabel label;

	TooltipSlider() {
		super(SwingConstants.HORIZONTAL, 0, 100, 50);
		this.window = new JWindow();
		this.label = new JLabel("", SwingConstants.CENTER);
		this.label.setOpaque(true);
		this.label.setBackground(new Color(255, 255, 200));
		this.label.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		this.window.getContentPane().add(this.label);
		this.window.setAlwaysOnTop(true);
		// shows the current value in a small window above the thumb while dragging
		this.addChangeListener(l -> {
			if (this.getModel().getValueIsAdjusting()) {
				final TooltipSlider tooltipSlider = this;
				final Point location = tooltipSlider.getLocationOnScreen();
				final int value = tooltipSlider.getValue();
				// Maps the value linearly onto the slider width minus 15 pixels; for example,
				// value 50 on a 215-pixel slider gives location.x + 0.5 * 200 = location.x + 100.
				final int x = location.x
						+ (int) ((value - tooltipSlider.getMinimum())
								/ (double) (tooltipSlider.getMaximum() - tooltipSlider
										.getMinimum()) * (tooltipSlider
								.getWidth() - 15));
				// Places the window 30 pixels above the slider's top edge.
				final int y = location.y - 30;
				tooltipSlider.label.setText(String.valueOf(value));
				// pack resizes the window to fit the new text before it is moved and shown.
				tooltipSlider.window.pack();
				tooltipSlider.window.setLocation(x, y);
				tooltipSlider.window.setVisible(true);
			} else {
				this.window.setVisible(false);
			}
		});
	}
}
