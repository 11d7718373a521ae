/*
 * Turns a metric store into a read-only set of report tables: metrics, rules, matrices, glossary
 * terms and literature references. Each kind is held by a private inner table class that collects
 * its rows when the catalog is built. The catalog passes every ReportModel call, by table index,
 * to the matching table, and tables that came out empty are left out, so an index is a position in
 * the kept list and not a fixed kind. Keys built by metricKey, ruleKey and matrixKey are resolved
 * back to a table by its prefix, and to a row through splitKey and the table's matchesRow. Detail
 * HTML links terms to glossary entries through linkTerm.
 */
package com.misazo.graphs;

import com.misazo.metrics.DescriptionLocator;
import com.misazo.metrics.Matrix;
import com.misazo.metrics.Metric;
import com.misazo.metrics.MetricEntry;
import com.misazo.metrics.MetricStore;
import com.misazo.metrics.Rule;
import com.misazo.model.MetaModel;
import com.misazo.model.MetaModelElement;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/** The catalog of all metrics, rules and matrices in a metric store. */
public class MeasurementCatalog implements ReportModel {
	
	/**
	 * Tables in construction order with empty ones removed; its length is the table count reported
	 * to callers.
	 */
	private Table[] tables;
	MetricStore store;
	MetaModel metaModel;
	/**
	 * Names of all glossary entries, used by linkTerm to decide whether a term gets a link; filled
	 * once in the constructor.
	 */
	private HashSet<String> glossaryNames;
	
	public MeasurementCatalog(MetricStore store) {
		// store and metaModel must be set before the tables are created, because the inner table
		// constructors read both fields.
		this.store = store;
		metaModel = store.getMetaModel();
		// This order fixes the table indexes and which table findTableIndex tries first; for
		// example, with no matrices the glossary moves from index 3 to index 2.
		LinkedList<Table> newTables = new LinkedList<Table>();
		addIfNonEmpty(newTables,new MetricsTable());
		addIfNonEmpty(newTables,new RulesTable());
		addIfNonEmpty(newTables,new MatricesTable());
		addIfNonEmpty(newTables,new GlossaryTable());
		addIfNonEmpty(newTables,new ReferencesTable());
		// Copies the kept tables into the array in list order.
		tables = new Table[newTables.size()];
		for (int i = 0; i < tables.length; i++) {
			tables[i] = newTables.get(i);
		}
		// Built after the tables; linkTerm is only reached from getDetailHtml and not during
		// construction, so the set is filled before it is read.
		glossaryNames = new HashSet<>(store.getGlossary().size());
		for (MetricEntry glossaryEntry : store.getGlossary()) {
			glossaryNames.add(glossaryEntry.getName());
		}
	}
	
	public MetricStore getStore() {
		return store;
	}
	
    /** @return the full description of the entry with the
     *  given row and table index  */
	public String getFullDescription(int tableIndex, int rowIndex) {
		return tables[tableIndex].getFullDescription(rowIndex);
	}

    /** @return an HTML snippet with additional details for the given
     *  row in the table with the given row index  */
	public String getDetailHtml(int tableIndex, int rowIndex) {
		return tables[tableIndex].getDetailHtml(rowIndex);
	}
	
	/** @return the index of table with the given key, or -1 if no
     *  such table exists  */
	public int findTableIndex(String key) {
		// Returns the first table whose prefix starts the key, so the constructor's table order
		// decides between overlapping prefixes; a key for a kind whose table was dropped as empty
		// gives -1.
		for (int i = 0; i < tables.length; i++) {
			if (key.startsWith(tables[i].getPrefix())) {
				return i;
			}
		}
		return -1;
	}
	
    /** @return the index of the row in one of the measurement tables
     *  that matches the given key, or -1 if no such is row exists  */
	public int findRowIndex(String key) {
		// The prefix picks the table, then that table splits the key and scans its rows; -1 from
		// either step is passed on.
		int table = findTableIndex(key);
		if (table >= 0) {
			return tables[table].findRowIndex(key);
		}
		return -1;
	}
	
	/** Returns the key of the metric with the given name
	 *  for the given model element type.  */
	public String metricKey(String elementName, String metricName) {
		// The key is the metric prefix followed by element type and metric name, each closed by a
		// slash; for element "class" and metric "LOC" the text after the prefix is "class/LOC/".
		// The trailing slash matters because parseParts only takes a part that ends in a slash.
		StringBuilder result = new StringBuilder(DescriptionLocator.METRIC.getPrefix());
		result.append(elementName);
		result.append("/");
		result.append(metricName);
		result.append("/");
		return result.toString();
	}

	/** Returns the key of the rule with the given name
	 *  for the given model element type.  */
	public String ruleKey(String elementName, String ruleName) {
		// Same layout as metricKey; RulesTable.matchesRow reads the element type from the first
		// part and the rule name from the second.
		StringBuilder result = new StringBuilder(DescriptionLocator.RULE.getPrefix());
		result.append(elementName);
		result.append("/");
		result.append(ruleName);
		result.append("/");
		return result.toString();
	}
	
	/** Returns the key of the matrix with the given name.  */
	public String matrixKey(String matrixName) {
		// Only one part, the matrix name, which MatricesTable.matchesRow compares with the first
		// split part.
		StringBuilder result = new StringBuilder(DescriptionLocator.MATRIX.getPrefix());
		result.append(matrixName);
		result.append("/");
		return result.toString();
	}

	@Override
	public int getTableCount() {
		return tables.length;
	}

	@Override
	public String getTableName(int tableIndex) {
		return tables[tableIndex].getTitle();
	}

	@Override
	public int getRowCount(int tableIndex) {
		return tables[tableIndex].getRowCount();
	}

	@Override
	public int getColumnCount(int tableIndex) {
		return tables[tableIndex].getColumnCount();
	}

	@Override
	public Object getValue(int tableIndex, int rowIndex, int columnIndex) {
		return tables[tableIndex].getValue(rowIndex, columnIndex);
	}

	@Override
	public String getRowName(int tableIndex, int rowIndex) {
		return tables[tableIndex].getRowName(rowIndex);
	}

	@Override
	public String getColumnName(int tableIndex, int columnIndex) {
		return tables[tableIndex].getColumnName(columnIndex);
	}

	@Override
	public String getColumnDescription(int tableIndex, int columnIndex) {
		return tables[tableIndex].getColumnDescription(columnIndex);
	}

	@Override
	public String getTableDescription(int tableIndex) {
		// Empty for the catalog as a whole.
		return "";
	}

	@Override
	public String getTitle() {
		return "measurement catalog";
	}

	/**
	 * Each table counts the entries it collected in its constructor, so a table is kept only if it
	 * found at least one row.
	 */
	private void addIfNonEmpty(LinkedList<Table> list, Table addedTable) {
		if (addedTable.getRowCount() > 0) {
			list.add(addedTable);
		}
	}

	/** Returns an HTML link to the glossary entry of the given term
	 *  if the glossary has one, otherwise the term itself.  */
	String linkTerm(String term) {
		// An empty term, such as a rule with no category, is shown as "not specified" rather than
		// as an empty string.
		if (term.length() == 0) {
			return "not specified";
		} else if (glossaryNames.contains(term)) {
			// A known term becomes a link whose target is the glossary prefix, the term and a
			// closing "//"; for example "Category" links to the glossary prefix followed by
			// "Category//". Unknown terms are returned as plain text.
			StringBuilder result = new StringBuilder("<a href=\"");
			result.append(DescriptionLocator.GLOSSARY.getPrefix());
			result.append(term);
			result.append("//\">");
			result.append(term);
			result.append("</a>");
			return result.toString();
		}
		return term;
	}

	/** Splits a key into its parameter parts and returns them
     *  in an array.
     */
	public static String[] splitKey(String key) {
		// Works on a StringBuilder copy from position 0, so the key's own prefix decides how many
		// parts come back.
		return parseParts(new StringBuilder(key), 0);
	}

	/** Parses the parameter parts of the key starting at the given
	 *  position; missing parts are returned as empty strings.
	 */
	private static String[] parseParts(StringBuilder sb, int pos) {
		// The array length comes from the locator whose prefix matches, not from how many slashes
		// the key holds; an unknown prefix gives an empty array.
		int noParts = countParams(sb, pos);
		String[] result = new String[noParts];
		// Parts start right after the first "://" in the key.
		int nextPos = sb.indexOf("://", pos) + 3;
		// Each part runs up to the next slash; once a slash is missing, nextPos becomes -1 and
		// this part and all later ones stay empty. For text "class/LOC/" with two parameters the
		// result is {"class", "LOC"}; for "class/LOC" it is {"class", ""}. Text beyond the
		// parameter count is ignored.
		for (int i = 0; i < noParts; i++) {
			if (nextPos > 0) {
				int slash = indexOfSlash(sb, nextPos);
				if (slash > 0) {
					result[i] = sb.substring(nextPos, slash);
					nextPos = slash + 1;
				} else {
					nextPos = -1;
				}
			} 
			if (result[i] == null) {
				result[i] = "";
			}
		}
		return result;
	}

	private static int countParams(StringBuilder sb, int pos) {
		// Locators are tried in enum order and the first whose prefix matches at pos wins; the key
		// must be strictly longer than the prefix, so a bare prefix counts as unknown and yields
		// zero parts.
		for (DescriptionLocator locator : DescriptionLocator.values()) {
			int end = pos + locator.getPrefix().length();
			if (sb.length() > end && sb.substring(pos, end).equals(locator.getPrefix())) {
				return locator.getParameterCount();
			}
		}
		return 0;
	}
	
	/**
	 * Returns -1 when no slash follows startPos; the caller tests for a positive index.
	 */
	private static int indexOfSlash(StringBuilder sb, int startPos) {
		for (int i = startPos; i < sb.length(); i++) {
			if (sb.charAt(i) == '/') {
				return i;
			}
		}
		return - 1;
	}
	
	/**
	 * Common shape of the five catalog tables; row and column indexes passed in are positions in
	 * the table's own arrays.
	 */
	private interface Table {
		
		String getTitle();
		int getColumnCount();
		int getRowCount();
		String getColumnName(int columnIndex);
		String getColumnDescription(int columnIndex);
		String getRowName(int rowIndex);
		Object getValue(int rowIndex, int columnIndex);
		String getFullDescription(int rowIndex);
		String getDetailHtml(int rowIndex);
		String getPrefix();
		/** @return the index of the row in one of the measurement tables
	     *  that matches the given key, or -1 if no such is row exists  */
		int findRowIndex(String key);
		/**
		 * keyParts is the output of splitKey for a key already routed to this table by its prefix.
		 */
		boolean matchesRow(String[] keyParts, int rowIndex);
	}
	
	/**
	 * Subclass constructors fill title, prefix, headers, descriptions and entries. The column
	 * count comes from headers and the row count from entries, and every entry must be a
	 * MetricEntry because getRowName and getFullDescription cast it.
	 */
	abstract class AbstractTable implements Table {
		protected String title;
		protected String prefix;
		protected String[] headers;
	    protected String[] descriptions;
	    protected Object[] entries;
	    
		@Override
		public String getTitle() {
			return title;
		}
		@Override
		public int getColumnCount() {
			return headers.length;
		}
		@Override
		public int getRowCount() {
			return entries.length;
		}
		@Override
		public String getColumnName(int columnIndex) {
			return headers[columnIndex];
		}
		@Override
		public String getColumnDescription(int columnIndex) {
			return descriptions[columnIndex];
		}
		@Override
		public String getRowName(int rowIndex) {
			return ((MetricEntry) entries[rowIndex]).getName();
		}
		@Override
		public String getFullDescription(int rowIndex) {
			return ((MetricEntry) entries[rowIndex]).getFullDescription();
		}
		@Override
		public String getDetailHtml(int rowIndex) {
			// No detail section by default; the glossary and references tables keep this.
			return "";
		}
		@Override
		public String getPrefix() {
			return prefix;
		}
		@Override
		public int findRowIndex(String key) {
			// The key is split once and rows are compared in order, so the first matching row is
			// returned even if later rows also match.
			String[] keys = splitKey(key);
			for (int i = 0; i < getRowCount(); i++) {
				if (matchesRow(keys,i)) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Lists every metric not marked internal, grouped by element type in metamodel order.
	 */
	private class MetricsTable extends AbstractTable {

		private final String[] columnNames = { "Domain", "Category", "Description"};
	    private final String[] hints = { "The type of model elements measured by this metric.",
				"The structural property measured by this metric.", "Short description of the metric." };

		MetricsTable() {
			super();
			title = "Metrics";
			prefix = DescriptionLocator.METRIC.getPrefix();
			headers = columnNames;
			descriptions = hints;
			LinkedList<Metric> list = new LinkedList<>();
			for (MetaModelElement elementType : metaModel) {
				for (Metric metricEntry : store.getMetrics(elementType)) {
					if (!metricEntry.isInternal()) {
						list.add(metricEntry);
					}
	            }
	        }
			entries = list.toArray();
		}

		@Override
		public Object getValue(int rowIndex, int columnIndex) {
			// Column 0 is the element type name and column 1 the category; any higher index gives
			// the brief description.
			if (columnIndex == 0) {
				return ((Metric) entries[rowIndex]).getType().getName();
			} else if (columnIndex == 1) {
				return ((Metric) entries[rowIndex]).getCategory();
			} else {
				return ((Metric) entries[rowIndex]).getBriefDescription();
			}
		}

		@Override
		public boolean matchesRow(String[] fields, int rowIndex) {
			Metric metric = (Metric) entries[rowIndex];
			// Follows the metricKey layout: fields[1] is the metric name, compared exactly, and
			// fields[0] the element type, compared ignoring case, so "CLASS/LOC/" finds the same
			// row as "class/LOC/".
			return metric.getName().equals(fields[1])
					&& metric.getType().getName().equalsIgnoreCase(fields[0]);
		}

		@Override
		public String getDetailHtml(int rowIndex) {
			Metric metric = ((Metric) entries[rowIndex]);
			StringBuilder result = new StringBuilder();
			// Builds a one-row, three-cell HTML table of name, domain and category and ends with
			// an open <p>; the "Category" label itself is linked when the glossary defines it.
			result.append("<table width=\"100%\"><tr><td width=\"33%\"><b>Name:</b> ");
			result.append(metric.getName());
			result.append("</td><td width=\"34%\"><b>Domain:</b> ");
			result.append(metric.getType().getName());
			result.append("</td><td width=\"33%\"><b>");
			result.append(linkTerm("Category"));
			result.append(":</b> ");
			String category = metric.getCategory();
			// An empty category prints "not specified" instead of calling linkTerm.
			result.append(category.length() > 0 ? linkTerm(category): "not specified");
			result.append("</td></tr></table><p>");
			return result.toString();
		}
	}

	/**
	 * Lists only enabled rules, grouped by element type in metamodel order.
	 */
	private class RulesTable extends AbstractTable {

		private final String[] columnNames = { "Domain", "Category", "Severity",
				"Application", "Description" };
	    private final String[] hints = { "The type of model elements that the rule checks.",
				"The category of the rule.", "The severity of the rule.",
				"The areas of application of the rule (e.g. development phases).",
				"A brief description of the rule." } ;

		RulesTable() {
			super();
			title = "Rules";
			prefix = DescriptionLocator.RULE.getPrefix();
			headers = columnNames;
			descriptions = hints;
			LinkedList<Rule> list = new LinkedList<Rule>();
			for (MetaModelElement elementType : metaModel) {
	            for (Rule ruleEntry : store.getRules(elementType)) {
	            	if (ruleEntry.isEnabled()) {
						list.add(ruleEntry);
	            	}
	            }
	        }
			entries = list.toArray();
		}

		@Override
		public Object getValue(int rowIndex, int columnIndex) {
			if (columnIndex == 0) {
				return ((Rule) entries[rowIndex]).getType().getName();
			} else if (columnIndex == 1) {
				return ((Rule) entries[rowIndex]).getCategory();
			} else if (columnIndex == 2) {
				return ((Rule) entries[rowIndex]).getCriticality();
			} else if (columnIndex == 3) {
				// A null collection means the rule applies everywhere and shows "all areas"; a
				// non-null empty collection gives an empty cell; otherwise areas are joined with
				// ", ", so areas a and b give "a, b".
				Collection<String> areas = ((Rule) entries[rowIndex]).getApplicableAreas();
				if (areas == null) {
					return "all areas";
				}
				StringBuilder output = new StringBuilder();
				for (Iterator<String> iter = areas.iterator(); iter.hasNext();) {
					output.append(iter.next());
					if (iter.hasNext()) {
						output.append(", ");
					}
				}
				return output.toString();
			} else {
				return ((Rule) entries[rowIndex]).getBriefDescription();
			}
		}

		@Override
		public boolean matchesRow(String[] fields, int rowIndex) {
			Rule rule = (Rule) entries[rowIndex];
			// Same matching as metrics: exact rule name in fields[1], element type in fields[0]
			// ignoring case.
			return rule.getName().equals(fields[1])
					&& rule.getType().getName().equalsIgnoreCase(fields[0]);
		}

		@Override
		public String getDetailHtml(int rowIndex) {
			Rule rule = ((Rule) entries[rowIndex]);
			StringBuilder result = new StringBuilder();
			// Two-row HTML table: name, domain and category on the first row, severity and areas
			// on the second. The category, severity and area values and their labels go through
			// linkTerm, so empty values show "not specified".
			result.append("<table width=\"100%\"><tr><td width=\"33%\"><b>Name:</b> ");
			result.append(rule.getName());
			result.append("</td><td width=\"34%\"><b>Domain:</b> ");
			result.append(rule.getType().getName());
			result.append("</td><td width=\"33%\"><b>");
			result.append(linkTerm("Category"));
			result.append(":</b> ");
			result.append(linkTerm(rule.getCategory()));
			result.append("</td></tr><tr><td><b>");
			result.append(linkTerm("Severity"));
			result.append(":</b> ");
			result.append(linkTerm(rule.getCriticality()));
			result.append("</td><td colspan=\"2\"><b>");
			result.append(linkTerm("Applies to"));
			result.append(":</b> ");
			Collection<String> areas = rule.getApplicableAreas();
			// Areas are linked one by one and comma-separated; null again means "all areas".
			if (areas != null) {
				for (Iterator<String> iter = areas.iterator(); iter.hasNext();) {
					String area = iter.next();
					result.append(linkTerm(area));
					if (iter.hasNext()) {
						result.append(", ");
					}
				}
			} else {
				result.append("all areas");
			}
			result.append("</td></tr></table><p>");
			return result.toString();
		}
	}

	/**
	 * Lists all matrices of the store without filtering.
	 */
	private class MatricesTable extends AbstractTable {

		private final String[] columnNames = { "Row type", "Column type", "Description"};
	    private final String[] hints = { "Type of the source elements in the rows.",
				"Type of the target elements in the columns.",
				"Brief description of the matrix." };

		MatricesTable() {
			super();
			title = "Matrices";
			prefix = DescriptionLocator.MATRIX.getPrefix();
			headers = columnNames;
			descriptions = hints;
			entries = store.getMatrices().toArray();
		}

		@Override
		public Object getValue(int rowIndex, int columnIndex) {
			if (columnIndex == 0) {
				return ((Matrix)entries[rowIndex]).getRowType().getName();
			} else if (columnIndex == 1) {
				return ((Matrix)entries[rowIndex]).getColumnType().getName();
			} else {
				// The description column casts to MetricEntry, the same type getRowName uses for
				// matrix entries.
				return ((MetricEntry)entries[rowIndex]).getBriefDescription();
			}
		}

		@Override
		public boolean matchesRow(String[] fields, int rowIndex) {
			// Matrix keys hold only the name, so fields[0] is compared exactly.
			return ((MetricEntry)entries[rowIndex]).getName().equals(fields[0]);
		}

		@Override
		public String getDetailHtml(int rowIndex) {
			Matrix matrix = ((Matrix) entries[rowIndex]);
			StringBuilder result = new StringBuilder();
			// Three cells for name, row type and column type, followed by an open <p> like the
			// other detail sections.
			result.append("<table width=\"100%\"><tr><td width=\"33%\"><b>Name:</b> ");
			result.append(matrix.getName());
			result.append("</td><td width=\"34%\"><b>Row type:</b> ");
			result.append(matrix.getRowType().getName());
			result.append("</td><td width=\"33%\"><b>Column type:</b> ");
			result.append(matrix.getColumnType().getName());
			result.append("</td></tr></table><p>");
			return result.toString();
		}
	}

	/**
	 * One column of citation text per literature reference, with no detail HTML.
	 */
	private class ReferencesTable extends AbstractTable {

		private final String[] columnNames = { "Reference" };
	    private final String[] hints = { "The bibliographical citation of this publication." };

		ReferencesTable() {
			super();
			title = "References";
			prefix = DescriptionLocator.REFERENCE.getPrefix();
			headers = columnNames;
			descriptions = hints;
			entries = store.getLiteratureReferences().toArray();
		}

		@Override
		public Object getValue(int rowIndex, int columnIndex) {
			// columnIndex is not read since the table has a single column.
			return ((MetricEntry) entries[rowIndex]).getBriefDescription();
		}

		@Override
		public boolean matchesRow(String[] fields, int rowIndex) {
			// Reference keys are matched by entry name in the first split part.
			return ((MetricEntry) entries[rowIndex]).getName().equals(fields[0]);
		}
	}

	/**
	 * Glossary terms with their short definitions; the same store glossary also fills
	 * glossaryNames for linkTerm.
	 */
	private class GlossaryTable extends AbstractTable {

		private final String[] columnNames = { "Definition" };
	    private final String[] hints = { "Short definition of the term." } ;

		GlossaryTable() {
			super();
			title = "Glossary";
			prefix = DescriptionLocator.GLOSSARY.getPrefix();
			headers = columnNames;
			descriptions = hints;
			entries = store.getGlossary().toArray();
		}

		@Override
		public Object getValue(int rowIndex, int columnIndex) {
			return ((MetricEntry) entries[rowIndex]).getBriefDescription();
		}
		@Override
		public boolean matchesRow(String[] fields, int rowIndex) {
			// Exact, case-sensitive match of the term name in fields[0].
			return ((MetricEntry) entries[rowIndex]).getName().equals(fields[0]);
		}
	}
}
