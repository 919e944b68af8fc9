/*
 * List renderer that marks one entry, the current Find match, with a highlight colour while it is
 * not selected.
 */
package org.jpedal.inspector;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

final class CommandListRenderer extends DefaultListCellRenderer {

    private static final Color HIGHLIGHT = new Color(255, 240, 150);

    /// Index of the highlighted entry, or -1
    private int highlighted = -1;

    void highlight(final int index) {
        highlighted = index;
    }

    @Override
    public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
                                                  final boolean isSelected, final boolean cellHasFocus) {
        final Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (index == highlighted && !isSelected) {
            component.setBackground(HIGHLIGHT);
        }
        return component;
    }
}
