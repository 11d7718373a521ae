package com.misazo.ui;

import javax.swing.JPopupMenu;

import com.misazo.graphs.Model2;
import com.misazo.graphs.ReportModel;
import com.misazo.graphs.ResultSet;

/**
 * This view shows the descriptive statistics from the results computation.
 *
 */
class DescriptiveStatsView extends BaseView {

	DescriptiveStatsView() {
		super(false);
		iconLabel.setIcon(ImageUtil.getIcon("saveds.gif"));
	}

	@Override
	String getTitle() {
		return "Descriptive Statistics";
	}
	
	@Override
	public String getHelpPage() {
		return "DStatsView.html"; 
	}

	@Override
	void populate(ResultSet results) {
		results.compute();
	}

	@Override
	protected ReportModel getTable(Model2 resultSet) {
		return resultSet.getStatistics().getReport();
	}

	@Override
	protected String getName() {
		return "Descriptive Statistics";
	}
	
	/**
	 * Create an appropriate click listener/popup handler for the table.
	 * @return the listener
	 */
	@Override
	protected TableView.ClickListener createListener() {
		return new TableView.ClickListener() {

			@Override
			public void onClick(int x, int y, int row) { /* ignore! */ }

			@Override
			public void onPopup(int x, int y, int row, int clickX, int clickY) {
				JPopupMenu menu = new JPopupMenu();
				// No menu items are added for clicks outside any row (row < 0), but the empty menu
				// is still shown.
				if (row >= 0) {
					addMenuItems(menu, 1, 
							DescriptiveStatsView.this.reportModel.getTableDescription(x), 
							DescriptiveStatsView.this.reportModel.getRowName(x, row) );
				}
				// display menu with location relative to either the table body or the header
			    menu.show(y >= 0 ? tableView.bodyTable : tableView.headerTable, clickX, clickY);
			}
		};
	}
}
