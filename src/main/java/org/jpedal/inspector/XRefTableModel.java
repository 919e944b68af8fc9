/*
 * Table model with the given column headers that always starts with no rows, whatever rowCount is,
 * and rejects every cell edit.
 */
package org.jpedal.inspector;

import javax.swing.table.DefaultTableModel;

final class XRefTableModel extends DefaultTableModel {

	@Override
	public final boolean isCellEditable(final int row, final int column) {
		return false;
	}

	XRefTableModel(final XRefTableViewer xRefTableViewer,
			final Object[] columnNames, final int rowCount) {
		super(columnNames, 0);
	}
}
