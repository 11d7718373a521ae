/*
 * Checks SortedTableModel against a fixed four-row table. Row names are read through a bound
 * SingleColumnTableModel, so each assertion spells the current order as one string of names.
 */
package com.misazo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.misazo.graphs.ReportModel;

class SortedTableModelTest {

	/** One table: rows b, a, d, c; column 0 holds 2, 5, 5, 1, column 1 holds 1, 0, 3, 4. */
	static class Table implements ReportModel {
		String[] names = { "b", "a", "d", "c" };
		Integer[][] values = { { 2, 1 }, { 5, 0 }, { 5, 3 }, { 1, 4 } };
		public int getTableCount() { return 1; }
		public String getTableName(int t) { return "Class"; }
		public int getRowCount(int t) { return names.length; }
		public int getColumnCount(int t) { return 2; }
		public Object getValue(int t, int r, int c) { return values[r][c]; }
		public String getRowName(int t, int r) { return names[r]; }
		public String getColumnName(int t, int c) { return "M" + c; }
		public String getColumnDescription(int t, int c) { return ""; }
		public String getTableDescription(int t) { return "Class"; }
		public String getTitle() { return "Test"; }
	}

	private static String rows(SingleColumnTableModel names) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.getRowCount(); i++) sb.append(names.getValueAt(i, 0));
		return sb.toString();
	}

	@Test
	void sortsByColumnsLargestFirstAndReverses() {
		SingleColumnTableModel names = new SingleColumnTableModel();
		SortedTableModel model = new SortedTableModel(0, new Table(), names);
		names.bind(model, "Name");
		// No sort column is set yet, so rows stay in data order.
		assertEquals("badc", rows(names));

		// ties keep the data order
		model.setSortColumn(0, 0);
		// Column 0 sorts largest first: a and d tie at 5 and keep data order, then b with 2 and c
		// with 1. The sorted model's first value is then a's 5.
		assertEquals("adbc", rows(names));
		assertEquals(5, model.getValueAt(0, 0));

		// the secondary column orders the ties
		model.setSortColumn(1, 1);
		// In column 1, d has 3 and a has 0, so d now goes before a.
		assertEquals("dabc", rows(names));

		model.setDescending(true);
		// Descending reverses the whole order: dabc becomes cbad.
		assertEquals("cbad", rows(names));

		// unsorted again: data order, descending no longer applies
		model.setSortColumn(0, -2);
		assertEquals("badc", rows(names));
	}

	@Test
	void sortsByRowNames() {
		SingleColumnTableModel names = new SingleColumnTableModel();
		SortedTableModel model = new SortedTableModel(0, new Table(), names);
		names.bind(model, "Name");
		// -1 sorts by row names, again largest first.
		model.setSortColumn(0, -1);
		assertEquals("dcba", rows(names));
	}
}
