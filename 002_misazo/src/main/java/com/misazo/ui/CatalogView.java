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

import com.misazo.model.AnalysisResult;
import com.misazo.model.Calculation;
import com.misazo.model.CatalogIndex;
import com.misazo.config.AppSettings;

/**
 * Tab section for showing the definitions of metrics, rules and matrices.
 *
 */
class CatalogView extends TabBase implements CatalogPresenter.SelectionListener {
	
	private JComboBox categoryBox;
	/** Complete content, including control panel and content viewer. */
	JPanel contentPanel;
	/** Main component, split between grid view and html view. */
	JSplitPane split;
	/** Top part of main split pane. */
	private GridView grid;		
	/** html viewer. */
	private JEditorPane htmlPane;
	private JScrollPane htmlScroll;
	private CatalogPresenter presenter;
	private CatalogIndex catalog;
	/** 
	 * Selected row per category. 
	 * Elements are initialized to -1. A negative entry means
	 * that no row was selected yet, then row 0 will be selected.
	 */
	private int selectedRows[];	
	
	/** If true, user selections in combo box are ignored. */
	private boolean updating;
	
	/**
	 * Create empty viewer. 
	 */
	CatalogView() {
		buildUi();
	}
	
	@Override
	String getTitle() {
		return "Catalog";
	}
	
	@Override
	public String getHelpPage() {
	    return "MetCat.html";
	}

	@Override
	JPanel getContentPanel() {
		return contentPanel;
	}
	
	@Override
	JPanel getControlPanel() {
		return presenter.getPanel();
	}
	
	@Override
	void configure(Calculation m) {
		// inactive
	}
	
	@Override
	DefinitionMode[] createTypes() {
		return new DefinitionMode[] {
				new MetricType(), new RuleType(), new MatrixType()
		};
	}

	/**
	 * Show catalog of metrics, rules and matrices.
	 * 
	 * @param result	a result set containing calculation catalog/index
	 * 					information.
	 */
	@Override
	public void showResult(AnalysisResult result) {
		catalog = result.getCatalog();
		// Blocks onTypeChanged while the box is emptied and refilled, since each change fires an
		// action event.
		updating = true;
		if (categoryBox.getItemCount() > 0) {
			categoryBox.removeAllItems();
		}
		presenter.clear();
		
		// One remembered row per category; -1 marks "never visited" so the first visit opens entry
		// 0.
		selectedRows = new int[catalog.getCategoryCount()];
		grid.showCatalog(catalog);
		for (int i = 0; i < catalog.getCategoryCount(); ++i) {
			categoryBox.addItem(catalog.getCategoryName(i));
			this.selectedRows[i] = -1;
		}
		// select initial tab and entry
		updating = false;
		this.grid.select(0, 0);
		showEntry(0, 0, true);
		
	}
	
	/**
	 * Select an entry based on the name of the targeted definition.
	 * @param name		name of the entry.
	 * @return			<code>true</code> if a selection took place.
	 */
	public boolean selectByName(String name) {
		// Both the category and the entry must be found; a name matching neither leaves the
		// current view untouched and returns false.
		int category = catalog.findCategory(name);
		// check category
		if (category >= 0) {
			int entry = catalog.findEntry(name);
			if (entry >= 0) {
				showEntry(category, entry, true);
				grid.select(category, entry);
				return true;
			}
		}
		return false;
	}

	/**
	 * Notification handler for entry selection.
	 */
	@Override
	public void selectEntry(Object obj) {
		Selection sel = (Selection) obj;
		// Not propagated, because this call comes from the presenter itself and echoing it back
		// would add a duplicate history entry.
		showEntry(sel.row, sel.column, false);
		grid.select(sel.row, sel.column);
	}

	/**
	 * Create UI components.
	 */
	private void buildUi() {
		contentPanel = new JPanel(new BorderLayout());
		
		// static control elements
		// category box
		categoryBox = new JComboBox<>();
		SwingHelper.setWidth(categoryBox, 150);
		categoryBox.setToolTipText("Select what to display (metrics, rules, etc.)");
		categoryBox.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent e) {
				onTypeChanged();
			}
		});
		
		JLabel catLabel = new JLabel("Show: ");
		JPanel catPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		catPanel.add(catLabel, null);
		catPanel.add(categoryBox, null);
		new ComboNavigator(categoryBox, catPanel, "category");				
		catPanel.add(SwingHelper.createSpacer());
		
		// report viewer
		htmlPane = new JEditorPane();
		htmlPane.setContentType("text/html");
		htmlPane.setEditable(false);
		htmlPane.setCaret(new DefaultCaret());
		htmlPane.addHyperlinkListener(new HyperlinkListener() {			
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
					String name = e.getDescription();
					// Link targets in the definition HTML are entry names, resolved through the
					// catalog like a lookup by name.
					selectByName(name);
				}
			}
		});
		htmlScroll = new JScrollPane();
		htmlScroll.getViewport().add(htmlPane, null);

		presenter = new CatalogPresenter(this);

		JPanel catPanel2 = new JPanel(new BorderLayout());
		catPanel2.add(catPanel, BorderLayout.WEST);
		catPanel2.add(presenter.getPanel(), BorderLayout.EAST);

		
		// gridview		
		JPanel navPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		grid = new GridView(null, null, navPanel);
		grid.setCellListener(new TreeFeedback());
		
		Box vertBox = Box.createVerticalBox();
		vertBox.add(catPanel2);
		vertBox.add(navPanel);

		
		// splittable pane at bottom with metrics view on top & HTML on bottom
		split = new JSplitPane();
		split.setOrientation(JSplitPane.VERTICAL_SPLIT);
		split.setTopComponent(grid);
		split.setBottomComponent(htmlScroll);
		split.setDividerLocation(AppSettings.getInstance().getCatalogHorizontalSplit());
				
		// add components to root pane
		contentPanel.add(vertBox, BorderLayout.NORTH);
		contentPanel.add(split, BorderLayout.CENTER);
		
		// save divider location
		htmlScroll.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Stores the divider position whenever the bottom pane is resized, so the next
				// session restores the same split.
				AppSettings.getInstance().setCatalogHorizontalSplit(split.getDividerLocation());
			}
		});

	}

	/**
	 * Handler for change of element type.
	 */
	protected void onTypeChanged() {
		if (updating) return;
		int category = categoryBox.getSelectedIndex();
		// The index is -1 while the box is empty and may briefly exceed the catalog during a
		// reload, hence the range check.
		if (category >= 0  && category < catalog.getCategoryCount()) {
			int entry = selectedRows[categoryBox.getSelectedIndex()];
			if (entry < 0) entry = 0; 
			grid.select(category, entry);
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
		int oldCategory = this.categoryBox.getSelectedIndex();
		// Setting the box index programmatically fires onTypeChanged, which would re-enter
		// showEntry; the flag suppresses that.
		updating = true;
		if (category != oldCategory  && categoryBox.getSelectedIndex() != category) {
			categoryBox.setSelectedIndex(category);
		}
		updating = false;
		// display catalog entry details
		StringBuffer html = new StringBuffer(500);
		html.append("<html><body style=\"font-size:"+
				SwingHelper.fontSize+"px\">");
		html.append(catalog.getHeaderHtml(category, entry));
		html.append(catalog.getBodyHtml(category, entry));
		html.append("</body></html>");
		htmlPane.setText(html.toString());
		// Resets caret and scroll bar so each new entry is shown from its top rather than where
		// the previous one was scrolled.
		htmlPane.setCaretPosition(0);
		htmlScroll.getVerticalScrollBar().setValue(0);
		// store current selection
		selectedRows[categoryBox.getSelectedIndex()] = entry;
		if (propagateSelection)
			presenter.addSelection(new Selection(category, entry));
	}

	
	/**
	 * Selection record class, used for sending notifications between components
	 * within this tab.
	 */
	class Selection {
		int row;
		int column;
		
		Selection(int row, int column) {
			this.row = row;
			this.column = column;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Selection) {
				Selection sel2 = (Selection)obj;
				return sel2.row == this.row && sel2.column == this.column;
			} else {
				return false;
			}
		}
		
		@Override
		public String toString() {
			// Quoted entry name, presumably used as the label in the presenter's selection list.
			return '"' + catalog.getEntryName(row, column) + '"';
		}
		
	}
	
	/**
	 * Definition type for metrics.
	 *
	 */
	class MetricType implements DefinitionMode {

		@Override
		public String getLabel() {
			return "Metric Definition";
		}

		@Override
		public int getTypeId() {
			return 1;
		}

		@Override
		public String getDescription(String name) {
			return "Show definition of metric "+ name;
		}

		@Override
		public boolean activate(String name, String toolTip) {
			// The name and tool tip are turned into a catalog key first; selection fails quietly
			// if no entry matches.
			return selectByName(catalog.getMetricKey(name, toolTip));
		}

		@Override
		public boolean isEnabledFor(String name, String toolTip) {
			return true;
		}

	}


	/**
	 * Definition type for rules.
	 *
	 */
	class RuleType implements DefinitionMode {

		@Override
		public String getLabel() {
			return "Rule Definition";
		}

		@Override
		public int getTypeId() {
			return 3;
		}

		@Override
		public String getDescription(String name) {
			return "Show definition of rule "+ name;
		}

		@Override
		public boolean activate(String name, String toolTip) {
			return selectByName(catalog.getRuleKey(name, toolTip));
		}

		@Override
		public boolean isEnabledFor(String name, String toolTip) {
			return true;
		}

	}

	/**
	 * Definition type for matrices.
	 *
	 */
	class MatrixType implements DefinitionMode {

		@Override
		public String getLabel() {
			return "Matrix Definition";
		}

		@Override
		public int getTypeId() {
			return 4;
		}

		@Override
		public String getDescription(String name) {
			return "Show definition of matrix "+ name;
		}

		@Override
		public boolean activate(String name, String toolTip) {
			// Matrices are located by the tool tip alone; the name argument is not used.
			return selectByName(catalog.getMatrixKey(toolTip));
		}

		@Override
		public boolean isEnabledFor(String name, String toolTip) {
			return true;
		}

	}


	/**
	 * Feedback listener for the grid view.
	 *
	 */
	class TreeFeedback implements GridView.CellListener {

		@Override
		public void onSelect(int category, int column, int entry) {
			// Grid clicks are propagated to the presenter so they become part of the selection
			// history.
			showEntry(category, entry, true);
		}

		@Override
		public void onContextMenu(int category, int column, int entry, int x, int y) {
			// no context menu
		}

	}

}
