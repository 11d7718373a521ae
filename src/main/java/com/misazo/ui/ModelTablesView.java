/*
 * Shows a tab for browsing the model element tables of the analysis output by element type, with a
 * back/forward selection history and popup links to referenced elements. refreshWithResults
 * refills the type combo box and resets the row remembered for each type. Combo changes, row
 * clicks and popup actions all end in setSelection, which switches the combo, remembers the row
 * for that type and can push a CellPosition onto the HistoryNavigator. show replays a history
 * entry without pushing a new one. The updating flag keeps the combo's own listener quiet while
 * the code changes the combo itself.
 */
package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ModelElementTable;
import com.misazo.graphs.ResultSet;

/**
 * Tab with a view of the model dump. Contains the model element tables and
 * a set of grids for the various relationships between those.
 * 
 * @hidden
 *
 */
class ModelTablesView extends View implements HistoryNavigator.HistoryListener<Object>
{
    JPanel contentPanel;
    private JComboBox categoryBox;
    private JButton saveButton;
    private TableView gridView;
    private HistoryNavigator<Object> selectionPanel;
    private ModelElementTable model;
    /**
     * Last selected element row for each type index; -1 means nothing has been chosen for that
     * type since the last refresh.
     */
    private int[] selectedRows;
    /**
     * True while the code itself changes categoryBox, so onCategoryChanged ignores the action
     * events this causes.
     */
    private boolean updating;
    
    ModelTablesView()
    {
        buildUi();
    }
    
    @Override
    String getName()
    {
        return "Model";
    }

    @Override
    String getManualPage()
    {
        return "ModelDump.html";
    }
    
    @Override
    JPanel createMainPanel()
    {
        return contentPanel;
    }

    @Override
    JPanel createSidePanel()
    {
        return selectionPanel.getPanel();
    }

    @Override
    void prepareSettings(ResultSet settings)
    {
        
    }
    
    @Override
    public void refreshWithResults(CalculationRunner analysisOutput)
    {
        model = analysisOutput.getModelView();
        // removeAllItems and addItem fire action events. Without this flag, onCategoryChanged
        // would run against a half-filled combo box and selectedRows from the previous model.
        updating = true;

        if (categoryBox.getItemCount() > 0)
            categoryBox.removeAllItems();
        selectionPanel.clear();
        // Reallocated for the new model's type count. The loop below sets every entry to -1 (no
        // row chosen yet).
        selectedRows = new int[model.getTypeCount()];
        
        gridView.setSource(model);
        for (int i = 0; i < model.getTypeCount(); i++)
        {
            categoryBox.addItem(model.getTypeName(i));
            selectedRows[i] = -1;
        }
        updating = false;
        saveButton.setEnabled(true);
        // Selects the first element of the first type and records it as the first history entry.
        gridView.selectMetric(0, 0);
        setSelection(0, 0, true);
    }
    
    @Override
    public void show(Object locationDescription)
    {
        // The history only holds objects pushed by setSelection, which are CellPositions.
        // pushHistory is false so that moving through history does not add new entries.
        CellPosition pos = (CellPosition) locationDescription;
        setSelection(pos.typeIndex, pos.itemIndex, false);
        gridView.selectMetric(pos.typeIndex, pos.itemIndex);
    }

    /**
     * Build the UI layout.
     */
    private void buildUi()
    {
        contentPanel = new JPanel(new BorderLayout());

        categoryBox = new JComboBox<>();
        UiUtils.setPreferredWidth(categoryBox, 150);
        categoryBox.setToolTipText("Select types of elements to display");
        categoryBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                onCategoryChanged();
            }
        });
        
        JLabel categoryLabel = new JLabel("Select element type ");
        JPanel topLeft = new JPanel(new FlowLayout(FlowLayout.LEFT));
        topLeft.add(categoryLabel, null);
        topLeft.add(categoryBox, null);
        ComboNavigator.install(categoryBox, topLeft, "category");
        topLeft.add(UiUtils.spacer());
        
        // This view is registered as the navigator's listener; its panel sits at the right of the
        // top bar and also serves as the side panel.
        this.selectionPanel = new HistoryNavigator<Object>(this);
        
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(topLeft, BorderLayout.WEST);
        topPanel.add(selectionPanel.getPanel(), BorderLayout.EAST);
 
        saveButton = new JButton(ImageUtil.getIcon(ImageUtil.SAVE_ICON));
        saveButton.setMargin(ImageUtil.BUTTON_INSETS);
        // Stays disabled until refreshWithResults has loaded a model to export.
        saveButton.setEnabled(false);
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                ModelTablesView.this.exportView("Model",
                    ModelTablesView.this.model, true);
            }});
        saveButton.setToolTipText("Save model data tables");
        selectionPanel.getPanel().add(saveButton);
        
        JPanel relationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        gridView = new TableView(null, null, relationPanel);
        // Row clicks and popup requests in the grid go to CellPopupListener.
        gridView.addListener(new CellPopupListener());
        
        // Add all components to the tab panel.
        Box box = Box.createVerticalBox();
        box.add(topPanel);
        box.add(relationPanel);
        contentPanel.add(box, BorderLayout.NORTH);
        contentPanel.add(gridView, BorderLayout.CENTER);
    }
    
    /**
     * When the user switches type, the row last chosen for that type is restored, or row 0 if none
     * was chosen. For example, choosing row 5 of type 2, then type 0, then type 2 again brings
     * back row 5.
     */
    protected void onCategoryChanged()
    {
        if (updating)
            return;
        int cat = categoryBox.getSelectedIndex();
        // The range check skips the -1 index seen while the combo box is emptied.
        if (cat >= 0 && cat < model.getTypeCount())
        {
            int elem = selectedRows[categoryBox.getSelectedIndex()];
            if (elem < 0)
                elem = 0;
            gridView.selectMetric(cat, elem);
            setSelection(cat, elem, true);
            
        }
    }
    
    /**
     * Set the currently selected row in the currently displayed table.
     */
    void setSelection(int type, int elem, boolean pushHistory)
    {
        int currentType = categoryBox.getSelectedIndex();
        // Setting the index fires the combo's action event. Without this flag, onCategoryChanged
        // would call selectMetric again and push a second history entry.
        updating = true;
        if (type != currentType)
        {
            if (categoryBox.getSelectedIndex() != type)
                categoryBox.setSelectedIndex(type);
        }
        updating = false;
        // After the switch the combo index equals type, so the row is remembered under the
        // requested type.
        selectedRows[categoryBox.getSelectedIndex()] = elem;
        if (pushHistory)
            selectionPanel.push(new CellPosition(type, elem));
    }
    
    class CellPosition
    {
        int typeIndex;
        int itemIndex;
        
        CellPosition(int typeIndex, int itemIndex)
        {
            this.typeIndex = typeIndex;
            this.itemIndex = itemIndex;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof CellPosition)
            {
                CellPosition other = (CellPosition) obj;
                return other.typeIndex == typeIndex && other.itemIndex == itemIndex;
            }
            return false;
        }
        
        @Override
        public String toString()
        {
            // Reads the model loaded now, so the text follows whatever model was last loaded by
            // refreshWithResults.
            return "element with ID " + model.getElementXmiId(typeIndex, itemIndex);
        }
    }
    
    class CellPopupListener implements TableView.ClickListener
    {
        @Override
        public void onRowClicked(int type, int gridIndex, int elem)
        {
            // A plain row click becomes a new history entry.
            setSelection(type, elem, true);
        }
        
        @Override
        public void onPopup(int type, int gridIndex, int elem, int xpos, int ypos)
        {
            JPopupMenu menu = new JPopupMenu();
            
            // Add the tab's general items for the selected element.
            addMenuItems(menu, 2,
                model.getTypeName(type), model.getElementLabel(type, elem));
            
            // A non-negative gridIndex means the click was in the relation grid (metricTable) and
            // not in the name table. Each element ID referenced by that grid cell gets a menu
            // item.
            if (gridIndex >= 0)
            {
                // Add options for navigation to related elements.
                Collection<?> related = model.getReferencedXmiIds(type, elem, gridIndex);
                if (related != null && related.size() > 0)
                {
                    for (Object obj : related)
                    {
                        String id = obj.toString();
                        JMenuItem item = new JMenuItem();
                        item.setText("Show element with ID " + id);
                        item.addActionListener(new ShowElementAction(id, type, elem));
                        menu.add(item);
                    }
                }
            }
            
            // The menu is shown only when it has at least one item. It is anchored to the table
            // the click came from, so xpos and ypos are read in that table's coordinates.
            if (menu.getSubElements().length > 0)
            {
                Component comp = gridIndex >= 0
                        ? gridView.metricTable
                        : gridView.nameTable;
                menu.show(comp, xpos, ypos);
            }
        }
    }
       
    /**
     * Jumps to the element with a given ID and remembers the cell where the popup was opened, so
     * that going back in the history returns there.
     */
    class ShowElementAction implements ActionListener
    {
        String id;
        int typeIndex;
        int itemIndex;
        
        ShowElementAction(String id, int currentType, int currentElement)
        {
            this.id = id;
            typeIndex = currentType;
            itemIndex = currentElement;
        }

        @Override
        public void actionPerformed(ActionEvent event)
        {
            // Find the element.
            for (int i = 0; i < model.getTypeCount(); i++)
            {
                for (int k = 0; k < model.getElementCount(i); k++)
                {
                    // Searches every type and element in order, and the first element whose ID
                    // matches is used.
                    if (id.equals(model.getElementXmiId(i, k)))
                    {
                        // The source cell is pushed first and the target second, so one step back
                        // in the history leads from the target to the source.
                        setSelection(typeIndex, itemIndex, true);
                        gridView.selectMetric(i, k);
                        setSelection(i, k, true);
                        return;
                    }
                }
            }
            // No element carries the ID, so only a status message is reported and the selection
            // stays as it was.
            errorSink.reportStatus("Element with ID " + id + " not found.", 0);
        }
    }
}
