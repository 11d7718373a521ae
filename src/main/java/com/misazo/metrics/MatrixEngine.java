package com.misazo.metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import com.misazo.model.ModelElement;

/**
 * Computes the relation matrices of a metric store. The procedure of a
 * matrix is <code>&lt;elements/&gt;</code> with the selection attributes of
 * {@link MetricsEngine}; it gives for each accepted element of the row type
 * the elements it relates to, of which the accepted elements of the column
 * type are counted. Only elements that relate to or are related to by some
 * element get a row or column.
 */
public class MatrixEngine {

	private final MetricsEngine engine;

	/**
	 * @param engine Evaluates the matrices.
	 */
	public MatrixEngine(MetricsEngine engine) {
		this.engine = engine;
	}

	/**
	 * @return The metrics engine that evaluates the matrices.
	 */
	public MetricsEngine getMetricsEngine() {
		return engine;
	}

	/**
	 * @param matrix A matrix definition.
	 * @return The computed matrix.
	 * @throws MisaZoException The matrix cannot be evaluated.
	 */
	public MatrixData calculate(Matrix matrix) throws MisaZoException {
		// Column positions follow the order of the accepted elements, before unused columns are
		// removed.
		LinkedHashMap<ModelElement, Integer> columnIndex = new LinkedHashMap<>();
		for (ModelElement column : engine.getModel().getAcceptedElements(matrix.getColumnType())) {
			columnIndex.put(column, columnIndex.size());
		}
		List<ModelElement> rows = new ArrayList<>();
		List<int[]> rowCounts = new ArrayList<>();
		boolean[] columnUsed = new boolean[columnIndex.size()];
		for (ModelElement row : engine.getModel().getAcceptedElements(matrix.getRowType())) {
			int[] counts = new int[columnIndex.size()];
			boolean related = false;
			// Every occurrence counts, so a target selected twice counts 2. Targets that are not
			// accepted column elements are ignored.
			for (Object target : engine.select(row, matrix.attributes, matrix)) {
				Integer index = columnIndex.get(target);
				if (index != null) {
					counts[index]++;
					columnUsed[index] = true;
					related = true;
				}
			}
			// Elements that relate to nothing get no row.
			if (related) {
				rows.add(row);
				rowCounts.add(counts);
			}
		}
		List<ModelElement> columns = new ArrayList<>();
		HashMap<Integer, Integer> newIndex = new HashMap<>();
		// Used columns keep their order. newIndex maps old positions to new: used columns 0 and 2
		// of 3 become 0 and 1.
		for (ModelElement column : columnIndex.keySet()) {
			if (columnUsed[columnIndex.get(column)]) {
				newIndex.put(columnIndex.get(column), columns.size());
				columns.add(column);
			}
		}
		int[][] counts = new int[rows.size()][columns.size()];
		for (int r = 0; r < rows.size(); r++) {
			for (int c = 0; c < columnUsed.length; c++) {
				if (columnUsed[c]) {
					counts[r][newIndex.get(c)] = rowCounts.get(r)[c];
				}
			}
		}
		return new MatrixData(matrix, rows, columns, counts);
	}
}
