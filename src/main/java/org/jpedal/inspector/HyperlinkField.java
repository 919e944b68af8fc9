/*
 * Read-only text field styled as a blue underlined link that opens its URI in the desktop browser
 * on a mouse click or on Enter. The field registers itself as both its mouse and action listener,
 * and both paths lead to openLink; the other mouse events do nothing.
 */
package org.jpedal.inspector;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

final class HyperlinkField extends JTextField implements ActionListener,
MouseListener {

	public final void actionPerformed(final ActionEvent e) {
		this.openLink();
	}

	public final void mouseClicked(final MouseEvent e) {
		this.openLink();
	}

	public final void mousePressed(final MouseEvent e) {
	}

	public final void mouseReleased(final MouseEvent e) {
	}

	public final void mouseEntered(final MouseEvent e) {
	}

	public final void mouseExited(final MouseEvent e) {
	}

	private final URI uri;

	private void openLink() {
		// Any exception from getting the desktop or browsing is wrapped in a RuntimeException and
		// rethrown on the calling thread.
		try {
			Desktop.getDesktop().browse(this.uri);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	HyperlinkField(final URI uri) {
		// Uses the URI's string form as the visible text.
		this(uri.toString(), uri);
	}

	HyperlinkField(final String text, final URI uri) {
		super(text);
		this.uri = uri;
		this.addMouseListener(this);
		this.addActionListener(this);
		this.setEditable(false);
		this.setOpaque(false);
		final Color blue = new Color(0, 0, 255);
		this.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, blue));
		this.setForeground(blue);
		// Alpha 0 makes the background fully transparent, so with setOpaque(false) only the text
		// and the one-pixel blue bottom border show.
		this.setBackground(new Color(1, 1, 1, 0));
		this.setCursor(new Cursor(Cursor.HAND_CURSOR));
	}
}
