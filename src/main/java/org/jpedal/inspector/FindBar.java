/*
 * Find panel that searches a list's string entries for the typed text, ignoring case and
 * surrounding spaces. Next and Enter search forward and Prev searches backward, each starting one
 * step past currentIndex and wrapping around, so every entry is visited at most once. When there
 * is no hit, or the list is empty, a message appears. A hit is highlighted through the renderer,
 * selected, scrolled into view and stored as currentIndex.
 */
package org.jpedal.inspector;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;

final class FindBar extends JPanel {

	private void findNext() {
		final String query;
		// An empty query does nothing and shows no message.
		if ((query = this.input.getText().trim().toLowerCase()).isEmpty()) {
			return;
		}
		final ListModel model = this.list.getModel();
		if (model.getSize() == 0) {
			JOptionPane.showMessageDialog(this.list, "No matches for: "
					+ query);
			return;
		}
		// currentIndex -1 makes the search start at 0; with size 5 and currentIndex 4, the search
		// wraps to 0.
		int n = (this.currentIndex + 1) % model.getSize();
		for (int i = 0; i < model.getSize(); ++i, n = (n + 1) % model.getSize()) {
			final String s;
			if ((s = (String) model.getElementAt(n)) != null
					&& s.trim().toLowerCase().contains(query)) {
				this.selectMatch(n);
				return;
			}
		}
		JOptionPane.showMessageDialog(this.list, "No matches for: "
				+ query);
	}

	private void selectMatch(final int currentIndex) {
		this.searcher.highlight(currentIndex);
		this.list.setSelectedIndex(currentIndex);
		this.list.setSelectedIndex(currentIndex);
		this.list.ensureIndexIsVisible(currentIndex);
		this.currentIndex = currentIndex;
	}

	private final JTextField input;
	private final JList list;
	private final CommandListRenderer searcher;
	private int currentIndex;

	FindBar(final JList list, final CommandListRenderer searcher) {
		super();
		this.input = new JTextField(15);
		this.currentIndex = -1;
		this.list = list;
		this.searcher = searcher;
		this.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));
		this.add(new JLabel("Find:"));
		this.add(this.input);
		final JButton prevButton;
		this.add(prevButton = new JButton("Prev"));
		final JButton nextButton;
		this.add(nextButton = new JButton("Next"));
		nextButton.addActionListener(l -> this.findNext());
		prevButton.addActionListener(l -> {
			final String query;
			if (!(query = this.input.getText().trim().toLowerCase())
					.isEmpty()) {
				final ListModel model = this.list.getModel();
				if (model.getSize() == 0) {
					JOptionPane.showMessageDialog(this.list,
							"No matches for: " + query);
					return;
				}
				// Adding the size keeps the index non-negative: with size 5, currentIndex -1 (no
				// hit yet) and currentIndex 0 both start at 4.
				int n = (Math.max(this.currentIndex, 0) - 1 + model.getSize())
						% model.getSize();
				for (int i = 0; i < model.getSize(); ++i, n = (n - 1 + model
						.getSize()) % model.getSize()) {
					final String s;
					if ((s = (String) model.getElementAt(n)) != null
							&& s.trim()
							.toLowerCase()
							.contains(query)) {
						this.selectMatch(n);
						return;
					}
				}
				JOptionPane.showMessageDialog(this.list,
						"No matches for: " + query);
			}
		});
		this.input.addActionListener(l -> this.findNext());
	}
}
