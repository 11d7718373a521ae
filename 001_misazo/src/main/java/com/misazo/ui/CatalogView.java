package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import com.misazo.config.AppSettings;
import com.misazo.graphs.MeasurementCatalog;
import com.misazo.graphs.Model2;
import com.misazo.graphs.ResultSet;

/**
 * The metrics, rules, and matrix catalog view, a special case of
 * {@link View}.
 */
class CatalogView extends View {

    JPanel panel;
    JSplitPane splitPane;

    private MeasurementCatalog model;
    /**
     * Set while the combo box is changed in code, so onCategoryChanged ignores those events.
     */
    private boolean updating;
    /**
     * The last row shown per table, -1 until one is shown; used to restore the row when the
     * category changes.
     */
    private int[] rowSelections;

    private JEditorPane detailsPane;
    private JScrollPane detailsScroll; 

    private JComboBox<String> categoryBox;

    private HistoryNavigator<HistoryEntry> history;
    private TableView elementTable;

    CatalogView() {
        initComponents();
    }

    @Override
    String getName() {
        return "Catalog";
    }

    @Override
    public String getTitle() {
        return "MetCat.html";
    }
        
    @Override
    JPanel createMainPanel() {
        return panel;
    }

    @Override
    JPanel createSidePanel() {
        return history.getPanel();
    }

    @Override
    void refreshWithLeft(ResultSet result) {
    }

    @Override
    ElementSearchOption[] getActions() {
        ElementSearchOption[] actions=new ElementSearchOption[3];
        actions[0]=new MetricDefinitionAction();
        actions[1]=new RuleDefinitionAction();
        actions[2]=new MatrixDefinitionAction();
        return actions;
    }

    @Override
    public void refreshWithRight(Model2 classModel) {
        model=classModel.getCatalog();
        // Removing and adding items fires combo events; the flag suppresses them until all tables
        // are listed.
        updating=true;
        if(categoryBox.getItemCount()>0)
            categoryBox.removeAllItems();
        history.clear();
        // Sized to the new catalog's table count; it must be rebuilt before any call to
        // showDefinition.
        rowSelections=new int[model.getTableCount()];
        elementTable.setSource(model);
        for(int i=0; i<model.getTableCount(); i++) {
            categoryBox.addItem(model.getTableName(i));
            rowSelections[i]=-1;
        }
        updating=false;        
        elementTable.selectMetric(0,0);
        // Assumes the catalog has at least one table with one row.
        showDefinition(0,0,true);
    }

    /**
     * Display the definition and details for the metric, rule, or matrix
     * with the given name.
     * 
     * @param name metric, rule, or matrix name
     * @return <tt>true</tt> if the element could be found.
     */
    public boolean selectByName(String name) {
        // A name is looked up first as a table, then as a row; either returning a negative index
        // means not found, and nothing changes.
        int table=model.findTableIndex(name);
        if(table>=0) {
            int row=model.findRowIndex(name);
            if(row>=0) {
                showDefinition(table,row,true);
                elementTable.selectMetric(table,row);
                return true;
            }
        }
        return false;
    }

    private void initComponents() {
        panel=new JPanel(new BorderLayout());
        categoryBox=new JComboBox<String>();
        UiUtils.setScaledWidth(categoryBox,150);
        categoryBox.setToolTipText("Select what to display (metrics, rules, etc.)");
        categoryBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                onCategoryChanged();
            }});
        JLabel categoryLabel=new JLabel("Show: ");
        JPanel menuPanel=new JPanel(new FlowLayout(FlowLayout.LEFT));
        menuPanel.add(categoryLabel,null);
        menuPanel.add(categoryBox,null);
        ComboNavigator.install(categoryBox,menuPanel,"category");        
        menuPanel.add(UiUtils.spacer());

        detailsPane=new JEditorPane();
        detailsPane.setContentType("text/html");
        detailsPane.setEditable(false);
        detailsPane.setCaret(new javax.swing.text.DefaultCaret());
        detailsPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                    // The link's description is taken as the element name, so catalog links
                    // navigate inside the view.
                    String name=e.getDescription();  
                    selectByName(name);
                }
            }});
        detailsScroll=new JScrollPane();
        detailsScroll.getViewport().add(detailsPane,null);

        history=new HistoryNavigator<HistoryEntry>(
                new HistoryNavigator.Listener<HistoryEntry>() {
                    @Override
                    public void onNavigate(HistoryEntry d) {
                        // Navigating replays an entry with remember false, so going back or
                        // forward does not add new history.
                        showDefinition(d.row,d.column,false);
                        elementTable.selectMetric(d.row,d.column);
                    }});

        JPanel listPanel=new JPanel(new BorderLayout());
        listPanel.add(menuPanel,BorderLayout.WEST);
        listPanel.add(history.getPanel(),BorderLayout.EAST);
        JPanel tablePanel=new JPanel(new FlowLayout(FlowLayout.LEFT));
        elementTable=new TableView(null,null,tablePanel);
        elementTable.addListener(new ElementTableListener());
        Box box=Box.createVerticalBox();
        box.add(listPanel);
        box.add(tablePanel);

        splitPane=new JSplitPane();
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setTopComponent(elementTable);
        splitPane.setBottomComponent(detailsScroll);
        UiUtils.setDividerLocation(splitPane,
                AppSettings.getInstance().
                getCatalogHorizontalSplit(),240);
        panel.add(box,BorderLayout.NORTH);
        panel.add(splitPane,BorderLayout.CENTER);
        // The split position is saved whenever the details area is resized, which covers divider
        // drags.
        detailsScroll.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                AppSettings.getInstance().setCatalogHorizontalSplit(
                        splitPane.getDividerLocation());
            }});
    }

    protected void onCategoryChanged() {
        if(updating)
            return;
        int table=categoryBox.getSelectedIndex();
        if(table>=0 && table<model.getTableCount()) {
            // Reuses the last row viewed in this table, falling back to row 0 when none was seen.
            int row=rowSelections[categoryBox.getSelectedIndex()];
            if(row<0)
                row=0;
            elementTable.selectMetric(table,row);
            showDefinition(table,row,true);
        }
    }

    void showDefinition(int table, int row, boolean remember) {
        int index=categoryBox.getSelectedIndex();
        updating=true;
        // Guarded by the updating flag so the selection change does not re-enter
        // onCategoryChanged.
        if(table!=index && categoryBox.getSelectedIndex()!=table)
            categoryBox.setSelectedIndex(table);
        updating=false;
        detailsPane.setText("<html><body style=\"font-size:"+
                UiUtils.fontScale+"px\">"+
                model.getDetailHtml(table,row)+
                model.getFullDescription2(table,row)+
        "</body></html>");
        detailsPane.setCaretPosition(0);
        detailsScroll.getVerticalScrollBar().setValue(0);
        // Indexes by the combo selection, which matches table once the box was switched above.
        rowSelections[categoryBox.getSelectedIndex()]=row;
        if(remember)
            history.add(new HistoryEntry(table,row));
    }

    class MetricDefinitionAction implements ElementSearchOption {
        @Override
        public String getName() {
            return "Metric Definition";
        }

        @Override
        public int getOrder() {
            return 1;
        }

        @Override
        public String getDescription(String id) {
            return "Show definition of metric "+id;
        }

        @Override
        public boolean show(String id1, String id2) {
            return selectByName(model.metricKey(id1, id2));
        }

        @Override
        public boolean canShow(String id, String dataTable) {
            return true;
        }        
    }

    class RuleDefinitionAction implements ElementSearchOption {
        @Override
        public String getName() {
            return "Rule Definition";
        }

        @Override
        public int getOrder() {
            return 3;
        }

        @Override
        public String getDescription(String name) {
            return "Show definition of rule "+name;
        }

        @Override
        public boolean show(String id, String name) {
            return selectByName(model.ruleKey(id, name));
        }

        @Override
        public boolean canShow(String id, String dataTable) {
            return true;
        }
    }

    class MatrixDefinitionAction implements ElementSearchOption {
        @Override
        public String getName() {
            return "Matrix Definition";
        }

        @Override
        public int getOrder() {
            return 4;
        }

        @Override
        public String getDescription(String name) {
            return "Show definition of matrix "+name;
        }

        @Override
        public boolean show(String id, String name) {
            return selectByName(model.matrixKey(name));
        }

        @Override
        public boolean canShow(String id, String dataTable) {
            return true;
        }
    }

    class HistoryEntry {
        int row;
        int column;

        HistoryEntry(int row, int column) {
            this.row=row;
            this.column=column;
        }
        @Override
        public int hashCode() {
            final int prime=31;
            int result=1;
            // Including the outer view keeps entries from different CatalogView instances apart;
            // equals checks the same.
            result=prime*result+getOwner().hashCode();
            result=prime*result+column;
            result=prime*result+row;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if(this==obj) return true;
            if(obj==null) return false;
            if(getClass()!=obj.getClass()) return false;
            HistoryEntry other=(HistoryEntry)obj;
            if(!getOwner().equals(other.getOwner())) return false;
            if(column!=other.column) return false;
            if(row!=other.row) return false;
            return true;
        }

        @Override
        public String toString() {
            // Shows the element name, passing the stored row and column on to getRowName in that
            // order.
            return '"'+model.getRowName(row,column)+'"';
        }

        private CatalogView getOwner() {
            return CatalogView.this;
        }
    }

    class ElementTableListener implements TableView.ClickListener {

        @Override
        public void onSort(int table, int levelIirrelevant, int row) {
            showDefinition(table,row,true);
        }

        @Override
        public void onPopup(int tableIrrelevant, int levelIirrelevant, int rowIrrelevant, 
                int xIrrelevant, int yIrrelevant) {
        }
        
    }
}
