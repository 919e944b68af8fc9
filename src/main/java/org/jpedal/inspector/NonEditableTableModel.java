/*
 * A table model that refuses every cell edit. The XRef viewers' tables therefore only select rows
 * and never open a cell editor.
 */
package org.jpedal.inspector;

import javax.swing.table.DefaultTableModel;

/// Table model where cells aren't editable
final class NonEditableTableModel extends DefaultTableModel {

    NonEditableTableModel(final XRefStreamViewer viewer, final Object[] columns, final int rowCount) {
        super(columns, 0);
    }

    /// Prevents any of the cells in the table from being edited
    @Override
    public final boolean isCellEditable(final int row, final int column) {
        // Returning false for every cell keeps a double-click from starting an editor, so clicks
        // only change the selection.
        return false;
    }
}
