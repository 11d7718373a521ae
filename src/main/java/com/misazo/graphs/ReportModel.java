package com.misazo.graphs;

/** Provides tabular data values to a report
 *  for export.  */
public interface ReportModel {

    /**
     * Tables are indexed from 0 to getTableCount() - 1; every other method takes an index in that
     * range.
     */
    public int getTableCount();

    /** Returns the name of the table with the given index   */
    public String getTableName(int tableIndex);

    /** Returns the number of data rows in the table with the
     *  given index  */
    public int getRowCount(int tableIndex);

    /** Returns the number of data columns in the table with the
     *  given index  */
    public int getColumnCount(int tableIndex);

    /** Returns the value in the cell at columnIndex and rowIndex   */
    public Object getValue(int tableIndex, int rowIndex, int columnIndex);

    /** Returns the row header in the the given row in the given table  */
    public String getRowName(int tableIndex, int rowIndex);

    /** Returns the column header in the given table in the given column  */
    public String getColumnName(int tableIndex, int columnIndex);

    /** Returns the description of the column in the
     *  the given table in the given column
     *  @param tableIndex the index of table
     *  @param columnIndex the index of column
     *  @return the description, a brief (one-sentence) text
     *    describing the column contents  */
    public String getColumnDescription(int tableIndex, int columnIndex);

    /** @return a brief description of the contents of the table
     *  with the given index  */
    public String getTableDescription(int tableIndex);

    /**
     * Returns a short name for the whole model, such as the name used for a report.
     */
    public String getTitle();
}
