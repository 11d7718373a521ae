/*
 * Displays a catalog of measurement definitions: a combo box picks a table of a
 * MeasurementCatalog, a TableView grid lists its entries, and an HTML pane below a split divider
 * shows the chosen entry's details. Each way of choosing an entry (combo box, grid click,
 * hyperlink, history, search option) ends, when the entry exists, in showDefinition or showEntry.
 * These sync the combo box, render the HTML, store the row per category and may push a history
 * record. The shared updating flag makes the combo box handlers ignore events that the code fires
 * itself while it refills or reselects the box.
 */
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
import javax.swing.text.DefaultCaret;

import com.misazo.config.AppSettings;
import com.misazo.graphs.MeasurementCatalog;
import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ResultSet;

/**
 * The metrics, rules, and matrix catalog view, a special case of
 * {@link View}.
 */
class CatalogView extends View implements HistoryNavigator.HistoryListener<Object> {

    /**
     * Root of the main view: the category bar and grid navigation on top, the split pane in the
     * center.
     */
    JPanel panel;
    JSplitPane splitPane;

    /**
     * Assigned only in refreshWithResults; the selection methods of this first set dereference it,
     * so results must be loaded before anything can be shown.
     */
    private MeasurementCatalog model;
    /**
     * True while the code itself changes categoryBox. The box fires action events on
     * removeAllItems, addItem and setSelectedIndex, and onCategoryChanged and onTypeChanged return
     * early while the flag is set.
     */
    private boolean updating;
    /**
     * Last shown row per table index, sized to the catalog's table count; -1 means the table was
     * not visited yet, and onCategoryChanged then falls back to row 0.
     */
    private int[] rowSelections;

    private JEditorPane detailsPane;
    private JScrollPane detailsScroll; 

    private JComboBox<String> categoryBox;

    /**
     * Back/forward list of shown entries; a HistoryEntry is added only when showDefinition runs
     * with remember set.
     */
    private HistoryNavigator<HistoryEntry> history;
    private TableView elementTable;

    /**
     * Only builds the components; model and rowSelections stay null until refreshWithResults runs.
     */
    CatalogView() {
        initComponents();
    }

    @Override
    String getName() {
        return "Catalog";
    }

    @Override
    public String getManualPage() {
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
    void prepareSettings(ResultSet settings) {
    }

    @Override
    ElementSearchOption[] getActions() {
        // Offered in the order metric, rule, matrix, each resolving a name to a catalog key and
        // then going through selectByName.
        ElementSearchOption[] actions=new ElementSearchOption[3];
        actions[0]=new MetricDefinitionAction();
        actions[1]=new RuleDefinitionAction();
        actions[2]=new MatrixDefinitionAction();
        return actions;
    }

    @Override
    public void refreshWithResults(CalculationRunner classModel) {
        model=classModel.getMetricCatalog();
        // Set before the box is emptied and refilled, so the action events from removeAllItems and
        // addItem do not reach onCategoryChanged while rowSelections still belongs to the old
        // catalog or is only partly filled.
        updating=true;
        if(categoryBox.getItemCount()>0)
            categoryBox.removeAllItems();
        // Old history records hold table and row indices of the previous catalog, so they are
        // dropped.
        history.clear();
        rowSelections=new int[model.getTableCount()];
        // The grid gets the new catalog before the loop and before the selection that follows it.
        elementTable.setSource(model);
        for(int i=0; i<model.getTableCount(); i++) {
            categoryBox.addItem(model.getTableName(i));
            rowSelections[i]=-1;
        }
        // Handlers are released before the initial selection so that the next user change of the
        // box is handled again.
        updating=false;        
        // Opens on table 0, row 0; because remember is true, this becomes the first history record
        // of the new catalog.
        elementTable.selectMetric(0,0);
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
        // The name is looked up twice, once for its table and once for its row; both must be
        // non-negative, otherwise nothing changes and false is returned.
        int table=model.findTableIndex(name);
        if(table>=0) {
            int row=model.findRowIndex(name);
            if(row>=0) {
                // The details are rendered and recorded in the history first, then the grid
                // highlights the same cell.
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
        // Gives the category box a width of 150, passed through UiUtils so that it follows the
        // display scaling.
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
                    // The link's description, which is its href text, is treated as an element
                    // name, so links inside a definition jump to other catalog entries. Names that
                    // selectByName cannot find leave the display unchanged.
                    String name=e.getDescription();  
                    selectByName(name);
                }
            }});
        detailsScroll=new JScrollPane();
        detailsScroll.getViewport().add(detailsPane,null);

        // Replays a record with remember false, so going back or forward does not push a new
        // record on top of the history it is walking.
        history=new HistoryNavigator<HistoryEntry>(
                new HistoryNavigator.HistoryListener<HistoryEntry>() {
                    @Override
                    public void show(HistoryEntry d) {
                        showDefinition(d.table,d.row,false);
                        elementTable.selectMetric(d.table,d.row);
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
        // The grid fills the top half of the vertical split and the details scroll pane fills the
        // bottom half.
        splitPane.setTopComponent(elementTable);
        splitPane.setBottomComponent(detailsScroll);
        UiUtils.setDividerLocation(splitPane,
                AppSettings.getInstance().
                getCatalogHorizontalSplit(),240);
        panel.add(box,BorderLayout.NORTH);
        panel.add(splitPane,BorderLayout.CENTER);
        // Moving the divider resizes the lower pane, so each resize stores the current divider
        // location in the settings for the next start.
        detailsScroll.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                AppSettings.getInstance().setCatalogHorizontalSplit(
                        splitPane.getDividerLocation());
            }});
    }

    /**
     * Called for every action event of the category box, including those the code causes itself;
     * those are dropped while updating is set.
     */
    protected void onCategoryChanged() {
        if(updating)
            return;
        int table=categoryBox.getSelectedIndex();
        if(table>=0 && table<model.getTableCount()) {
            // Restores the row last shown in that table. Example: row 5 of table 1 is shown, the
            // user switches to table 0 and back, and rowSelections[1] is 5, so row 5 reappears; a
            // never visited table holds -1 and opens on row 0.
            int row=rowSelections[categoryBox.getSelectedIndex()];
            if(row<0)
                row=0;
            elementTable.selectMetric(table,row);
            // A category switch counts as a new step and is pushed to the history.
            showDefinition(table,row,true);
        }
    }

    /**
     * Central display routine. The remember flag is false only when the history replays a record,
     * so that replaying does not add records.
     */
    void showDefinition(int table, int row, boolean remember) {
        int index=categoryBox.getSelectedIndex();
        // The flag guards setSelectedIndex: without it onCategoryChanged would run, call
        // showDefinition again and push a second history record for the same step.
        updating=true;
        // The box is changed only when the requested table differs from the one already selected.
        if(table!=index && categoryBox.getSelectedIndex()!=table)
            categoryBox.setSelectedIndex(table);
        updating=false;
        // Wraps the catalog's detail HTML and full description in one body whose font size in
        // pixels comes from UiUtils.fontScale.
        detailsPane.setText("<html><body style=\"font-size:"+
                UiUtils.fontScale+"px\">"+
                model.getDetailHtml(table,row)+
                model.getFullDescription(table,row)+
        "</body></html>");
        // Caret and scroll bar are both reset to the top; otherwise a new text could open at the
        // scroll position of the previous one.
        detailsPane.setCaretPosition(0);
        detailsScroll.getVerticalScrollBar().setValue(0);
        // Indexed by the box's selection, which after the sync above equals table for any valid
        // table index.
        rowSelections[categoryBox.getSelectedIndex()]=row;
        if(remember)
            history.push(new HistoryEntry(table,row));
    }

    /**
     * Search option of kind 1; show turns type and name into a metric key and reports whether
     * selectByName found it. canShow accepts every request.
     */
    class MetricDefinitionAction implements ElementSearchOption {
        @Override
        public String getName() {
            return "Metric Definition";
        }

        @Override
        public int getKind() {
            return 1;
        }

        @Override
        public String getDescription(String name) {
            return "Show definition of metric "+name;
        }

        @Override
        public boolean show(String type, String name) {
            return selectByName(model.metricKey(type, name));
        }

        @Override
        public boolean canShow(String type, String name) {
            return true;
        }        
    }

    /**
     * Search option of kind 3, resolving names through ruleKey; otherwise it works like the metric
     * option.
     */
    class RuleDefinitionAction implements ElementSearchOption {
        @Override
        public String getName() {
            return "Rule Definition";
        }

        @Override
        public int getKind() {
            return 3;
        }

        @Override
        public String getDescription(String name) {
            return "Show definition of rule "+name;
        }

        @Override
        public boolean show(String type, String name) {
            return selectByName(model.ruleKey(type, name));
        }

        @Override
        public boolean canShow(String type, String name) {
            return true;
        }
    }

    /**
     * Search option of kind 4; only the name is passed to matrixKey, and the type argument is
     * ignored.
     */
    class MatrixDefinitionAction implements ElementSearchOption {
        @Override
        public String getName() {
            return "Matrix Definition";
        }

        @Override
        public int getKind() {
            return 4;
        }

        @Override
        public String getDescription(String name) {
            return "Show definition of matrix "+name;
        }

        @Override
        public boolean show(String type, String name) {
            return selectByName(model.matrixKey(name));
        }

        @Override
        public boolean canShow(String type, String name) {
            return true;
        }
    }

    /**
     * Position pushed to the history: a table index and a row index in the current catalog.
     */
    class HistoryEntry {
        int table;
        int row;

        HistoryEntry(int table, int row) {
            this.table=table;
            this.row=row;
        }
        @Override
        public int hashCode() {
            final int prime=31;
            int result=1;
            // The owning view is part of the hash, as it is in equals. Example with owner hash h,
            // row 5, table 2: ((31+h)*31+5)*31+2.
            result=prime*result+getOwner().hashCode();
            result=prime*result+row;
            result=prime*result+table;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if(this==obj) return true;
            if(obj==null) return false;
            if(getClass()!=obj.getClass()) return false;
            HistoryEntry other=(HistoryEntry)obj;
            // Records are equal only when they belong to the same view and name the same table and
            // row.
            if(!getOwner().equals(other.getOwner())) return false;
            if(row!=other.row) return false;
            if(table!=other.table) return false;
            return true;
        }

        @Override
        public String toString() {
            // Shows the element name, passing the stored table and row on to getRowName in that
            // order.
            return '"'+model.getRowName(table,row)+'"';
        }

        /**
         * The enclosing CatalogView instance, used by equals and hashCode.
         */
        private CatalogView getOwner() {
            return CatalogView.this;
        }
    }

    /**
     * A row click shows that entry and records it in the history; the column is ignored and popups
     * are not handled.
     */
    class ElementTableListener implements TableView.ClickListener {

        @Override
        public void onRowClicked(int table, int columnIrrelevant, int row) {
            showDefinition(table,row,true);
        }

        @Override
        public void onPopup(int tableIrrelevant, int columnIrrelevant, int rowIrrelevant, 
                int xIrrelevant, int yIrrelevant) {
        }
        
    }

	/** Complete content, including control panel and content viewer. */
	JPanel contentPanel;
	/** Main component, split between grid view and html view. */
	JSplitPane split;
	/** Top part of main split pane. */
	private TableView grid;		
	/** html viewer. */
	private JEditorPane htmlPane;
	/**
	 * This field and the ones below form a second set of members, used by buildUi, showResult and
	 * showEntry; they share only categoryBox and updating with the first set.
	 */
	private JScrollPane htmlScroll;
	/**
	 * Created with this view as listener, so navigating the history calls show(Object) with the
	 * pushed Selection.
	 */
	private HistoryNavigator<Object> presenter;
	/**
	 * Assigned only in showResult; showEntry, onTypeChanged and the second set of search options
	 * read it.
	 */
	private MeasurementCatalog catalog;
	/** 
	 * Selected row per category. 
	 * Elements are initialized to -1. A negative entry means
	 * that no row was selected yet, then row 0 will be selected.
	 */
	private int selectedRows[];	

	public String getHelpPage() {
	    return "MetCat.html";
	}

	JPanel getContentPanel() {
		return contentPanel;
	}

	JPanel getControlPanel() {
		return presenter.getPanel();
	}

	/**
	 * Leaves the result set unchanged; the catalog needs no settings.
	 */
	void configure(ResultSet m) {
		// inactive
	}

	/**
	 * Same three kinds as getActions, but they resolve keys through catalog instead of model.
	 */
	ElementSearchOption[] createTypes() {
		return new ElementSearchOption[] {
				new MetricType(), new RuleType(), new MatrixType()
		};
	}

	/**
	 * Show catalog of metrics, rules and matrices.
	 * 
	 * @param result	a result set containing calculation catalog/index
	 * 					information.
	 */
	public void showResult(CalculationRunner result) {
		// Mirrors refreshWithResults over catalog, grid, presenter and selectedRows: clears the
		// box and history with updating set, fills one box item per table with -1 row marks, then
		// opens table 0, row 0.
		catalog = result.getMetricCatalog();
		updating = true;
		if (categoryBox.getItemCount() > 0) {
			categoryBox.removeAllItems();
		}
		presenter.clear();
		
		selectedRows = new int[catalog.getTableCount()];
		grid.setSource(catalog);
		for (int i = 0; i < catalog.getTableCount(); ++i) {
			categoryBox.addItem(catalog.getTableName(i));
			this.selectedRows[i] = -1;
		}
		// select initial tab and entry
		updating = false;
		this.grid.selectMetric(0, 0);
		showEntry(0, 0, true);
		
	}

	/**
	 * Notification handler for entry selection.
	 */
	public void show(Object obj) {
		// Only Selection objects are pushed to presenter, so the cast holds; the entry is shown
		// without propagation so that the replay adds no history record.
		Selection sel = (Selection) obj;
		showEntry(sel.category, sel.entry, false);
		grid.selectMetric(sel.category, sel.entry);
	}

	/**
	 * Create UI components.
	 */
	private void buildUi() {
		contentPanel = new JPanel(new BorderLayout());
		
		// static control elements
		// category box
		categoryBox = new JComboBox<>();
		UiUtils.setPreferredWidth(categoryBox, 150);
		categoryBox.setToolTipText("Select what to display (metrics, rules, etc.)");
		categoryBox.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				onTypeChanged();
			}
		});
		
		JLabel catLabel = new JLabel("Show: ");
		JPanel catPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		catPanel.add(catLabel, null);
		catPanel.add(categoryBox, null);
		ComboNavigator.install(categoryBox, catPanel, "category");				
		catPanel.add(UiUtils.spacer());
		
		// report viewer
		htmlPane = new JEditorPane();
		htmlPane.setContentType("text/html");
		htmlPane.setEditable(false);
		htmlPane.setCaret(new DefaultCaret());
		htmlPane.addHyperlinkListener(new HyperlinkListener() {			
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
					String name = e.getDescription();
					selectByName(name);
				}
			}
		});
		htmlScroll = new JScrollPane();
		htmlScroll.getViewport().add(htmlPane, null);

		// This view itself is the history listener, receiving records through show(Object).
		presenter = new HistoryNavigator<Object>(this);

		JPanel catPanel2 = new JPanel(new BorderLayout());
		catPanel2.add(catPanel, BorderLayout.WEST);
		catPanel2.add(presenter.getPanel(), BorderLayout.EAST);

		
		// gridview		
		JPanel navPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		grid = new TableView(null, null, navPanel);
		grid.addListener(new GridClickListener());
		
		Box vertBox = Box.createVerticalBox();
		vertBox.add(catPanel2);
		vertBox.add(navPanel);

		
		// splittable pane at bottom with metrics view on top & HTML on bottom
		split = new JSplitPane();
		split.setOrientation(JSplitPane.VERTICAL_SPLIT);
		split.setTopComponent(grid);
		split.setBottomComponent(htmlScroll);
		// Restores the divider from the settings directly.
		split.setDividerLocation(AppSettings.getInstance().getCatalogHorizontalSplit());
				
		// add components to root pane
		contentPanel.add(vertBox, BorderLayout.NORTH);
		contentPanel.add(split, BorderLayout.CENTER);
		
		// save divider location
		htmlScroll.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				AppSettings.getInstance().setCatalogHorizontalSplit(split.getDividerLocation());
			}
		});

	}

	/**
	 * Handler for change of element type.
	 */
	protected void onTypeChanged() {
		// Same logic as onCategoryChanged, over selectedRows: a negative mark means not visited
		// yet and opens entry 0, and the switch is propagated to the history.
		if (updating) return;
		int category = categoryBox.getSelectedIndex();
		if (category >= 0  && category < catalog.getTableCount()) {
			int entry = selectedRows[categoryBox.getSelectedIndex()];
			if (entry < 0) entry = 0; 
			grid.selectMetric(category, entry);
			showEntry(category, entry, true);					
		}
	}


	/**
	 * Display the catalog entry with the specified category/entry indices.
	 * @param category			category index.
	 * @param entry				entry index.
	 * @param propagateSelection	if true, the new selection will be
	 * 							propagated to the presenter.
	 */
	void showEntry(int category, int entry, boolean propagateSelection) {
		// Same steps as showDefinition: sync the box under the updating guard, render the HTML,
		// scroll to the top, store the entry for the category, and push a Selection if asked.
		int oldCategory = this.categoryBox.getSelectedIndex();
		updating = true;
		if (category != oldCategory  && categoryBox.getSelectedIndex() != category) {
			categoryBox.setSelectedIndex(category);
		}
		updating = false;
		// display catalog entry details
		StringBuffer html = new StringBuffer(500);
		html.append("<html><body style=\"font-size:"+
				UiUtils.fontScale+"px\">");
		html.append(catalog.getDetailHtml(category, entry));
		html.append(catalog.getFullDescription(category, entry));
		html.append("</body></html>");
		htmlPane.setText(html.toString());
		htmlPane.setCaretPosition(0);
		htmlScroll.getVerticalScrollBar().setValue(0);
		// store current selection
		selectedRows[categoryBox.getSelectedIndex()] = entry;
		if (propagateSelection)
			presenter.push(new Selection(category, entry));
	}

	
	/**
	 * Selection record class, used for sending notifications between components
	 * within this tab.
	 */
	class Selection {
		int category;
		int entry;
		
		Selection(int category, int entry) {
			this.category = category;
			this.entry = entry;
		}
		
		public boolean equals(Object obj) {
			if (obj instanceof Selection) {
				Selection sel2 = (Selection)obj;
				return sel2.category == this.category && sel2.entry == this.entry;
			} else {
				return false;
			}
		}
		
		public String toString() {
			// Quoted element name, looked up in the catalog when the history displays the record.
			return '"' + catalog.getRowName(category, entry) + '"';
		}
		
	}

	/**
	 * Definition type for metrics.
	 *
	 */
	class MetricType implements ElementSearchOption {

		public String getName() {
			return "Metric Definition";
		}

		public int getKind() {
			return 1;
		}

		public String getDescription(String name) {
			return "Show definition of metric "+ name;
		}

		public boolean show(String type, String name) {
			// The type and name are turned into a catalog key first; selection fails quietly
			// if no entry matches.
			return selectByName(catalog.metricKey(type, name));
		}

		public boolean canShow(String type, String name) {
			return true;
		}

	}

	/**
	 * Definition type for rules.
	 *
	 */
	class RuleType implements ElementSearchOption {

		public String getName() {
			return "Rule Definition";
		}

		public int getKind() {
			return 3;
		}

		public String getDescription(String name) {
			return "Show definition of rule "+ name;
		}

		public boolean show(String type, String name) {
			return selectByName(catalog.ruleKey(type, name));
		}

		public boolean canShow(String type, String name) {
			return true;
		}

	}

	/**
	 * Definition type for matrices.
	 *
	 */
	class MatrixType implements ElementSearchOption {

		public String getName() {
			return "Matrix Definition";
		}

		public int getKind() {
			return 4;
		}

		public String getDescription(String name) {
			return "Show definition of matrix "+ name;
		}

		public boolean show(String type, String name) {
			// Matrices are located by the name alone; the type argument is not used.
			return selectByName(catalog.matrixKey(name));
		}

		public boolean canShow(String type, String name) {
			return true;
		}

	}

	/**
	 * Feedback listener for the grid view.
	 *
	 */
	class GridClickListener implements TableView.ClickListener {

		public void onRowClicked(int category, int column, int entry) {
			showEntry(category, entry, true);
		}

		public void onPopup(int category, int column, int entry, int x, int y) {
			// no context menu
		}

	}
}
