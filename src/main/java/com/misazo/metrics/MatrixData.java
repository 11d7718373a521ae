package com.misazo.metrics;

import java.util.List;

import com.misazo.model.ModelElement;

/**
 * The computed relation matrix: the elements that relate to others (rows),
 * the elements related to (columns), and how often each row element relates
 * to each column element.
 */
public class MatrixData {

	private final Matrix matrix;
	private final List<ModelElement> rows;
	private final List<ModelElement> columns;
	/**
	 * counts[r][c] belongs to rows[r] and columns[c]; its dimensions match the sizes of the two
	 * lists.
	 */
	private final int[][] counts;

	MatrixData(Matrix matrix, List<ModelElement> rows, List<ModelElement> columns, int[][] counts) {
		this.matrix = matrix;
		this.rows = rows;
		this.columns = columns;
		this.counts = counts;
	}

	/**
	 * @return True if no element relates to any other.
	 */
	public boolean isEmpty() {
		// MatrixEngine gives a row only to an element with at least one relation, so no rows means
		// no relations at all.
		return rows.isEmpty();
	}

	/**
	 * @return The definition of the matrix.
	 */
	public Matrix getMatrixDefinition() {
		return matrix;
	}

	/**
	 * @return The number of row elements.
	 */
	public int getNumberOfRows() {
		return rows.size();
	}

	/**
	 * @return The number of column elements.
	 */
	public int getNumberOfColumns() {
		return columns.size();
	}

	/**
	 * @param row A row index.
	 * @param column A column index.
	 * @return How often the row element relates to the column element; null
	 *         for never.
	 */
	public Object getValueAt(int row, int column) {
		// Zero is returned as null so an empty cell stands apart from any count.
		return counts[row][column] == 0 ? null : counts[row][column];
	}

	/**
	 * @param row A row index.
	 * @return The element of the row.
	 */
	public ModelElement getRowElement(int row) {
		return rows.get(row);
	}

	/**
	 * @param column A column index.
	 * @return The element of the column.
	 */
	public ModelElement getColumnElement(int column) {
		return columns.get(column);
	}
}
