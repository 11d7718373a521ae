package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.misazo.config.AppSettings;

/**
 * UI for setting a list of percentile values. 
 */
public class PercentilePanel extends JPanel {

	private static final long serialVersionUID = 3245569508592527924L;
	
	/**
	 * A list of float values in ascending order.
	 */
	DefaultListModel<Float> percentileModel = new DefaultListModel<Float>();
	/**
	 * Selection mode is left at the default, so several rows can be selected and deleted at once.
	 */
	JList<Float> percentileList = new JList<Float>(percentileModel);
	JTextField percentileField = new JTextField();
	JButton deleteButton = new JButton("Delete");

	
	/**
	 * Construct and initialize a percentile panel, populating the list with
	 * the percentiles from the application settings.
	 */
	public PercentilePanel() {
		try {
			buildUi();
			// Runs after buildUi so the delete button state is updated on the finished controls.
			loadPercentiles();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void buildUi() {
        setBorder(BorderFactory.createEtchedBorder(
        		new java.awt.Color(255, 255, 228), new java.awt.Color(155, 155, 112)));

		// add button to add entry from text field
		JButton addButton = new JButton("Add");
		addButton.setToolTipText("Add entered percentile to list");
		addButton.setMnemonic('A');
		addButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addPercentile();
			}
		});

		// delete button to remove selected entries from list
		deleteButton.setEnabled(false);
		deleteButton.setToolTipText("Delete selected percentile(s) from list");
		deleteButton.setMnemonic('D');
		deleteButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteSelected();
			}
		});

		// percentile list with listener to enable/disable delete button
		percentileList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (percentileList.getSelectedIndex() >= 0) {
					deleteButton.setEnabled(true);
				}
				else {
					deleteButton.setEnabled(false);
				}
			}
		});

		// input text field with listener for enter key
		percentileField.setToolTipText("Enter new percentile");
		percentileField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addPercentile();
			}
		});

		UiUtils.setScaledWidth(percentileField, 50);

		// list contained in scrollpane
		JScrollPane listScrollPane= new JScrollPane();
		listScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		listScrollPane.getViewport().add(percentileList, null);
		
		// title labels
		JLabel titleLabel= new JLabel("List of Percentiles:");
		titleLabel.setDisplayedMnemonic('L');
		titleLabel.setLabelFor(percentileList);

		JLabel inputLabel = new JLabel("Add new value:");
		inputLabel.setDisplayedMnemonic('V');
		inputLabel.setLabelFor(percentileField);
		
		// bottom: text field with labels and buttons
		JPanel bottomPanel= new JPanel();
		bottomPanel.add(inputLabel);
		bottomPanel.add(percentileField);
		bottomPanel.add(addButton);
		bottomPanel.add(UiUtils.spacer());
		bottomPanel.add(deleteButton);
		
		setLayout(new BorderLayout());
		add(titleLabel, BorderLayout.NORTH);
		add(listScrollPane, BorderLayout.CENTER);
		add(bottomPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Add the entry in the input field in sorted position, unless it's already 
	 * in the list or not a valid float value. If the new value is valid, the 
	 * input field will be blanked out afterwards. 
	 */
	void addPercentile() {
		// check for valid float value
		float value = 0;
		try {
			// The text is parsed with Float.parseFloat, so inputs like " 50 ", "1e1" or "NaN" are
			// accepted here.
			value = Float.parseFloat(percentileField.getText());
		} catch (NumberFormatException e) {
			showError("Entered value is not a valid floating point number");
			return;
		}
		
		// perform a range check, which NaN fails too
		if (!(value >= 0 && value <= 100)) {
			showError("Percentiles most generally are between 0 and 100 :-)");
			return;
		}
		
		// check for duplicate or insertion position
		int i;
		// A linear scan keeps the list in ascending order. For example, adding 30 to [10, 50, 90]
		// stops at i=1 and gives [10, 30, 50, 90].
		for (i = 0; i < percentileModel.size(); i++) {
			float valueI = percentileModel.get(i).floatValue(); 
			if (value == valueI) {
				// duplicate ... do not insert, but also do 
				// not show an error message
				return;
			}
			if (value < valueI) {
				// found position of insertion, stop the loop and insert here
				break;
			}
		}
		
		// add/insert new entry to the list model
		if (i == percentileModel.size()) {
			percentileModel.addElement(value);
		}
		else {
			percentileModel.add(i, value);
		}
		
		// blank out text field after successful entry
		percentileField.setText("");
	}
	
	/**
	 * Remove the selected entries from the list. If no entry is currently 
	 * selected, nothing is deleted.
	 */
	void deleteSelected() {
		// getSelectedIndices returns the indices in ascending order, so going backwards leaves the
		// lower indices still valid while removing.
		int[] selected = percentileList.getSelectedIndices();
		if (selected.length > 0) {
			// have to delete in reverse order to prevent index mismatch
			for (int i = selected.length-1; i >= 0; i--) {
				percentileModel.remove(selected[i]);
			}
		}
		deleteButton.setEnabled(percentileList.getSelectedIndex() >= 0);
	}
	
	private void showError(String message) {
		JOptionPane.showMessageDialog(this, message, "Error", 
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Clear the list and show the percentiles from the application settings.
	 */
	void loadPercentiles() {
		// The list is taken as stored; its order is not checked or re-sorted here.
		float[] percentiles = AppSettings.getInstance().getPercentiles();
		percentileModel.removeAllElements();
		for (int i = 0; i < percentiles.length; i++) {
			percentileModel.addElement(percentiles[i]);
		}
		// it's unlikely that anything is selected yet, but...
		deleteButton.setEnabled(percentileList.getSelectedIndex() >= 0);
	}
	
	/**
	 * Store the listed percentiles in the application settings.
	 */
	void savePercentiles() {
		// The model is kept sorted and without duplicates, so the saved array is in ascending
		// order.
		float[] percentiles = new float[percentileModel.size()];
		for (int i = 0; i < percentiles.length; i++) {
			percentiles[i] = percentileModel.get(i).floatValue();
		}
		AppSettings.getInstance().setPercentiles(percentiles);
	}
	
}
