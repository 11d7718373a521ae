/*
 * Groups the model's accepted elements by metamodel element type into report tables, with one row
 * per element and one column per non-internal metric, and asks the metrics engine for each cell on
 * demand. The constructor fixes the groups and the total metric count. computeAll walks every cell
 * once, reports progress through an ErrorSink and collects calculation failures. getValue hides
 * failures as empty cells, while getMetricValueOrFail passes them on.
 */
package com.misazo.graphs;

import com.misazo.metrics.Metric;
import com.misazo.metrics.MetricEntry;
import com.misazo.metrics.MetricStore;
import com.misazo.metrics.MetricsEngine;
import com.misazo.metrics.MisaZoException;
import com.misazo.model.MetaModelElement;
import com.misazo.model.Model;
import com.misazo.model.ModelElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Provides tabular metric data from a metrics engine. */
public class MetricDataModel implements ReportModel {

    /**
     * One group per element type that has both accepted elements and visible metrics; table
     * indexes are positions in this list.
     */
    private ArrayList<MetricGroup> groups = new ArrayList<>();
    /**
     * Total number of columns over all groups, used as the divisor for progress in computeAll.
     */
    private int metricCount;
	private MetricsEngine engine;

	public MetricDataModel(MetricsEngine engine) {
		this.engine = engine;
        MetricStore metricStore = engine.getMetricStore();
        Model model = engine.getModel();
		for (MetaModelElement elementType : engine.getMetaModel()) {
			List<ModelElement> elements = model.getAcceptedElements(elementType);
	        // Types without accepted elements or without non-internal metrics get no table, so
	        // every group has at least one row and one column.
	        if (elements.isEmpty()) {
	        	continue;
	        }
			ArrayList<Metric> metrics = new ArrayList<Metric>();
			for (Metric metric : metricStore.getMetrics(elementType)) {
				if (!metric.isInternal()) {
					metrics.add(metric);
				}
			}
			if (metrics.size() <= 0) {
	        	continue;
	        }
			groups.add(new MetricGroup(elementType, elements, metrics));
			metricCount += metrics.size();
		}
	}

	/** Calculates all metric values for all groups. */
	public boolean computeAll(ErrorSink sink, int startProgress,
			int endProgress) {
		sink.printMessage("Calculating all metric data", startProgress);
		ArrayList<ErrorEntry> errors = new ArrayList<ErrorEntry>();
		int curMetric = 0;
		// Progress is the start value plus the share of finished metric columns: going from 10 to
		// 90 with 8 metrics, after 2 columns it reports 10 + 80 * 2 / 8 = 30. With no groups the
		// loop never runs, so a metricCount of 0 is never used as a divisor.
		int progressScale = endProgress - startProgress;
		for (int group = 0; group < getTableCount(); group++) {
			MetricGroup metricGroup = groups.get(group);
			sink.printMessage("Calculating " + getTableName(group) + " metrics", startProgress
							+ progressScale * curMetric / metricCount);
			int noCols = getColumnCount(group);
			int noRows = getRowCount(group);
			for (int col = 0; col < noCols; col++) {
				// A failure stops the rest of that column and skips its progress step, but later
				// columns and groups are still computed; the returned values are not kept here.
				try {
					Metric metric = metricGroup.metrics.get(col);
					for (int row = 0; row < noRows; row++) {
						engine.getMetricValue(metricGroup.acceptedElements.get(row), metric);
					}
					curMetric += 1;
					sink.printMessage(null, startProgress
							+ progressScale * curMetric / metricCount);
				} catch (MisaZoException ex) {
					MetricEntry me = ex.getMetricEntry();
					StringBuilder message = new StringBuilder();
					message.append("Error calculating ");
					message.append(me);
					errors.add(new ErrorEntry(message.toString(), ex));
				}
			}
		}
		// On any error a closing hint entry is added, the list goes to printErrors and finish is
		// not called; success calls finish and returns true.
		if (!errors.isEmpty()) {
			errors.add(new ErrorEntry("Please verify the metric definition file."));
			sink.printErrors(errors);
			return false;
		}
		sink.finish();
		return true;
	}
	
	/** Returns the name of the metamodel element of the table with the
	 *  given index.  */
	@Override
	public String getTableDescription(int tableIndex) {
		return groups.get(tableIndex).element.getName();
	}

	/** Returns the value of the metric with the given column index for
	 *  the ModelElement with the given row number in the ModelElement group with
	 *  the given table index. Any metric calculation error messages are
	 *  propagated to the caller as exceptions.  */
    public Object getMetricValueOrFail(int tableIndex, int rowIndex,
			int columnIndex) throws MisaZoException {
    	MetricGroup metricGroup = groups.get(tableIndex);
    	return engine.getMetricValue(metricGroup.acceptedElements.get(rowIndex), 
    			metricGroup.metrics.get(columnIndex));
    }

    @Override
    public int getTableCount() {
        return groups.size();
    }

    /** Returns the name of the MetaModelElement corresponding to the
     *  ModelElement group with the given table index.  */
    @Override
    public String getTableName(int tableIndex) {
        return groups.get(tableIndex).name;
    }

    @Override
    public int getRowCount(int tableIndex) {
        return groups.get(tableIndex).acceptedElements.size();
    }

    @Override
    public int getColumnCount(int tableIndex) {
        return groups.get(tableIndex).metrics.size();
    }

    @Override
    public Object getValue(int tableIndex, int rowIndex, int columnIndex) {
    	MetricGroup metricGroup = groups.get(tableIndex);
        try {
			return engine.getMetricValue(metricGroup.acceptedElements.get(rowIndex), 
					metricGroup.metrics.get(columnIndex));
		} catch (MisaZoException ex) {
			// Calculation errors show as empty cells here; callers that need the error use
			// getMetricValueOrFail.
			return "";
		}
    }

    @Override
    public String getRowName(int tableIndex, int rowIndex) {
        return groups.get(tableIndex).acceptedElements.get(rowIndex).getFullName();
    }

    @Override
    public String getColumnName(int tableIndex, int columnIndex) {
        return groups.get(tableIndex).metrics.get(columnIndex).getName();
    }

    @Override
    public String getColumnDescription(int tableIndex, int columnIndex) {
        return groups.get(tableIndex).metrics.get(columnIndex).getBriefDescription();
    }

    @Override
    public String getTitle() {
        return "metric data";
    }

    private static class MetricGroup {

        MetaModelElement element;
        String name;
        List<ModelElement> acceptedElements;
        List<Metric> metrics;

        MetricGroup(MetaModelElement element,
                    List<ModelElement> acceptedElements,
                    List<Metric> metrics) {
            this.element = element;
            this.acceptedElements = acceptedElements;
            this.metrics = metrics;
            // The display name has a capital first letter and the rest in lower case, so "PACKAGE"
            // or "package" becomes "Package"; getTableDescription still returns the raw name.
            name = element.getName().substring(0,1).toUpperCase(Locale.ENGLISH) +
            		element.getName().substring(1).toLowerCase(Locale.ENGLISH);
        }
    }
}
