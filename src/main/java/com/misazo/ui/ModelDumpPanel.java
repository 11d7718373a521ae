package com.misazo.ui;

import java.awt.BorderLayout;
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
 * Panel that displays a tabular dump of model elements.
 */
class ModelDumpPanel extends View {

	/** UI element: main panel */
	JPanel mainPanel;

	/** Button to save all model element tables. */
	private JButton saveButton;

	/** UI element: metrics result table. */
	private TableView table;

	/** Navigator for element history */
	private HistoryNavigator<Selection> navigator;

	/** Reference to model data. */
	private ModelElementTable model;

	/** Selected element in the table for each element type. */
	private int [] selectedIndices;

	/** Combobox with list of element types. */
	private JComboBox<String> typeCombo;

	/**
	 * TRUE while the list of element types is built.
	 * Used to ignore notifications from type combo box while updating.
	 */
	private boolean updating;


	/** 
	 * Create panel.
	 */
	ModelDumpPanel() {
		// The UI is built once here; the model stays null until refreshWithResults runs.
		buildUi();
	}

	@Override
	String getName() {
		return "Model";
	}

	@Override
	public String getManualPage() {
		return "ModelDump.html";
	}

	@Override
	JPanel createMainPanel() {
		return mainPanel;
	}

	@Override
	JPanel createSidePanel() {
		// The save button is added to the navigator panel in buildUi, so this panel holds both the
		// history controls and the export button.
		return navigator.getPanel();
	}

	@Override
	void prepareSettings(ResultSet settings) {

		// nothing to do -> quality model changes don't effect model dump
	}

	@Override
	public void refreshWithResults(CalculationRunner model) {
		// Each new model replaces all per-type state: combobox items, history and remembered
		// selections.
		this.model = model.getModelView();

		// start updating combobox with element types
		updating = true;

		// remove old element categories
		if (typeCombo.getItemCount() > 0) {
			// Removing items fires action events; the updating flag makes onTypeSelected ignore
			// them.
			typeCombo.removeAllItems();
		}

		// Reset navigation history
		navigator.clear();

		// one remembered element selection per element type
		selectedIndices = new int[this.model.getTypeCount()];

		// create tables
		table.setSource(this.model);

		// add the element types of the model to the combobox
		for (int i = 0; i < this.model.getTypeCount(); i++) {
			typeCombo.addItem(this.model.getTypeLabel(i));
			// -1 means no element has been remembered for this type yet; onTypeSelected treats it
			// as the first element.
			selectedIndices[i] = -1;
		}

		// Done updating combobox
		updating = false;

		// Enable export button
		saveButton.setEnabled(true);

		// select the first element in the table as default
		table.selectMetric(0,0);
		// This runs after the history is cleared and selectedIndices is reallocated, so the
		// history starts with exactly one entry for type 0, element 0.
		selectElement(0, 0, true);
	}

	/**
	 * Set up the user interface.
	 */
	private void buildUi() {

		// create main panel that will contain our ui elements
		mainPanel = new JPanel(new BorderLayout());

		// Create combobox on top to pick the visible element category
		typeCombo = new JComboBox<>();
		UiUtils.setScaledWidth(typeCombo, 150);
		typeCombo.setToolTipText("Select types of elements to display");
		typeCombo.addActionListener(new ActionListener () {
			public void actionPerformed( java.awt.event.ActionEvent e ) {
				onTypeSelected();
			}
		});

		JLabel label = new JLabel("Select element type ");

		// panel to hold combo box
		JPanel north = new JPanel(new FlowLayout(FlowLayout.LEFT));
		north.add(label, null);
		north.add(typeCombo, null);
		ComboNavigator.install(typeCombo, north, "category");
		north.add(UiUtils.spacer());

		// navigation panel for history of tables
		navigator = new HistoryNavigator<>(
				new HistoryNavigator.HistoryListener<Selection>() {
					@Override
					public void show(Selection item) {
						// pushHistory is false so that replaying a history entry does not push a new
						// entry onto the history.
						selectElement(item.typeIndex, item.elementIndex, false);
						table.selectMetric(item.typeIndex, item.elementIndex);
					}
				});

		// combine naviation and element selection
		JPanel samePanel = new JPanel(new BorderLayout());
		samePanel.add(north, BorderLayout.WEST);
		samePanel.add(navigator.getPanel(), BorderLayout.EAST);

		// add button to export all model data
		saveButton = new JButton(ImageUtil.getIcon("save.gif"));
		saveButton.setMargin(ImageUtil.BUTTON_INSETS);
		// The button stays disabled until refreshWithResults supplies a model to export.
		saveButton.setEnabled(false);
		saveButton.addActionListener(new ActionListener () {
			public void actionPerformed( java.awt.event.ActionEvent e ) {
				exportView("Model", model, true);
			}
		});
		saveButton.setToolTipText("Save model data tables");
		navigator.getPanel().add(saveButton);

		// panel placed above the table, handed to the table view
		JPanel northTable = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		// create results lesft and right table with scrollbars
		this.table = new TableView(null, null, northTable);

		// add context menu to show model elements
		table.addListener(new PopupListener());

		// stack the header panels vertically above the table
		Box top = Box.createVerticalBox();
		top.add(samePanel);
		top.add(northTable);

		// add components to the main panel
		mainPanel.add(top, BorderLayout.NORTH);
		mainPanel.add(table, BorderLayout.CENTER);
	}

	/** Respond to a selection of an element type in the combobox. */
	protected void onTypeSelected() {
		// Events fired while the combobox is repopulated, or set by selectElement, must not select
		// elements or push history entries.
		if (updating) {
			return;
		}

		// find new selected category
		int index = typeCombo.getSelectedIndex();
		// The index is -1 when the combobox is empty.
		if (index < 0 || index >= model.getTypeCount()) {
			return;
		}

		// retrieve index of selected element in new table
		int selected = selectedIndices[typeCombo.getSelectedIndex()];
		// Types never visited still hold -1 and fall back to the first element.
		if (selected < 0) {
			selected = 0;
		}

		// show new category and selected element
		table.selectMetric(index, selected);
		selectElement(index, selected, true);
	}


	/** Mark an element as the selected in a tab. */
	void selectElement(int type, int element, boolean pushHistory) {

		// update selected category in combobox, if there was a real change
		int curtype = typeCombo.getSelectedIndex();

		// change type in combo box
		updating = true;
		// The combobox is only changed on a real type change, and updating stays true around the
		// change so the resulting event is ignored.
		if (type != curtype && typeCombo.getSelectedIndex() != type) {
			typeCombo.setSelectedIndex(type);
		}
		updating = false;

		// update selection for current tab
		selectedIndices[typeCombo.getSelectedIndex()] = element;

		// create new key in history?
		if (pushHistory) {
			// Every keyed selection becomes a history entry, including repeated selections of the
			// same element.
			navigator.push(new Selection(type,element));
		}
	}

	/** Action handler to open an element view on a specific element. */
	class FindElementListener implements ActionListener {

		String elementId;
		int typeIndex;
		int elementIndex;

		/**
		 * typeIndex and elementIndex name the cell whose context menu created this listener, not
		 * the element searched for.
		 */
		FindElementListener(String elementId, int typeIndex, int elementIndex) {
			this.elementId = elementId;
			this.typeIndex = typeIndex;
			this.elementIndex = elementIndex;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// This is a linear search over every element of every type, and the first element with
			// a matching XMI ID wins.
			for (int x = 0; x < model.getTypeCount(); x++) {
				for (int y = 0; y < model.getElementCount(x); y++ ) {
					if (elementId.equals(model.getElementXmiId(x, y))) {
						// The originating cell is pushed first, so going back in the history
						// returns from the found element to the cell that referenced it.
						selectElement(typeIndex, elementIndex, true);

						table.selectMetric(x, y);
						selectElement(x, y, true);
						return;
					}
				}
			}
			// When no element matches, only a message is printed; the selection and history stay
			// unchanged.
			errorSink.printMessage("Element with ID " + elementId
					+ " not found.", 0);
		}
	}


	/** Listener for mouse click in list of elements. */
	class PopupListener implements TableView.ClickListener {

		/**
		 * Respond to click on column header.
		 */
		@Override
		public void onRowClicked(int type, int column, int element) {
			// After a column header click, the selection is re-recorded so the remembered element
			// and the history follow the table.
			selectElement(type, element, true);
		}

		/**
		 * Respond to click on a result cell.
		 */
		@Override
		public void onPopup(int type, int column, int element, int x, int y) {
			// create context menu
			JPopupMenu menu = new JPopupMenu();

			// add actions to show element
			addMenuItems(menu, 2, model.getTypeName(type),
					model.getElementLabel(type, element));

			// In this table rows are elements and columns are attributes, as in
			// getReferencedXmiIds(type, element, column); only a real column has reference values.
			if (column >= 0) {
				// add actions to show referenced elements
				Collection<String> set = model.getReferencedXmiIds(type, element, column);
				// A null or empty value set adds no reference items, so the menu may hold only the
				// items from addMenuItems.
				if (set != null && set.size() > 0) {
					for (String id : set) {
						// add a menu item to show element
						JMenuItem item = new JMenuItem();
						item.setText("Show element with ID " + id);
						// element is passed as the origin element index, which matches the
						// row-as-element layout.
						item.addActionListener(new FindElementListener(id, type, element));
						menu.add(item);
					}
				}
			}

			// display the context menu
			if (menu.getSubElements().length > 0) {
				// A negative column means the click came from the right table, so the menu is
				// anchored there; otherwise it is anchored to the left table.
				menu.show(column >= 0 ? table.metricTable : table.nameTable, x, y);
			}
		}
	}

	/**
	 * A history entry made of a type index and an element index. Equality is by value plus the
	 * owning panel, so entries from different panels never compare equal.
	 */
	class Selection {

		int typeIndex;  // index of selected table/element category
		int elementIndex;  // index of selected element in the table

		Selection(int typeIndex, int elementIndex) {
			this.typeIndex = typeIndex;
			this.elementIndex = elementIndex;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + elementIndex;
			result = prime * result + typeIndex;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Selection other = (Selection) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (elementIndex != other.elementIndex) {
				return false;
			}
			if (typeIndex != other.typeIndex) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			// The ID is looked up in the current model when this is called, so the indices must
			// still be valid for that model.
			return "element with ID " + model.getElementXmiId(typeIndex, elementIndex);
		}

		private ModelDumpPanel getOuterType() {
			return ModelDumpPanel.this;
		}
	}
}
