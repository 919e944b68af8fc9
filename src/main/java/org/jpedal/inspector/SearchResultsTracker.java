/*
 * Search callback that counts the decoding steps on a page and can stop a later decode after a
 * chosen number of steps. A first decode (a new file name, or a page other than the last one
 * ended) clears the matches and the list, and every shouldStop call adds to count; endPage then
 * stores that total as count and as target. reset pushes count into the formatter, value field and
 * slider. goToStep sets a new target and redecodes the page under the SyncRunner lock.
 */
package org.jpedal.inspector;

import java.util.HashSet;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.text.NumberFormatter;

import org.jpedal.ViewerHost;
import org.jpedal.callbacks.SearchCallback;

final class SearchResultsTracker implements SearchCallback {

	@Override
	public final boolean isActive() {
		return true;
	}

	@Override
	public final void endPage(final int n) {
		this.startIndex = n;
		this.count = Math.max(this.count, 0);
		this.target = this.count;
	}

	@Override
	public final String getMessage() {
		return "";
	}

	@Override
	public final boolean shouldStop() {
		// Example: after goToStep(4), the redecode answers false at positions 0 to 3, then true at
		// position 4 and scrolls the list to its last entry.
		if (this.position == this.target) {
			final int n;
			if ((n = this.list.getModel().getSize() - 1) >= 0) {
				this.list.ensureIndexIsVisible(n);
			}
			return true;
		}
		// Only a fresh page grows count, so a redecode keeps the total from the first pass.
		if (this.changed) {
			++this.count;
		}
		++this.position;
		return false;
	}

	@Override
	public final void startPage(final int n) {
		final String fileName = this.owner.getFileName();
		this.changed = (!this.lastText.equals(fileName) || this.startIndex != n);
		if (this.changed) {
			this.matches.clear();
			((DefaultListModel) this.list.getModel()).clear();
			this.count = 0;
			this.target = -1;
			this.lastText = fileName;
		}
		this.position = 0;
	}

	void reset() {
		this.items.clear();
		this.formatter.setMaximum(this.count);
		this.valueField.setValue(this.count);
		this.slider.setMaximum(this.count);
		this.slider.setValue(this.count);
	}

	void goToStep(final int n) {
		this.target = n;
		SyncRunner.runLocked(() -> this.owner.decodePage(this.owner.getPageNumber()));
		this.owner.repaint();
	}

	@Override
	public final void setMessage(final String s) {
	}

	private ViewerHost owner;
	private NumberFormatter formatter;
	private JFormattedTextField valueField;
	private JSlider slider;
	private int startIndex;
	private int count;
	private int position;
	private int target;
	private String lastText;
	private boolean changed;
	private TreeSet items;
	private JList list;
	private HashSet matches;

	SearchResultsTracker(final ViewerHost owner,
			final NumberFormatter formatter, final JFormattedTextField valueField,
			final JSlider slider, final TreeSet items, final JList list,
			final HashSet matches) {
		super();
		this.startIndex = -1;
		this.target = -1;
		this.lastText = "";
		this.owner = owner;
		this.formatter = formatter;
		this.valueField = valueField;
		this.slider = slider;
		this.items = items;
		this.list = list;
		this.matches = matches;
	}
}
