package com.misazo.metrics;

import com.misazo.model.MetaModelElement;

/**
 * A relation matrix of the metric definition file: which elements of the
 * column type each element of the row type relates to.
 */
public class Matrix extends MetricEntry {

	private final MetaModelElement rowType;
	private final MetaModelElement columnType;
	/**
	 * Set by the definition file reader when the procedure element is read; null before that.
	 */
	ProcedureAttributes attributes;

	Matrix(String name, MetaModelElement rowType, MetaModelElement columnType) {
		super(name);
		this.rowType = rowType;
		this.columnType = columnType;
	}

	/**
	 * @return The type of the elements in the rows.
	 */
	public MetaModelElement getRowType() {
		return rowType;
	}

	/**
	 * @return The type of the elements in the columns.
	 */
	public MetaModelElement getColumnType() {
		return columnType;
	}

	@Override
	public String toString() {
		return "matrix " + getName();
	}
}
