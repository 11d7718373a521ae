package com.misazo.ui;

import java.awt.Component;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import com.misazo.config.DecimalFormatter;
import com.misazo.graphs.ExportPalette;

/** The panel used to display percentile information for computed metrics. 
 */
class StatisticsPanel {
	//table used to display statistics
	JTable table = new JTable();
	//scroll pane containing the table
	JScrollPane scrollPane = new JScrollPane();
	//statistics model for the table
	StatsTableModel statsModel;
	//the value collector whose statistics are being displayed
	ExportPalette metrics;
	//current group and metric indexes
	private int groupIndex, metricIndex;

	//initialize the (simple) UI of the statistics panel
	StatisticsPanel() {
		//initialize UI
		table.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		scrollPane.getViewport().add(table, null);
		UiUtils.applyRowHeight(table);
	}
	
	Component getComponent() {
		return scrollPane;
	}

	//sets the new collector and selection indexes for the model data, 
	//creates the model if not yet created
	void setData(ExportPalette vc, int metric, int group) {
		metrics = vc;
		metricIndex = metric;
		groupIndex = group;
		
		//create new model
		if (statsModel == null) {
			// The model is created only once; later calls just signal the new data to the existing
			// model.
			statsModel = new StatsTableModel();
			table.setModel(statsModel);
		} else {
			//refresh data
			statsModel.fireTableDataChanged();
		}
	}

	/**
	 * The statistics table model for the statistics panel;
	 * displays basic statistical information for the selected metric.
	 */
	class StatsTableModel extends AbstractTableModel {
		private static final long serialVersionUID = -3595677164564525403L;
		private final String[] headers = new String[] {
				"Stat.", "Value"
		};
		//formatter for metric and percentile values
		private DecimalFormatter formatter = new DecimalFormatter("###.###");

		@Override
		public int getColumnCount() {
			return headers.length;
		}

		/**
		 * With 3 percentiles the table has 8 rows: Max, the three percentiles from highest index
		 * to lowest, Min, Count, Mean, StdDev.
		 */
		@Override
		public int getRowCount() {
			//rows: percentiles + max/min/mean/stdDev/count
			return metrics.getPercentileCount() + 5;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return headers[columnIndex];
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// A negative metric or group index yields empty cells while keeping the row count.
			if (metricIndex < 0)
				return null;
			if (groupIndex < 0)
				return null;
			
			int count = metrics.getPercentileCount();
			
			//first column: statistic labels
			if (columnIndex == 0) {
				if (rowIndex == 0)
					return "Max";
				// Rows 1 to count map to percentile index count - rowIndex, so row 1 holds the
				// highest index and row count holds index 0.
				if (rowIndex <= count)
					return formatter.format(metrics.getPercentileValue(count - rowIndex)) + "th";
				if (rowIndex == count + 1)
					return "Min";
				if (rowIndex == count + 2)
					return "Count";
				if (rowIndex == count + 3)
					return "Mean";
				if (rowIndex == count + 4)
					return "StdDev";
			}
			//second column: values
			else if (columnIndex == 1) {
				if (rowIndex == 0)
					return formatter.format(metrics.getMax(metricIndex, groupIndex));
				if (rowIndex <= count)
					return formatter.format(metrics.getPercentile(metricIndex, groupIndex, count - rowIndex));
				if (rowIndex == count + 1)
					return formatter.format(metrics.getMin(metricIndex, groupIndex));
				// Count is shown as a plain integer instead of through the decimal formatter.
				if (rowIndex == count + 2)
					return Integer.toString(metrics.getCount(metricIndex, groupIndex));
				if (rowIndex == count + 3)
					return formatter.format(metrics.getMean(metricIndex, groupIndex));
				if (rowIndex == count + 4)
					return formatter.format(metrics.getStdDev(metricIndex, groupIndex));
			}
			
			return null;
		}
	}
}
