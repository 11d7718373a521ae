/*
 * Adapts relation matrices computed by a MatrixEngine to the ReportModel table interface.
 * calculateMatrices must run first: it fills matrixData, and every getter reads from that list, so
 * each kept matrix result becomes one table addressed by its position. Row and column names are
 * the full names of the matrix's row and column elements, and values come straight from the matrix
 * data.
 */
package com.misazo.graphs;

import com.misazo.metrics.Matrix;
import com.misazo.metrics.MatrixData;
import com.misazo.metrics.MatrixEngine;
import com.misazo.metrics.MisaZoException;

import java.util.ArrayList;
import java.util.List;

/**
 * Data source based on relation matrices.
 */
public class MatrixGraphSource implements ReportModel {
    private final MatrixEngine engine;
    /**
     * Holds only non-empty results, in the store's matrix order, so a table index follows that
     * order with empty matrices skipped.
     */
    private final ArrayList<MatrixData> matrixData;

    public MatrixGraphSource(MatrixEngine engine) {
        this.engine = engine;
        this.matrixData = new ArrayList<MatrixData>();
    }

    /**
     * Calculate all matrices for the model. Non-empty results are kept.
     *
     * @return indicator whether the operation was successful and values are available
     */
    public boolean calculateMatrices(ErrorSink monitor, int min, int max) {
        List<ErrorEntry> errors = new ArrayList<ErrorEntry>();
        List<Matrix> matrices = engine.getMetricsEngine().getMetricStore().getMatrices();

        // calculate all matrices
        for (int i = 0; i < matrices.size(); i++) {
            Matrix matrix = matrices.get(i);
            // Integer progress spread over [min, max): with min 0, max 100 and four matrices, i =
            // 2 gives 50 and the last step gives 75.
            monitor.updateProgress("Calculating relation matrix "+ matrix.getName(),
                    min + (max-min)*i/matrices.size());

            // A failing matrix is recorded and the loop moves on, so the other matrices are still
            // calculated and earlier results stay in matrixData.
            try {
                MatrixData data = engine.calculate(matrix);

                if (!data.isEmpty()) {
                    matrixData.add(data);
                }
            } catch (MisaZoException e) {
                StringBuilder sb = new StringBuilder();
                sb.append("Could not calculate ");
                sb.append(matrix);
                errors.add(new ErrorEntry(sb.toString(), e));
            }
        }

        // The monitor is told it finished only when no matrix failed; otherwise the errors are
        // reported instead and false is returned.
        if (errors.isEmpty()) {
        	monitor.finished();
            return true;
        }

        // The hint goes after all per-matrix errors, so it is the last entry reported.
        errors.add(new ErrorEntry("Please verify the metric definition file."));
        monitor.reportErrors(errors);
        return false;
    }

    /** Implements {@link ReportModel#getTableCount()} */
    @Override
    public int getTableCount() {
        return matrixData.size();
    }

    /** Implements {@link ReportModel#getTableName(int)} */
    @Override
    public String getTableName(int tableIdx) {
        return matrixData.get(tableIdx).getMatrixDefinition().getName();
    }

    /** Implements {@link ReportModel#getRowCount(int)} */
    @Override
    public int getRowCount(int tableIdx) {
        return matrixData.get(tableIdx).getNumberOfRows();
    }

    /** Implements {@link ReportModel#getColumnCount(int)} */
    @Override
    public int getColumnCount(int tableIdx) {
        return matrixData.get(tableIdx).getNumberOfColumns();
    }

    /** Implements {@link ReportModel#getValue(int, int, int)} */
    @Override
    public Object getValue(int tableIdx, int rowIdx, int columnIdx) {
        // No bounds check here: indices must lie within getTableCount and that table's row and
        // column counts.
        return matrixData.get(tableIdx).getValueAt(rowIdx, columnIdx);
    }

    /** Implements {@link ReportModel#getRowName(int, int)} */
    @Override
    public String getRowName(int tableIdx, int rowIdx) {
        return matrixData.get(tableIdx).getRowElement(rowIdx).getFullName();
    }

    /** Implements {@link ReportModel#getColumnName(int, int)} */
    @Override
    public String getColumnName(int tableIdx, int columnIdx) {
        return matrixData.get(tableIdx).getColumnElement(columnIdx).getFullName();
    }

    /** Implements {@link ReportModel#getColumnDescription(int, int)} */
    @Override
    public String getColumnDescription(int tableIdx, int columnIdx) {
        return "";
    }

    /** Implements {@link ReportModel#getTitle()} */
    @Override
    public String getTitle() {
        return "relation matrices";
    }

    /** Implements {@link ReportModel#getTableDescription(int)} */
    @Override
    public String getTableDescription(int tableIdx) {
        return "";
    }

}
