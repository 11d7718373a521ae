package com.misazo.graphs;

import com.misazo.model.MetaModelAttribute;
import com.misazo.model.MetaModelElement;
import com.misazo.model.Model;
import com.misazo.model.ModelElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Provides the accepted elements of a model as tables: one table per
 * element type with accepted elements, one row per element (named by its
 * full name), and the columns XMI id, owner and the attributes of the type.
 * Cross-references and the owner are shown as XMI ids.
 */
public class ModelElementTable implements ReportModel {

    /** Number of columns before the attribute columns. */
    private static final int FIXED_COLUMNS = 2;

    /**
     * These three lists run in parallel: index i in each belongs to table i, so they are only ever
     * appended together.
     */
    private final List<MetaModelElement> types = new ArrayList<>();
    private final List<List<ModelElement>> elements = new ArrayList<>();
    private final List<List<MetaModelAttribute>> attributes = new ArrayList<>();

    /**
     * Creates the tables of the accepted elements of a model.
     */
    public ModelElementTable(Model model) {
        // Only types without accepted elements are skipped. Unlike MetricDataModel, a type without
        // non-internal metrics is kept, so the same index can name different types in the two
        // models.
        for (MetaModelElement type : model.getMetaModel()) {
            List<ModelElement> accepted = model.getAcceptedElements(type);
            if (!accepted.isEmpty()) {
                types.add(type);
                elements.add(accepted);
                attributes.add(type.getAttributes());
            }
        }
    }

    @Override
    public int getTableCount() {
        return types.size();
    }

    @Override
    public String getTableName(int tableIndex) {
        // As in the metric tables: the type name with the first letter capitalized and the rest
        // lower case.
        String name = types.get(tableIndex).getName();
        // An empty type name throws StringIndexOutOfBoundsException.
        return name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1).toLowerCase(Locale.ENGLISH);
    }

    @Override
    public int getRowCount(int tableIndex) {
        return elements.get(tableIndex).size();
    }

    @Override
    public int getColumnCount(int tableIndex) {
        return FIXED_COLUMNS + attributes.get(tableIndex).size();
    }

    @Override
    public Object getValue(int tableIndex, int rowIndex, int columnIndex) {
        ModelElement element = elements.get(tableIndex).get(rowIndex);
        // Column 0 is the XMI id, column 1 the owner, and column c >= 2 is attribute c - 2; for
        // example, column 3 shows attribute 1.
        if (columnIndex == 0) {
            return element.getXmiId();
        }
        if (columnIndex == 1) {
            // An element without an owner shows an empty cell.
            return element.getOwner() == null ? "" : element.getOwner().getXmiId();
        }
        String attribute = attributes.get(tableIndex).get(columnIndex - FIXED_COLUMNS).getName();
        // Several values are joined with single spaces, and no values give an empty string.
        return String.join(" ", element.getValues(attribute));
    }

    @Override
    public String getRowName(int tableIndex, int rowIndex) {
        return elements.get(tableIndex).get(rowIndex).getFullName();
    }

    @Override
    public String getColumnName(int tableIndex, int columnIndex) {
        if (columnIndex == 0) {
            return "XMI id";
        }
        if (columnIndex == 1) {
            return "owner";
        }
        return attributes.get(tableIndex).get(columnIndex - FIXED_COLUMNS).getName();
    }

    @Override
    public String getColumnDescription(int tableIndex, int columnIndex) {
        if (columnIndex == 0) {
            return "XMI id of the element";
        }
        if (columnIndex == 1) {
            return "XMI id of the owner of the element";
        }
        MetaModelAttribute attribute = attributes.get(tableIndex).get(columnIndex - FIXED_COLUMNS);
        return attribute.isReference()
                ? "XMI ids of the elements that " + attribute.getName() + " refers to"
                : "Value of " + attribute.getName();
    }

    @Override
    public String getTableDescription(int tableIndex) {
        return types.get(tableIndex).getName();
    }

    @Override
    public String getTitle() {
        return "model elements";
    }

    /** Returns the number of element types (tables). */
    public int getTypeCount() {
        return getTableCount();
    }

    /** Returns the label of an element type: the table name. */
    public String getTypeLabel(int typeIndex) {
        return getTableName(typeIndex);
    }

    /** Returns the name of an element type, as in the metamodel. */
    public String getTypeName(int typeIndex) {
        return types.get(typeIndex).getName();
    }

    /** Returns the number of elements of a type (rows). */
    public int getElementCount(int typeIndex) {
        return getRowCount(typeIndex);
    }

    /** Returns the XMI id of an element. */
    public String getElementXmiId(int typeIndex, int elementIndex) {
        return elements.get(typeIndex).get(elementIndex).getXmiId();
    }

    /** Returns the label of an element: its full name. */
    public String getElementLabel(int typeIndex, int elementIndex) {
        return getRowName(typeIndex, elementIndex);
    }

    /**
     * Returns the XMI ids of the elements a cell refers to: the owner in the
     * owner column, the elements referred to in a cross-reference column;
     * empty for other columns.
     */
    public Collection<String> getReferencedXmiIds(int typeIndex, int elementIndex, int columnIndex) {
        ModelElement element = elements.get(typeIndex).get(elementIndex);
        // The owner case comes before the range check, so column 1 is answered here and only
        // column 0 gets the empty result.
        if (columnIndex == 1) {
            return element.getOwner() == null
                    ? Collections.emptyList() : Collections.singletonList(element.getOwner().getXmiId());
        }
        if (columnIndex < FIXED_COLUMNS) {
            return Collections.emptyList();
        }
        MetaModelAttribute attribute = attributes.get(typeIndex).get(columnIndex - FIXED_COLUMNS);
        // Plain value attributes yield no ids, even when they have values.
        return attribute.isReference() ? element.getValues(attribute.getName()) : Collections.emptyList();
    }
}
