package com.misazo.ui;

import javax.swing.JPopupMenu;

import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ReportModel;
import com.misazo.graphs.ResultSet;

/**
 * This view shows the descriptive statistics from the results computation.
 *
 */
class DescriptiveStatsView extends BaseView {

	DescriptiveStatsView() {
		super(false);
		saveButton.setIcon(ImageUtil.getIcon("saveds.gif"));
	}

	@Override
	String getManualPage() {
		return "DStatsView.html"; 
	}

	@Override
	void prepareSettings(ResultSet settings) {
		settings.requestMetrics();
	}

	@Override
	protected ReportModel extractTable(CalculationRunner resultSet) {
		return resultSet.getDescriptiveStatistics().getTableModel();
	}

	@Override
	protected String getName() {
		return "Descriptive Statistics";
	}

	@Override
	protected String getElementLabel() {
		return "Descriptive Statistics";
	}
	
	/**
	 * Create an appropriate click listener/popup handler for the table.
	 * @return the listener
	 */
	@Override
	protected TableView.ClickListener createPopupListener() {
		return new TableView.ClickListener() {

			@Override
			public void onRowClicked(int tableIndex, int col, int row) { /* ignore! */ }

			@Override
			public void onPopup(int tableIndex, int col, int row, int clickX, int clickY) {
				JPopupMenu menu = new JPopupMenu();
				// No menu items are added for clicks outside any row (row < 0), but the empty menu
				// is still shown.
				if (row >= 0) {
					addMenuItems(menu, 1, 
							DescriptiveStatsView.this.dataTable.getTableDescription(tableIndex), 
							DescriptiveStatsView.this.dataTable.getRowName(tableIndex, row) );
				}
				// display menu with location relative to either the table body or the header
			    menu.show(col >= 0 ? table.metricTable : table.nameTable, clickX, clickY);
			}
		};
	}
}
