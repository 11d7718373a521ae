package com.misazo.graphs;

import com.misazo.config.DecimalFormatter;

import java.util.Arrays;

/**
 * A class for the retrieval of summary statistics for the metrics
 * stored in a report model.
 * 
 */

public class ExportPalette {
	
    /**
     * The underlying table model.
     */
    ReportModel table;
    
    /**
     * The cache.  One cache entry for every table of the table set
     * contains arrays with cache entries for its columns.
     */
    private StatsEntry[][] cache;
    
    /**
     * This entry is returned for negative rows. This class never fills it in, so its fields stay
     * zero.
     */
    private StatsEntry emptyStats;
    
    /**
     * An array for all the values of a single metric.
     */
    private float[] sortedValues;
    
    /**
     * The percentile values for which to compute descriptive statistics.
     */
    float[] percentiles;
    
    /**
     * A view over this statistics table as a table model.
     */
	private StatisticsTableModel tableModel;
	
	/**
	 * Create a new export palette.
	 * 
	 * @param table the table model for the base set
	 * @param percentiles  an array of the percentiles for which to compute descriptive statistics
	 * (between 0 and 100)
	 */
	public ExportPalette(ReportModel table, float[] percentiles) {
	    tableModel = new StatisticsTableModel();
	    this.table = table;
	    // Create the cache entry for all values.
	    int maxValues = getMaxValueCount();
	    // One buffer, sized for the largest table, serves every load, and each load fills only its
	    // prefix.
	    sortedValues = new float[maxValues];
	    this.percentiles = percentiles;
	    cache = new StatsEntry[table.getTableCount()][];
	    emptyStats = new StatsEntry();
        // This eagerly computes the first column of the first table, so the model needs at least
        // one table with one column.
        getStats(0,0);
	}
	
	public ReportModel getTableModel() {
	    return tableModel;
	}

	/**
	 * Return the number of numeric data values in the set.
	 * 
	 * @param tableIndex  the table of the query
	 * @param column  the column of the query
	 * @return the number of values in the set
	 */
	public int getCount(int tableIndex, int column) {
		return getStats(tableIndex,column).count; 
	}
	
	/**
	 * Return the maximum for the metric.
	 *
	 * @param tableIndex  the table of the query
	 * @param column  the column of the query
	 * @return the maximum value in the set
	 */
	public float getMax(int tableIndex, int column) {
		return getStats(tableIndex,column).max;
	}

	/**
	 * Return the minimum for the metric.
	 * 
	 * @param tableIndex  the table of the query
	 * @param column  the column of the query
	 * @return the minimum value in the set
	 */
	public float getMin(int tableIndex, int column) {
		return getStats(tableIndex,column).min;
	}

	/**
	 * Return the sum of the values for the metric.
	 *
	 * @param tableIndex  the table of the query
	 * @param column  the column of the query
	 * @return the sum
	 */
	public float getSum(int tableIndex, int column) {
		return getStats(tableIndex,column).sum;
	}

	/**
	 * Return the average value.
	 * 
	 * @param tableIndex  the table of the query
	 * @param column  the column of the query
	 * @return the mean
	 */
	public float getMean(int tableIndex, int column) {
		return getStats(tableIndex,column).mean;
	}

	/**
	 * Return the standard deviation.
	 * 
	 * @param tableIndex  the table of the query
	 * @param column  the column of the query
	 * @return the standard deviation
	 */
	public float getStdDev(int tableIndex, int column) {
		return getStats(tableIndex,column).stdDev;
	}

	/**
	 * Get one of the percentile values for the metric.
	 * 
	 * @param tableIndex  the table of the query
	 * @param column  the column of the query
	 * @param percentileIndex an index into the percentile values
	 * @return the percentile value
	 */
	public float getPercentile(int tableIndex, int column, int percentileIndex) {
 		return getStats(tableIndex,column).percentiles[percentileIndex];
	}
	
	public int getPercentileCount() {
		return percentiles.length;
	}
	
	/**
	 * Get the percentile at a certain index.
	 * 
	 * @param index  an index into the percentile values
	 * @return the percentile (between 0 and 100)
	 */
	public float getPercentileValue(int index) {
	    return percentiles[index];
	}
	
	/**
	 * Return the sorted values for the column.
	 * 
	 * @param tableIndex  the table of the query
	 * @param column  the column of the query
	 * @return the sorted values of the column
	 */
	public float[] getSortedValues(int tableIndex, int column) {
		// The returned array is the shared buffer. Only its first getCount entries belong to this
		// query, and the next load overwrites them.
		loadSortedValues(tableIndex,column);
		return sortedValues;
	}
	
	/**
	 * Return the stats entry for the query.
	 * 
	 * @param tableIndex  the table of the query
	 * @param column  the column of the query
	 * @return the collected statistical information
	 */
	private StatsEntry getStats(int tableIndex, int column) {
	    // Here tableIndex indexes a table of the underlying model and column a column within it.
	    if (tableIndex < 0) return emptyStats;
	    if (cache[tableIndex] == null) {
	        // The per-table array is sized lazily from that table's column count. Each entry is
	        // computed once and kept.
	        cache[tableIndex] = new StatsEntry[table.getColumnCount(tableIndex)];
	    }
	    
	    if (cache[tableIndex][column] == null) {
	        cache[tableIndex][column] = computeStats(tableIndex,column);
	    }
	    
	    return cache[tableIndex][column];
	}

	/**
	 * Compute the statistical information for a certain column.
	 * 
	 * @param tableIndex  the table of the query
	 * @param column  the column of the query
	 * @return the described statistics
	 */
	private StatsEntry computeStats(int tableIndex, int column) {
		StatsEntry entry;
		
		entry = new StatsEntry();

		entry.count = loadSortedValues(tableIndex,column);
		
		// With no numeric values, count stays 0 and all statistics stay zero.
		if (entry.count == 0) return entry;		
		
		entry.min = sortedValues[0];
        entry.max = sortedValues[entry.count-1];
		
		// Compute the percentile values.
		for (int i=0;i<percentiles.length;i++) {
			// rank = (count-1) * p / 100. A whole rank picks that value; otherwise its two
			// neighbours are averaged. Example: 4 values and p = 50 give rank 1.5, the mean of the
			// 2nd and 3rd values. For p from 0 to 100, index+1 stays below count because a rank of
			// count-1 is whole.
			double rank = (entry.count-1) * percentiles[i] * 0.01;    
			int index = (int)rank;
    		if (rank == Math.floor(rank)) entry.percentiles[i] = sortedValues[index];
    		else entry.percentiles[i] = (sortedValues[index] + sortedValues[index+1]) * 0.5f;
		}
		// Compute the sum and the average value.
        double sum = 0;
        double sum2 = 0;

        for (int i=0;i<entry.count;i++) {
        	sum += sortedValues[i];
        }
        double mean = sum/entry.count;
        for (int i=0;i<entry.count;i++) {
        	sum2 += (sortedValues[i] - mean) * (sortedValues[i] - mean);
        }
        
        entry.sum = (float)sum;
        entry.mean = (float)mean;
		
		// Compute standard deviation.
    	if (entry.count > 1) {
			// This is the sample standard deviation, divided by count-1 and computed from the
			// squared deviations from the mean. A single value gives 0.
			entry.stdDev = (float)Math.sqrt(sum2/(entry.count-1));
    	}
    	else entry.stdDev = 0;
    	
    	return entry;
	}
	
	private int loadSortedValues(int tableIndex, int column) {
	    int numVals = table.getRowCount(tableIndex);
	    int k = 0;
	    Object val;
	    float fVal;
	    
	    for (int i=0;i<numVals;i++) {	        
	        val = table.getValue(tableIndex,i, column);
	        
	        // Only finite numbers are kept. Other cells are skipped and do not count.
	        if (!(val instanceof Number)) continue;
	        
	        fVal = ((Number)val).floatValue();
	        
	        if (!Float.isInfinite(fVal) && !Float.isNaN(fVal))
	            sortedValues[k++] = fVal;
	    }
	    
	    // Only the filled prefix is sorted; the rest of the buffer holds leftovers from earlier
	    // loads.
	    Arrays.sort(sortedValues,0,k);
	    
	    return k;
	}
	
	/**
	 * @return the maximum number of values that are contained in any single row of the table
	 */
	private int getMaxValueCount() {
	    int result = 0;
	    
	    for (int i=0;i<table.getTableCount();i++) {
	        if (result < table.getRowCount(i)) result = table.getRowCount(i);
	    }
	    
	    return result;
	}
	
	
 	/** 
	 * Data structure that holds the statistics for a single metric.
	 */
	private class StatsEntry {
		int count;
		float[] percentiles;
		float max, min, sum;
		float mean, stdDev;
		
		StatsEntry() {
			// There is one slot per configured percentile.
			percentiles = new float[ExportPalette.this.percentiles.length];    
		}
	}
	
	/**
	 * A view over this statistics table as table model.
	 * 
	 */
	class StatisticsTableModel implements ReportModel {
	    
	    /**
	     * The number formatter to render the percentile values.
	     */
	    private DecimalFormatter percentFormatter = new DecimalFormatter("###.##");
		
	    
	    @Override
	    public int getTableCount() {
	        return table.getTableCount();
	    }
	    
	    @Override
	    public String getTableName(int tableIndex) {
            return table.getTableName(tableIndex);
	    }
	    
        @Override
        public String getTableDescription(int tableIndex) {
            return table.getTableDescription(tableIndex);
        }
        
		/**
		 * The view is transposed: its rows are the metrics, that is, the underlying table's
		 * columns, and its columns are the statistics.
		 */
		@Override
		public int getRowCount(int tableIndex) {
			return table.getColumnCount(tableIndex);
		}

		@Override
		public int getColumnCount(int tableIndex) {
			// The columns are Sum, N, Mean, StdDev, Max, the percentiles, and Min.
			return getPercentileCount()+6;
		}

		@Override
		public Object getValue(int tableIndex, int rowIndex, int colIndex) {
			// Columns 5 to 4+count show the percentiles in reverse array order. Example: with 3
			// percentiles, columns 5, 6, 7 map to indices 2, 1, 0, and column 8 is Min.
			int count = getPercentileCount();
			
			if (colIndex == 0) return ExportPalette.this.getSum(tableIndex,rowIndex);
			else if (colIndex == 1) return ExportPalette.this.getCount(tableIndex,rowIndex);
			else if (colIndex == 2) return ExportPalette.this.getMean(tableIndex,rowIndex);
			else if (colIndex == 3) return ExportPalette.this.getStdDev(tableIndex,rowIndex);
			else if (colIndex == 4) return ExportPalette.this.getMax(tableIndex,rowIndex);
			else if (colIndex < 5+count) 
				return ExportPalette.this.getPercentile(tableIndex,rowIndex,count-colIndex+4);
			else return ExportPalette.this.getMin(tableIndex,rowIndex);
		}

		@Override
		public String getColumnName(int tableIndex, int colIndex) {
		    int count = getPercentileCount();
			
			if (colIndex == 0) return "Sum";
			else if (colIndex == 1) return "N";
			else if (colIndex == 2) return "Mean";
			else if (colIndex == 3) return "StdDev";
			else if (colIndex == 4) return "Max";
			else if (colIndex < 5+count) 
				return percentFormatter.format(ExportPalette.this.getPercentileValue(count-colIndex+4))+"th";
			else return "Min";
		}
		
		@Override
		public String getRowName(int tableIndex, int rowIndex) {
			return table.getColumnName(tableIndex,rowIndex);
		}

		@Override
		public String getColumnDescription(int tableIndex, int colIndex) {
		    int count = getPercentileCount();
			
			if (colIndex == 0) return "Sum over all metric values";
			else if (colIndex == 1) return "Number of observations (design elements)";
			else if (colIndex == 2) return "Average value of the metric";
			else if (colIndex == 3) return "The standard deviation of the metric.";
			else if (colIndex == 4) return "Maximum value";
			else if (colIndex < 5+count) 
				return percentFormatter.format(ExportPalette.this.getPercentileValue(count-colIndex+4))+"th percentile";
			else return "Minimum value";
		}
		
		@Override
		public String getTitle() {
			return "descriptive statistics";
		}	
	}
}
