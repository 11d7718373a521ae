package com.misazo.graphs;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * A compressed representation of two design models, specifically to
 * create tables of all deltas between two design versions.
 */
public class MappingFiles implements ReportModel {

	// the report models that are compared 
	ReportModel firstDesign;
	ReportModel secondDesign;
	ExportPalette firstPercentiles;
	ExportPalette secondPercentiles;
	/**
	 * This model reads the current rows on every call, so it reflects whichever comparison ran
	 * last.
	 */
	private DeltaStatistics deltaStats = new DeltaStatistics();

	// list of all compared design elements
	ArrayList<ComparedItem> rows;

	// metric name mappings 
	private ArrayList<String> metricPrefixes;
	/**
	 * Parallel to metricPrefixes: entry i replaces prefix i, so both lists need at least the same
	 * length.
	 */
	private ArrayList<String> metricReplacements;

	// if true, deltas are calculated in percent (relative to the first design)
	private boolean percentDeltas = false;

	// text of last error encountered during compare 
	private String errorMessage;


	/**
	 * Create a compressed representation of the deltas between two designs in memory.
	 * @param firstDesign    first design model (list of reports)
	 * @param firstPercentiles percentiles for the first design
	 * @param secondDesign    second design model
	 * @param secondPercentiles    percentiles for the second design
	 * @return true if the designs could be compared, false if they are incompatible
	 */
	public boolean compare(ReportModel firstDesign, ExportPalette firstPercentiles,
			                 ReportModel secondDesign, ExportPalette secondPercentiles) {
		// check whether the percentile leve sets to compare are identical
		if(firstPercentiles.getPercentileCount()!=secondPercentiles.getPercentileCount()) {
			// Only the number of percentile levels is compared here, not the levels themselves.
			// Nothing has been stored yet, so a failed compare leaves an earlier comparison in
			// place.
			errorMessage = "Designs to compare use different sets of percentiles.\n"+
			               "You must use identical percentiles.";
			return false;
		}
		
		// check whether the metric configuration files to compare are identical
		for(int i=0; i<secondDesign.getTableCount(); i++) {
			// Only tables present in both designs must agree in column count; a table found in one
			// design alone is not checked.
			int k = indexOfElement(firstDesign, secondDesign.getTableName(i));
			if(k>=0 && secondDesign.getColumnCount(i)!=firstDesign.getColumnCount(k)) {
				errorMessage = "Designs to compare use different sets of metrics.\n"+
                        "Use identical metric definition files.";
				return false;
			}				
		}
		
		// store references to the designs and percentiles 
		this.firstDesign    = firstDesign;
		this.secondDesign   = secondDesign;
		this.firstPercentiles = firstPercentiles;
		this.secondPercentiles = secondPercentiles;
		// Table order of this model is every second-design table in its own order, then the tables
		// found only in the first design. Metric mappings must be set before this point, because
		// buildRow reads them.
		rows = new ArrayList<ComparedItem>();
		
		// for each set of design elements hat is in the second design, 
		// check whether a set with the same type also exist in the
		// first set. If yes, compare these sets.
		for(int i=0; i<secondDesign.getTableCount(); i++) {
			// build a row stating the delta for this design element type
			ComparedItem item = buildRow(i, indexOfElement(firstDesign, secondDesign.getTableName(i)));
			rows.add(item);
		}
		
		// now look for "deleted" types of design elements, i.e., 
		// analyze which types only appear in the first design
		for(int i=0; i<firstDesign.getTableCount(); i++) {
			int k = indexOfElement(secondDesign, firstDesign.getTableName(i));
			if(k<0) {
				// there is no counterpart "added" row in the second design, so we 
				// analyze only the first design elements in this type.
				ComparedItem item = buildRow(-1, i);
				rows.add(item);
			}
		}
		
		// The sums are computed through getValue, so they use the percentDeltas setting in force
		// now. Changing it later alters getValue results but not the stored sums.
		computeSums();
		
		return true;
	}

	
	// accessing the deltas of descriptive statistics
	public ReportModel getDeltaStats() {
		return deltaStats;
	}


	/**
	 * Get a textual description of the last error encountered
	 * during comparison of design models.
	 * @return  null, if no error occurred;
	 *          otherwise, a text string containing details of the last error 
	 */
	public String getErrorMessage() {
		return errorMessage;
	}


	/**
	 * Set the way value differences are calculated: either as relative delta in
	 * percent, or as absolute difference. 
	 * @param percent If true, the relative difference in percent (relative to the first design)
	 *                is returned, otherwise the absolute difference.
	 */
	public void setPercentDeltas(boolean percent) {
		percentDeltas = percent;
	}


	/**
	 * Store a set of metric name mappings for the diff computation. 
	 * Whenever one of the prefixes is used at the beginning if a 
	 * metric name, the prefix is stripped off and replaced by the 
	 * corresponding prefix replacement.
	 * @param prefixes    list of prefixes to replace
	 * @param replacements    prefix replacements to use
	 */
	public void setMetricMappings(ArrayList<String> prefixes, ArrayList<String> replacements) {
		metricPrefixes = prefixes;
		metricReplacements = replacements;
	}


	/**
	 * Generate a comparison of a single design element type (i.e., a whole
	 * table of the design model overview). Individual design elements of 
	 * the two versions of the design are compared against each other and  
	 * arranged in the resulting row.
	 * @param elIndex2    index of the table in the second design
	 * @param elIndex1    index of the table in the first design
	 * @return a row instance describing the deltas
	 */
	private ComparedItem buildRow(int elIndex2, int elIndex1) {
		// Either index may be -1 for a table that exists in one design only; that side's map is
		// then empty and every lookup in it fails.
		ComparedItem item = new ComparedItem(elIndex2, elIndex1);
		
		// index the rows of both compared tables, as the row index is
		// the data required for the compare
		HashMap first = indexElements(firstDesign, item.firstIndex, true);
		// Only first-design names are expanded through the mappings, so they are looked up under
		// the second design's raw naming.
		HashMap second = indexElements(secondDesign, item.secondIndex, false);
		
		// count the rows of the first design without a single match
		int deltCount = 0;
		
		// This condition must stay identical to the one in the deletion loop below. The array is
		// sized from this count, and any mismatch would overflow it or leave null slots.
		if(item.firstIndex>=0) {
			for(int i=0; i<firstDesign.getRowCount(item.firstIndex); i++) {
				if(!hasSingleMatch(firstDesign.getRowName(item.firstIndex, i), first, second)) {
					deltCount++;
				}
			}
		}
		
		// generate array that stores the delta information.
		if(item.secondIndex>=0) {
			// allocate space for all rows of the second design plus the deleted rows
			item.elements = new ElementMatch[secondDesign.getRowCount(item.secondIndex)+deltCount];
		} else {
			// the second design does not have this element type, so only the
			// delta elements from the first design are stored.
			item.elements = new ElementMatch[deltCount];
		}

		// mark unique rows
		int count = 0;

		// Second-design rows fill the slots from 0 in their own order; the deleted first-design
		// rows follow them.
		if(item.secondIndex>=0) {
			for(int i=0; i<secondDesign.getRowCount(item.secondIndex); i++) {
				// The maps are passed in swapped order here. A match needs the name exactly once
				// among the raw second-design names and exactly once among the expanded
				// first-design names. The Tally then gives the first-design row that produced the
				// name.
				if(isUniqueMatch(secondDesign.getRowName(item.secondIndex, i), second, first)) {
					Tally tally = (Tally)first.get(secondDesign.getRowName(item.secondIndex, i));
					item.elements[count] = new ElementMatch(i, tally.elementIndex);
				} else {
					// there is no unique match, so there is no matching design element
					// in the first design version. The element is thus marked as "added"
					item.elements[count] = new ElementMatch(i, -1);
				}
				count++;
			}
		}

		// mark added and deleted rows
		// In case we have multiple deleted lines that would metch the same added
		// line, we keep all of them as deletions. 
		if(item.firstIndex>=0) {
			// generate the element list for all lines that will be compared
			for(int i=0; i<firstDesign.getRowCount(item.firstIndex); i++) {
				if(!hasSingleMatch(firstDesign.getRowName(item.firstIndex, i), first, second)) {
					item.elements[count++] = new ElementMatch(-1, i);
				}
			}
		}
		
		item.label = item.secondIndex>=0? secondDesign.getTableName(item.secondIndex): firstDesign.getTableName(item.firstIndex);
		
		return item;
	}


	/**
	 * Index all element names for one table of a design model.
	 * The result is a map from element names to their match counts.
	 * @param design     all input files of the design to analyze
	 * @param cIndex    index of the table in the design model
	 * @param expand    if true, the mapped metric names are added,
	 *                  otherwise just the names that exist in the file.
	 * @return   map of design element names and matches
	 */
	private HashMap<String,Tally> indexElements(ReportModel design, int cIndex, boolean expand) {
		// Each name maps to a Tally that holds the first row producing it and the number of rows
		// producing it. Example: rows a, b, a give a→(0, 2) and b→(1, 1); a count above 1 makes a
		// name ambiguous.
		HashMap<String,Tally> map = new HashMap<String,Tally>();
		if(cIndex<0) return map;
		ArrayList<String> list = new ArrayList<String>();
	
		for(int i=0; i<design.getRowCount(cIndex); i++) {
			list.clear();
			String name = design.getRowName(cIndex, i);
			if(expand) {
				expandMetricName(name, list);
			} else {
				list.add(name);
			}
			for(int k=0; k<list.size(); k++) {
				Tally tally = map.get(list.get(k));
				if(tally==null) {
					map.put(list.get(k), new Tally(i, 1));
				} else {
					tally.count++;
				}
			}
		}
		return map;
	}


	/**
	 * Return a list of alternative names for this metric, based
	 * on the specified metric mappings.
	 * @param metricName    name of the metric
	 * @param list    a list, to which the name variants are added
	 * @return true, if there is at least one replacement
	 */
	private boolean expandMetricName(String metricName, ArrayList<String> list) {
		// Prefixes are scanned from the last entry backwards, so a later entry wins over an
		// earlier one that also matches. Example: prefixes [X, Y, Y] with replacements [p, q, r]
		// turn "Yab" into "rab" and "qab". A run of identical prefixes yields one variant each,
		// and the scan stops at the first differing entry. The original name is added only when no
		// prefix matched.
		int replIndex = metricPrefixes==null? -1: metricPrefixes.size()-1;
		
		// search for matching metric prefixes
		while(replIndex>=0) {
			String metricPrefix = metricPrefixes.get(replIndex);
			if(metricName.startsWith(metricPrefix)) {
				list.add(metricReplacements.get(replIndex)+metricName.substring(metricPrefix.length()));
				if(replIndex==0) {
					return true;
				}
				// if there is an identical prefix, keep adding replacements
				if(metricPrefix.equals(metricPrefixes.get(replIndex-1))) {
					replIndex--;
				} else {
					return true;
				}
			} else {
				replIndex--;
			}
		}
		
		// no replacement applied, so add the original metric name
		list.add(metricName);
		return false;
	}


	/**
	 * Query whether the specified name is a unique match.
	 * @param name    metric name to check
	 * @param first    index of the first table
	 * @param second   index of the second table
	 * @return true, if the specified element is a match
	 */
	private boolean isUniqueMatch(String name, HashMap<String,Tally> first, HashMap<String,Tally> second) {
		// True only if the name occurs exactly once in each map; callers pass the maps in either
		// order.
		Tally tally = first.get(name);
		if(tally==null) return false;
		if(tally.count>1) return false;
		tally = second.get(name);
		if(tally==null) return false;
		if(tally.count!=1) return false;
		return true;
	}


	/**
	 * Query whether the specified name has one and only one unique match.
	 * @param name    metric name to check
	 * @param first    index of the first table
	 * @param second   index of the second table
	 * @return true, if there is one match
	 */
	private boolean hasSingleMatch(String name, HashMap<String,Tally> first, HashMap<String,Tally> second) {
		// Counts variants, not rows: a name with two mapped variants that are each unique gives
		// false.
		ArrayList<String> list = new ArrayList<String>();
		expandMetricName(name, list);
		int count = 0;
		for(int i=0; i<list.size(); i++) {
			if(isUniqueMatch(list.get(i), first, second)) {
				count++;
			}
		}
		
		return count==1;
	}


	/**
	 * Compute the sum of all positive and negative values found in each column,
	 * taken across all elements in each design element type.
	 */
	private void computeSums() {
		for(int tabIndex=0; tabIndex<getTableCount(); tabIndex++) {
			// The last column of this model is the A/D status column, which holds no metric
			// values, so it is left out.
			int metricCount = getColumnCount(tabIndex)-1;
			int rowCount    = getRowCount(tabIndex);
			ComparedItem item = rows.get(tabIndex);
			item.posSum = new float[metricCount];
			item.negSum = new float[metricCount];
			item.posSumExcludingAdded     = new float[metricCount];
			item.negSumExcludingDeleted   = new float[metricCount];
			for(int rowIndex=0; rowIndex<rowCount; rowIndex++) {
				int rowStatus = getStatus(tabIndex, rowIndex);
				for(int cIndex=0; cIndex<metricCount; cIndex++) {
					Object val = getValue(tabIndex, rowIndex, cIndex);
					if(val instanceof Number) {
						// Non-numeric cells come back as "=" or "#" strings and are skipped.
						float value = ((Number)val).floatValue();
						if(value<0f) {
							// negSum accumulates magnitudes: a delta of -2.5 adds 2.5.
							item.negSum[cIndex] -= value;
							if(rowStatus!=STATUS_DELETED) {
								item.negSumExcludingDeleted[cIndex] -= value;
							}
						} else if(value>0f) {
							item.posSum[cIndex] += value;
							if(rowStatus!=STATUS_ADDED) {
								item.posSumExcludingAdded[cIndex] += value;
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Calculate the delta between two metric values, relative or absolute,
	 * depending on percentDeltas configuration.
	 * @param val1    value in the second design
	 * @param base1   values in the first design
	 * @return  relative or absolute difference of val1 relative to base1
	 */
	float metricDelta(float val1, float base1) {
		// Example: a base of 4 and a value of 5 give an absolute delta of 1, or 25 in percent. A
		// deleted element (value 0) gives -100, and a zero base with a nonzero value gives an
		// infinite float.
		if(percentDeltas==false) {
			return val1-base1;
		}
		// Without this check, 0/0 would yield NaN.
		if(base1==0.0 && val1==0.0) {
			return 0.0f;
		}
		return 100f*(val1/base1)-100f;
	}

	
	/**
	 * Get the index of the report file that has the given file name
	 * @param design   the design to search for a file
	 * @param name     name of file to search for
	 * @return   array index of the file, if found, -1 otherwise
	 */
	private int indexOfElement(ReportModel design, String name) {
		for(int i=0; i<design.getTableCount(); i++) {
			// The first table with an equal name wins; a null name throws NullPointerException.
			if(name.equals(design.getTableName(i))) {
				return i;
			}
		}
		return -1;
	}

	
	/**
	 * Special return value for getStatus(..) that marks an element as missing in
	 * the second design (a deletion).
	 */
	public static final int STATUS_DELETED = -1;
	
	/**
	 * Special return value for getStatus(..) that marks an element as missing in
	 * the first design (an addition).
	 */
	public static final int STATUS_ADDED = 1;

	/**
	 * Special return value for getStatus(..) that marks an element as present in
	 * both design versions.
	 */
	public static final int STATUS_COMMON = 0;


	/**
	 * Get the status of an element in the compressed representation.
	 * @param cIndex   index of the element type
	 * @param rowIndex    index of the element
	 * @return STATUS_DELETED, STATUS_ADDED, or STATUS_COMMON
	 */
	public int getStatus(int cIndex, int rowIndex) {
		ComparedItem item = rows.get(cIndex);
		if(item.elements[rowIndex].hasSecond()==false) {
			// element was deleted
			return STATUS_DELETED;
		} else if(item.elements[rowIndex].hasBoth()==false) {
			// element was newly added
			return STATUS_ADDED;
		} else {
			return STATUS_COMMON;
		}
	}

	// ------------------------------------------------------------------
	// ReportModel interface. Issue numeric differences for metric columns.
	
	public int getTableCount() {
		return rows.size();
	}

	public String getTableName(int cIndex) {
		return rows.get(cIndex).label;
	}

	public String getTableDescription(int cIndex) {
		ComparedItem item = rows.get(cIndex);
		return item.getDesign().getTableDescription(item.getIndex());
	}

	public int getRowCount(int cIndex) {
		return rows.get(cIndex).elements.length;
	}

	public int getColumnCount(int cIndex) {
		ComparedItem item = rows.get(cIndex);
		return 1+item.getDesign().getColumnCount(item.getIndex());
	}

	public Object getValue(int cIndex, int rowIndex, int colIndex) {
		ComparedItem item = rows.get(cIndex);
		
		// check for access to add/del status column
		if(colIndex>=item.getDesign().getColumnCount(item.getIndex())){
			switch(getStatus(cIndex, rowIndex)) {
			case STATUS_ADDED:
				return "A";
			case STATUS_DELETED:
				return "D";
			default:
				return "";
			}
		}
		
		// get the values to compute the difference from.
		Object val1 = ZERO;
		Object val2 = ZERO;
		// ZERO stands in for the absent side, so an added element is measured from 0, and a
		// deleted element's new value counts as 0.
		if(item.elements[rowIndex].hasSecond()) {
			val2 = secondDesign.getValue(item.secondIndex, item.elements[rowIndex].secondIndex, colIndex);
			if(item.elements[rowIndex].hasBoth()) {
				val1 = firstDesign.getValue(item.firstIndex, item.elements[rowIndex].firstIndex, colIndex);
			}
		} else {
			val1 = firstDesign.getValue(item.firstIndex, item.elements[rowIndex].firstIndex, colIndex);
		}
		if(val1 instanceof Number && val2 instanceof Number) {
			return metricDelta(((Number)val2).floatValue(), ((Number)val1).floatValue());
		}
		String v1 = "";
		String v2 = "";
		// Identity comparison: only the ZERO placeholder becomes an empty string. Example: "a"
		// against "a" gives "=a", and a deleted "a" gives "#".
		if(val2!=ZERO) v2 = val2.toString();
		if(val1!=ZERO) v1 = val1.toString();
		if(v1.equals(v2)) {
			return "="+v2;
		} else {
			return "#"+v2;
		}
	}

	public String getRowName(int cIndex, int rIndex) {
		ComparedItem item = rows.get(cIndex);
		if(item.elements[rIndex].hasSecond()) {
			return secondDesign.getRowName(item.secondIndex, item.elements[rIndex].secondIndex);
		}
		return firstDesign.getRowName(item.firstIndex, item.elements[rIndex].firstIndex);
	}

	public String getColumnName(int cIndex, int columnIndex) {
		ComparedItem item = rows.get(cIndex);
		
		// check for access to add/del status column
		if(columnIndex>=item.getDesign().getColumnCount(item.getIndex())){
				return "AD_Status";
		}
		return item.getDesign().getColumnName(item.getIndex(), columnIndex);
	}

	public String getColumnDescription(int cIndex, int columnIndex) {
		ComparedItem item = rows.get(cIndex);
		
		// check for access to add/del status column
		if(columnIndex>=item.getDesign().getColumnCount(item.getIndex())){
				return "Status of design element (A=added, D=deleted)";
		}
		return item.getDesign().getColumnDescription(item.getIndex(), columnIndex);
	}

	public String getTitle() {
		return "metric deltas";
	}

	
	/**
	 * Load a set of metric name mappings from disk.
	 * @param fileName  name of the file to load from
	 * @param prefixes    list of prefixes to replace
	 * @param replacements    prefix replacements to use
	 * @throws IOException
	 */
	public static void loadMappings(String fileName, ArrayList<String> prefixes, ArrayList<String> replacements) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		try {
			// The file layout is the header line, a line with the pair count, then each prefix
			// followed by its replacement on a line of its own, as written by saveMappings.
			if(!MAPPINGS_HEADER.equals(reader.readLine())) {
				reader.close();
				throw new IOException(fileName+" is not a "+MAPPINGS_HEADER);
			}

			// A missing or non-numeric count throws NumberFormatException, which is rethrown as
			// IOException. The caller's lists are appended to, not cleared, and entries read
			// before a failure stay in them.
			int count = Integer.parseInt(reader.readLine());
			for(int i=0; i<count; i++) {
				prefixes.add(reader.readLine());
				replacements.add(reader.readLine());
			}
			reader.close();
		} catch(Exception ex) {
			// The header check's IOException also lands here. Closing the reader again has no
			// effect, and only the message is kept.
			reader.close();
			throw new IOException(ex.getMessage());
		}
	}


	/**
	 * Save a set of metric name mappings to disk.
	 * @param fileName  name of the file to save to
	 * @param prefixes    list of prefixes in the set of mappings
	 * @param replacements    list of matching prefix replacements
	 * @throws FileNotFoundException
	 */
	public static void saveMappings(String fileName, ArrayList<String> prefixes, ArrayList<String> replacements) throws FileNotFoundException {
		// One entry per line, so a prefix or replacement containing a line break would be read
		// back misaligned. The replacements list needs at least as many entries as prefixes.
		PrintWriter writer = new PrintWriter(new PrintStream(new BufferedOutputStream(new FileOutputStream(fileName))));
		writer.println(MAPPINGS_HEADER);
		writer.println(prefixes.size());
		for(int i=0; i<prefixes.size(); i++) {
			writer.println(prefixes.get(i));
			writer.println(replacements.get(i));
		}
		writer.close();
	}


	/**
	 * Marks a value from an absent side. Code compares against this instance by identity, so it
	 * must stay one shared object.
	 */
	final static Float ZERO = 0.0f;


	/**
	 * Comparison of one design element type: the matched, added and deleted
	 * elements, and the sums of the metric deltas per column.
	 */
	private class ComparedItem {
		String   label;
		ElementMatch elements[];
		float[] posSum;
		float[] negSum;
		float[] posSumExcludingAdded;
		float[] negSumExcludingDeleted;
		int firstIndex;
		int secondIndex;
		
		/**
		 * Arguments are (second, first), as in buildRow; -1 means the table is absent from that
		 * design.
		 */
		ComparedItem(int secondIndex, int firstIndex) {
			this.firstIndex  = firstIndex;
			this.secondIndex = secondIndex;
		}
		
		/**
		 * Get the underlying report model that contains the files
		 * for this table (either the first or the second model)
		 * @return   the design model this table belongs to
		 */
		ReportModel getDesign() {
			// The second design is preferred, so column layout and names come from it whenever the
			// table exists there. compare() has checked that shared tables agree in column count.
			if(secondIndex<0) {
				return firstDesign;
			} else {
				return secondDesign;
			}
		}
		
		/**
		 * Get the index of this table in the corresponding input design.
		 * @return  index of this table
		 */
		int getIndex() {
			if(secondIndex<0) {
				return firstIndex;
			} else {
				return secondIndex;
			}
		}
	}

	/**
	 * Row index in each design, or -1 where the element is absent; buildRow always sets at least
	 * one side.
	 */
	private static class ElementMatch {
		int secondIndex;
		int firstIndex;

		boolean hasSecond() {
			return secondIndex>=0;
		}

		boolean hasBoth() {
			return secondIndex>=0 && firstIndex>=0;
		}
		
		ElementMatch(int secondIndex, int firstIndex) {
			this.secondIndex = secondIndex;
			this.firstIndex  = firstIndex;
		}
	}
	
	
	/**
	 * Simple class to count the occurrences of an element during a compare.
	 * Keeps track of the number of matches, and the element index.
	 *
	 */
	private static class Tally {
		/**
		 * elementIndex is the first row that produced the name; later rows only raise count.
		 */
		int elementIndex;
		int count;
		
		Tally(int elementIndex, int count) {
			this.elementIndex = elementIndex;
			this.count        = count;
		}
		
	}

	
	/**
	 * Report model representation of the descriptive statistics deltas.
	 */
	class DeltaStatistics implements ReportModel 
	{

		public int getTableCount() {
			return rows.size();
		}

		public String getTableName(int cIndex) {
			return rows.get(cIndex).label;
		}

		public String getTableDescription(int cIndex) {
			ComparedItem item = rows.get(cIndex);
			return item.getDesign().getTableDescription(item.getIndex());
		}

		public int getRowCount(int cIndex) {
			// Rows here are the metric columns of the compared table, matching the length of the
			// sum arrays.
			ComparedItem item = rows.get(cIndex);
			return item.getDesign().getColumnCount(item.getIndex());
		}

		public int getColumnCount(int cIndex) {
			// Four sum columns, then three per percentile column: first design, second design, and
			// delta. Example: 3 percentile columns give 4 + 9 = 13.
			return 4+3*secondPercentiles.getTableModel().getColumnCount(0);
		}

		public Object getValue(int cIndex, int rowIndex, int colIndex) {
			ComparedItem item = rows.get(cIndex);
			if(colIndex==0) {
				return item.posSum[rowIndex];
			} 
			if(colIndex==1) {
				return item.negSum[rowIndex];
			}
			if(colIndex==2) {
				return item.posSumExcludingAdded[rowIndex];
			}
			if(colIndex==3) {
				return item.negSumExcludingDeleted[rowIndex];
			}
			// Example: colIndex 9 gives metricIndex 1 and whatIndex 2, the delta for the second
			// percentile column.
			int metricIndex = (colIndex-4)/3;
			int whatIndex   = (colIndex-4)%3;
			if(whatIndex==0) {
				// A table missing from one design reports ZERO for that side, and the delta is
				// taken against that 0.
				return item.firstIndex>=0? 
					 firstPercentiles.getTableModel().getValue(item.firstIndex, rowIndex, metricIndex): ZERO;
			}
			if(whatIndex==1) {
				return item.secondIndex>=0? 
						 secondPercentiles.getTableModel().getValue(item.secondIndex, rowIndex, metricIndex): ZERO;
			}
			Object val1 = ZERO;
			Object val2 = ZERO;
			if(item.firstIndex>=0) {
				val1 = firstPercentiles.getTableModel().getValue(item.firstIndex, rowIndex, metricIndex);
			}
			if(item.secondIndex>=0) {
				val2 = secondPercentiles.getTableModel().getValue(item.secondIndex, rowIndex, metricIndex);
			}
			if(val1 instanceof Number && val2 instanceof Number) {
				return metricDelta(((Number)val2).floatValue(), ((Number)val1).floatValue());
			}
			return "";
		}

		public String getRowName(int cIndex, int rIndex) {
			ComparedItem item = rows.get(cIndex);
			return item.getDesign().getColumnName(item.getIndex(), rIndex);
		}

		public String getColumnName(int cIndex, int colIndex) {
			if(colIndex==0) return "PosDeltas";
			if(colIndex==1) return "NegDeltas";
			if(colIndex==2) return "PosD_na";
			if(colIndex==3) return "NegD_nd";
			int metricIndex = (colIndex-4)/3;
			int whatIndex   = (colIndex-4)%3;
			if(whatIndex==0) {
				// Names come from table 0 of the second design's percentiles and are the same for
				// every table.
				return secondPercentiles.getTableModel().getColumnName(0, metricIndex)+"_1";
			}
			if(whatIndex==1) {
				return secondPercentiles.getTableModel().getColumnName(0, metricIndex)+"_2";
			}
			return secondPercentiles.getTableModel().getColumnName(0, metricIndex)+"_D";
		}

		public String getColumnDescription(int cIndex, int colIndex) {
			if(colIndex==0) return "Sum of all positive metric deltas";
			if(colIndex==1) return "Sum of all negative metric deltas";
			if(colIndex==2) return "Sum of positive metric deltas, excluding newly added elements";
			if(colIndex==3) return "Sum of negative metric deltas, excluding deleted elements";
			int metricIndex = (colIndex-4)/3;
			int whatIndex   = (colIndex-4)%3;
			if(whatIndex==0) {
				return secondPercentiles.getTableModel().getColumnDescription(0, metricIndex)+" (1. design)";
			}
			if(whatIndex==1) {
				return secondPercentiles.getTableModel().getColumnDescription(0, metricIndex)+" (2. design)";
			}
			return "Difference: "+secondPercentiles.getTableModel().getColumnDescription(0, metricIndex);
		}

		public String getTitle() {
			return "comparative descriptive statistics";
		}
		
	}
	
	// file format constants
	public static final String MAPPINGS_HEADER = "MisaZo Mappings File";
	
}
