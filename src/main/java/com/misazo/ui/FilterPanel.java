/*
 * Edits the filter settings held by the AppSettings singleton: loadSettings copies them into a
 * list model, two radio buttons and two check boxes, the user edits these, and saveSettings writes
 * them back. A text field feeds Add and Replace, and selecting a list entry copies that entry into
 * the field. Replace and Delete are enabled only while an entry is selected. The two check boxes
 * are coupled so that ignoring rejected elements in metrics also means hiding them in the output.
 */
package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.misazo.config.AppSettings;

/**
 * A panel showing a list of filters and panel options for a filter mechanism.
 */
public class FilterPanel extends JPanel {

	private static final long serialVersionUID = 8630517550793949020L;

	JTextField filterField = new JTextField();
	DefaultListModel<String> filterModel = new DefaultListModel<String>();
	JButton replaceButton = new JButton();
	JButton deleteButton = new JButton();
	JRadioButton rejectNonMatchingButton = new JRadioButton();
	JRadioButton rejectMatchingButton = new JRadioButton();
	JCheckBox hideRejectedBox = new JCheckBox();
	JCheckBox ignoreRejectedBox = new JCheckBox();
	JList<String> filterList;

	/**
	 * Enable or disable buttons based on whether the list selection is 
	 * empty or not.
	 */
	private void updateButtonStates() {
		// getSelectedIndex returns -1 when nothing is selected, which includes an empty list.
		boolean haveSelection = (filterList.getSelectedIndex() >= 0);
		replaceButton.setEnabled(haveSelection);
		deleteButton.setEnabled(haveSelection);
	}

	/**
	 * Construct and initialize the top level view.
	 */
	public FilterPanel() {
		// The list is created before buildUi runs, because buildUi registers a listener on it and
		// reads its selection.
		filterList = new JList<String>(filterModel);
		// An exception while building the UI is only printed, so the panel may be left partly
		// built.
		try {
			buildUi();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void buildUi() {

		// add an input text field with listener 
		filterField.setToolTipText("Enter new filters here.");
		// Pressing Enter in the field adds its text, the same as the Add button.
		filterField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addFilter();
			}
		});
		
		// replace button
		replaceButton.setMnemonic('R');
		replaceButton.setText("Replace");
		replaceButton.setToolTipText("Replace selected filter");
		replaceButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				replaceFilter();
			}
		});

		// add button
		JButton addButton = new JButton();
		addButton.setToolTipText("Add new filter to the list.");
		addButton.setMnemonic('A');
		addButton.setText("Add");
		addButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addFilter();
			}
		});

		// delete button
		deleteButton.setMnemonic('D');
		deleteButton.setText("Delete");
		deleteButton.setToolTipText("Delete selected filter from list");
		deleteButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteFilter();
			}
		});

		// filter list
		filterList.setToolTipText("Current list of filters.");
		// Single selection means Replace and Delete always act on exactly one entry.
		filterList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		filterList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int selected = filterList.getSelectedIndex();
				// The index is -1 when the selection is cleared, for example after the last entry
				// is deleted, and the field then keeps its current text.
				if (selected >= 0) {
					// copy selected filter into filter input field 
					filterField.setText(filterModel.get(selected));
				}
				updateButtonStates();
			}
		});
		
		// reject matching/non-matching elements
		rejectMatchingButton.setMnemonic('M');
		rejectMatchingButton.setText("Reject matching elements");
		rejectMatchingButton.setToolTipText("Reject elements that match at least one of the filters.");
		
		rejectNonMatchingButton.setMnemonic('N');
		rejectNonMatchingButton.setText("Reject non-matching elements");
		rejectNonMatchingButton.setToolTipText("Reject elements that match none of the filters.");
		

		// don't show rejected in output
		hideRejectedBox.setToolTipText("Check to enable the filter mechanism");
		hideRejectedBox.setMnemonic('D');
		hideRejectedBox.setText("Don't show rejected elements in output.");
		hideRejectedBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onHideRejectedChanged();
			}
		});

		// don't see in metrics calculation
		ignoreRejectedBox.setMnemonic('I');
		ignoreRejectedBox.setText("Ignore rejected elements for metrics calculation");
		ignoreRejectedBox.setToolTipText("Relationships with rejected elements will not be considered.");
		ignoreRejectedBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onIgnoreRejectedChanged();
			}
		});
		
		// The group makes the two reject modes mutually exclusive, so the state of one button is
		// enough to know the other.
		ButtonGroup rejectGroup = new ButtonGroup();
		rejectGroup.add(rejectNonMatchingButton);
		rejectGroup.add(rejectMatchingButton);

		JPanel buttonPane = new JPanel();
		buttonPane.add(addButton, null);
		buttonPane.add(replaceButton, null);
		buttonPane.add(deleteButton, null);

		JPanel filterConfigPanel = new JPanel(new GridLayout(4,1));
		filterConfigPanel.setBorder(BorderFactory.createEtchedBorder());

		filterConfigPanel.add(rejectMatchingButton,null);	
		filterConfigPanel.add(rejectNonMatchingButton,null);	
		filterConfigPanel.add(hideRejectedBox,null);
		filterConfigPanel.add(ignoreRejectedBox,null);

		JScrollPane filterListScrollPane = new JScrollPane ();
		filterListScrollPane.getViewport().add(filterList, null);
		
		Box leftSideBox = Box.createVerticalBox();
		leftSideBox.setBorder(BorderFactory.createEtchedBorder());
		leftSideBox.add(filterField, null);
		leftSideBox.add(buttonPane, null);
		leftSideBox.add(filterConfigPanel, null);
		
		setLayout(new BorderLayout());
		add(filterListScrollPane, BorderLayout.CENTER);
		
		JPanel leftSidePane = new JPanel();
		leftSidePane.add(leftSideBox); 
		add(leftSidePane, BorderLayout.WEST);

		// The list starts empty, so Replace and Delete begin disabled.
		updateButtonStates();
	}

	/**
	 * Add current filter text to the list.
	 */
	void addFilter() {
		String filter = filterField.getText();
		// Empty text is ignored, but duplicates are not checked, so the same filter can be listed
		// twice.
		if (filter.length() > 0) {
			filterModel.addElement(filter);
		}
	}

	/**
	 * Replace selected list entry with the current filter text.
	 */
	void replaceFilter() {
		String filter = filterField.getText();
		if (filter.length() > 0) {
			// The Replace button is enabled only while an entry is selected, so when it triggers
			// this, selected is at least 0.
			int selected = filterList.getSelectedIndex();
			filterModel.setElementAt(filter, selected);			
		}
	}

	/**
	 * Delete filter selected in the list.
	 */
	void deleteFilter() {
		// After removal, the entry now at the same position is selected, or the new last one.
		// Deleting index 2 of three entries leaves two, so index 1 is selected. Deleting the only
		// entry leaves nothing selected.
		int selected = filterList.getSelectedIndex();
		filterModel.remove(selected);		
		if (filterModel.size() > 0) {
			if (selected >= filterModel.size()) {
				selected = filterModel.size() - 1;
			}
			// Changing the selection fires the list listener, which copies the newly selected
			// filter into the text field.
			filterList.setSelectedIndex(selected);
		}
		updateButtonStates();
	}

	/**
	 * Load the filter settings from the default input location (the 
	 * AppSettings object).
	 */
	void loadSettings() {
		AppSettings settings = AppSettings.getInstance();
		// The include flag maps to rejecting non-matching elements, and the other button is set to
		// its opposite so that exactly one is selected.
		rejectNonMatchingButton.setSelected(settings.isIncludeFiltered());
		rejectMatchingButton.setSelected(!settings.isIncludeFiltered());
		hideRejectedBox.setSelected(settings.isOutputFiltered());
		ignoreRejectedBox.setSelected(settings.isCalculateFiltered());
		// The old entries are cleared first so that repeated loads do not append duplicates.
		filterModel.removeAllElements();
		String[] filters = settings.getFilters();
		for (int i = 0; i < filters.length; i++) {
			String elem = filters[i];
			filterModel.addElement(elem);
		}
		// Clearing the model drops any selection, so the buttons are checked again.
		updateButtonStates();
	}

	/**
	 * Save filter settings to the default output location (the 
	 * AppSettings object).
	 */
	void saveSettings() {
		AppSettings settings = AppSettings.getInstance();
		// Only the non-matching button is stored, because the button group makes the matching
		// button its opposite.
		settings.setIncludeFiltered(rejectNonMatchingButton.isSelected());
		settings.setOutputFiltered(hideRejectedBox.isSelected());
		settings.setCalculateFiltered(ignoreRejectedBox.isSelected());
		// The model is copied into a new array in list order.
		String[] filters = new String[filterModel.size()];
		for (int i = 0; i < filters.length; i++) {
			filters[i] = filterModel.get(i);
		}
		settings.setFilters(filters);
	}


	/**
	 * setSelected does not fire the hide box's action listener, so onHideRejectedChanged does not
	 * run as a result of this change.
	 */
	void onIgnoreRejectedChanged() {
		if (ignoreRejectedBox.isSelected()) {
			// if rejected elements are to be ignored in the calculation, they are 
			// also hidden in the output
			hideRejectedBox.setSelected(true);
		}
	}

	/**
	 * Ensure that the inactive dependent controls are also deselected.
	 */
	void onHideRejectedChanged() {
		// Unchecking hide also unchecks ignore. Through the check boxes, ignore therefore cannot
		// stay on while hide is off, although loadSettings sets both boxes directly from the
		// settings.
		if (!hideRejectedBox.isSelected()) {
			ignoreRejectedBox.setSelected(false);
		}
	}
	
}
