package com.misazo.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.misazo.config.AppSettings;
import com.misazo.graphs.ErrorSink;
import com.misazo.graphs.MappingFiles;

/**
 * Defines a custom JDialog for viewing and changing the element mappings.
 * The mappings can be loaded from and saved to files.
 *
 */
public class ElementMappingDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	JButton addButton;
	JButton deleteButton;
	JButton clearButton;
	JTextField firstDesignField = new JTextField();
	JTextField secondDesignField = new JTextField();
	JList<String> mappingList;
	DefaultListModel<String> listModel;
	/**
	 * Parallel to secondNames and to the rows of listModel: index i in all three describes the
	 * same mapping, so every insert or removal must touch all three at the same position.
	 */
	ArrayList<String> firstNames = new ArrayList<>();
	ArrayList<String> secondNames = new ArrayList<>();
	JFileChooser fileChooser;
	private AppSettings options = AppSettings.getInstance();
	private ErrorSink statusLog;

	/**
	 * Initialize for first use.
	 * @param owner the initial "owner" frame of the dialog
	 * @param log the status log to write error messages to
	 */
	public ElementMappingDialog(Frame owner, ErrorSink log) {
		super(owner);
		this.statusLog = log;
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			buildUI();
			pack();
			updateButtons();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set up UI of the dialog.
	 */
	private void buildUI() {
		setModal(true);
		setTitle("Element Mappings");
		/* Bottom Button: OK */
		JButton okButton = new JButton("OK");
		okButton.setToolTipText("Commit changes and close dialog.");
		okButton.setMnemonic('O');
		okButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				applyChanges();
			}
		});
		/* Bottom Button: Help */
		JButton helpButton = new JButton("Help");
		helpButton.setMnemonic('H');
		helpButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				showHelp();
			}
		});
		InputMap iMap = helpButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "HELP");
		helpButton.getActionMap().put("HELP", new AbstractAction() {

			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				showHelp();
			}
		});
		/* Bottom Buttom: Cancel */
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setToolTipText("Discard changes and close dialog.");
		cancelButton.setMnemonic('C');
		cancelButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		/* Bottom Left Button: Load */
		JButton loadButton = new JButton();
		loadButton.setToolTipText("Load mappings from a file.");
		loadButton.setIcon(ImageUtil.getIcon("open.gif"));
		loadButton.setMargin(ImageUtil.BUTTON_INSETS);
		loadButton.setMnemonic('L');
		loadButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				browseLoad();
			}
		});
		/* Bottom Left Button: Save */
		JButton saveButton = new JButton();
		saveButton.setMinimumSize(new Dimension(15, 9));
		saveButton.setToolTipText("Save mappings to a file.");
		saveButton.setIcon(ImageUtil.getIcon("save.gif"));
		saveButton.setMargin(ImageUtil.BUTTON_INSETS);
		saveButton.setMnemonic('S');
		saveButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				browseSave();
			}
		});
		/* Label for the User Entry Fields: "2nd Design" */
		JLabel fileNameLabel = new JLabel("2nd Design:");
		fileNameLabel.setDisplayedMnemonic('2');
		fileNameLabel.setLabelFor(secondDesignField);
		/* Label for the User Entry Fields: "1st Design" */
		JLabel designNameLabel = new JLabel("1st Design:");
		designNameLabel.setDisplayedMnemonic('1');
		designNameLabel.setLabelFor(firstDesignField);
		/* Middle: "Add" Button */
		addButton = new JButton("Add");
		addButton.setToolTipText("Add new mapping to the list.");
		addButton.setMnemonic('A');
		addButton.setText("Add");
		addButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				addFromFields();
			}
		});
		/* Middle: "Delete" Button */
		deleteButton = new JButton("Delete");
		deleteButton.setToolTipText("Delete selected mapping from list.");
		deleteButton.setMnemonic('D');
		deleteButton.setText("Delete");
		deleteButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				removeSelected();
			}
		});
		// scroll pane for the mapping list, with a titled border
		Border listBorder = new TitledBorder(
				BorderFactory.createEtchedBorder(Color.white, new Color(178, 178, 178)), "Mappings");
		JScrollPane listPane = new JScrollPane();
		listPane.setBorder(listBorder);
		listPane.setPreferredSize(new Dimension(360, 140));
		// list widget for display and selection, and for the mappings
		listModel = new DefaultListModel<>();
		mappingList = new JList<>(listModel);
		mappingList.setModel(listModel);
		mappingList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mappingList.addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				// Selecting a row copies its pair into the text fields so it can be edited and
				// re-added; clearing the selection (index -1) leaves the fields as they are.
				int index = mappingList.getSelectedIndex();
				if (index >= 0) {
					firstDesignField.setText(firstNames.get(index));
					secondDesignField.setText(secondNames.get(index));
				}
				updateButtons();
			}
		});
		/* Text field for the element name in the second design */
		UiUtils.setScaledWidth(secondDesignField, 220);
		secondDesignField.addKeyListener(new KeyHandler());
		secondDesignField.setToolTipText("Enter corresponding qualified element name in second design.");
		secondDesignField.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Enter in the second field adds only when both fields are non-empty, matching the
				// Add button, and then selects the first field's text so the next name overwrites
				// it.
				if (addButton.isEnabled()) {
					addFromFields();
					selectAll(firstDesignField);
				}
			}
		});
		/* Text field for the element name in the first design */
		UiUtils.setScaledWidth(firstDesignField, 220);
		firstDesignField.addKeyListener(new KeyHandler());
		firstDesignField.setToolTipText("Enter qualified element name to map for first design.");
		firstDesignField.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Enter in the first field moves on to the second field instead of adding, so a
				// pair is typed as first name, Enter, second name, Enter.
				secondDesignField.requestFocus();
				selectAll(secondDesignField);
			}
		});
		/* Middle: "Clear all" Button */
		clearButton = new JButton("Clear all");
		clearButton.setToolTipText("Delete all mappings from the list.");
		clearButton.setMnemonic('R');
		clearButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				clearAll();
			}
		});
		// layout and place the user input controls
		GridLayout inputLayout = new GridLayout();
		inputLayout.setColumns(2);
		inputLayout.setHgap(0);
		inputLayout.setRows(2);
		JPanel inputPanel = new JPanel(inputLayout);
		inputPanel.add(designNameLabel, null); //  "1st Design"
		inputPanel.add(fileNameLabel, null);   //  "2nd Design"
		inputPanel.add(firstDesignField, null);
		inputPanel.add(secondDesignField, null);
		// put the list into the scroll pane
		listPane.getViewport().add(mappingList, null);
		// layout for add, delete and clear all button
		JPanel buttonPanel2 = new JPanel();
		buttonPanel2.add(addButton, null);
		buttonPanel2.add(deleteButton, null);
		buttonPanel2.add(clearButton, null);
		// buttons for the OK, Help, Cancel aciton
		JPanel buttonPanel3 = new JPanel();
		buttonPanel3.add(okButton, null);
		buttonPanel3.add(helpButton, null);
		buttonPanel3.add(cancelButton, null);
		// buttons for load and save
		JPanel buttonPanel4 = new JPanel();
		buttonPanel4.add(loadButton, null);
		buttonPanel4.add(saveButton, null);
		// top-level panel for the center part
		Box controlBox = Box.createVerticalBox();
		controlBox.add(inputPanel);
		controlBox.add(buttonPanel2);
		// top-level panel for the whole dialog
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(controlBox, BorderLayout.NORTH);       // inputPanel, buttonPanel2
		JPanel buttonBox = new JPanel(new BorderLayout());
		buttonBox.add(buttonPanel4, BorderLayout.WEST);      // LOAD SAVE buttons
		buttonBox.add(buttonPanel3, BorderLayout.EAST);      // OK HELP CANCEL buttons
		getContentPane().add(mainPanel);
		mainPanel.add(buttonBox, BorderLayout.SOUTH);        // buttonBox
		mainPanel.add(listPane, BorderLayout.CENTER);        // "Mappings" JScrollPane(Center)
	}

	/**
	 * Show the dialog. The current list of mappings is loaded initially.
	 */
	public void showDialog() {
		// The working lists are fresh copies filled from the settings, so edits stay local until
		// OK calls applyChanges; Cancel just hides the dialog and the settings keep the old
		// mappings.
		ArrayList firstDesignNames = options.getFirstMappings();
		ArrayList secondDesignNames = options.getSecondMappings();
		listModel.clear();
		firstNames = new ArrayList<>(firstDesignNames.size());
		secondNames = new ArrayList<>(firstDesignNames.size());
		// Assumes the second list is at least as long as the first; each pair is re-sorted through
		// insertMapping, so the list is ordered even if the settings are not.
		for (int i = 0; i < firstDesignNames.size(); i++) {
			insertMapping((String) firstDesignNames.get(i), (String) secondDesignNames.get(i));
		}
		updateButtons();
		// The dialog is modal, so this call blocks until OK, Cancel or closing the window hides
		// it.
		setVisible(true);
	}

	/**
	 * Select the whole text in a text field for easy overwritting.
	 */
	private void selectAll(JTextField field) {
		// An empty field gets no selection; selecting 0..0 would change nothing anyway.
		int len = field.getText().length();
		if (len > 0) {
			field.setSelectionStart(0);
			field.setSelectionEnd(len);
		}
	}

	/**
	 * Event handler for window events.
	 */
	protected void processWindowEvent(WindowEvent e) {
		// Closing the window behaves like Cancel, discarding edits; super still runs so the
		// default close handling follows.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			cancel();
		}
		super.processWindowEvent(e);
	}

	/**
	 * Update the state of the push buttons based on the availability of data:
	 * (a) the add button is enable when both fields for the new entry have
	 * data; (b) the delete button is enabled when an entry is selected, and
	 * (c) the clear all button is enabled when there is any data in the list.
	 */
	private void updateButtons() {
		// Enabling Add needs both names non-empty; a blank name can still be added via
		// loadMappings or showDialog, which skip this check.
		addButton.setEnabled((firstDesignField.getText().length() > 0) && (secondDesignField.getText().length() > 0));
		deleteButton.setEnabled((mappingList.getSelectedIndex() >= 0));
		clearButton.setEnabled(firstNames.size() > 0);
	}

	/**
	 * Format a mapping entry for insertion into the list display.
	 */
	private String formatMapping(String name1, String name2) {
		return new StringBuffer(name1).append(" <-> ").append(name2).toString();
	}

	/**
	 * Add the mapping entered into the text fields.
	 */
	void addFromFields() {
		// The selection is cleared first so the selection listener does not copy an old row back
		// into the fields while the list is changing.
		mappingList.clearSelection();
		insertMapping(firstDesignField.getText(), secondDesignField.getText());
		firstDesignField.requestFocus();
		updateButtons();
	}

	/**
	 * Insert a new mapping into the list, maintaining the lexic order.
	 */
	void insertMapping(String name1, String name2) {
		int pos;
		// Linear scan for the first name that sorts strictly after name1, using String.compareTo
		// (UTF-16 code unit order, case-sensitive). Equal names go after existing ones, so
		// duplicates are kept in insertion order: adding "b" to ["a","b","c"] gives position 2,
		// after the existing "b".
		for (pos = 0; pos < firstNames.size(); pos++) {
			String curName = (String) firstNames.get(pos);
			if (name1.compareTo(curName) < 0) break;
		}
		firstNames.add(pos, name1);
		secondNames.add(pos, name2);
		listModel.add(pos, formatMapping(name1, name2));
	}

	/**
	 * Remove the selected mapping from the list.
	 */
	void removeSelected() {
		// Only reachable with a selection, since Delete is disabled when the index is -1.
		int i = mappingList.getSelectedIndex();
		listModel.remove(i);
		firstNames.remove(i);
		secondNames.remove(i);
		if (listModel.size() > 0) {
			// After removing the last row the selection moves to the new last row; otherwise it
			// stays on the same index, which now holds the next entry.
			if (i >= listModel.size()) i = listModel.size() - 1;
			mappingList.setSelectedIndex(i);
		}
		updateButtons();
	}

	/**
	 * Commit changes to the option settings and close dialog.
	 */
	void applyChanges() {
		// The working lists are passed as they are, not copied; showDialog replaces them with new
		// lists, so later edits in a new session do not alter what was passed here.
		options.setMappings(firstNames, secondNames);
		setVisible(false);
	}

	/**
	 * Discard changes and close dialog.
	 */
	void cancel() {
		setVisible(false);
	}

	/**
	 * Clear the mapping list.
	 */
	void clearAll() {
		firstNames.clear();
		secondNames.clear();
		listModel.clear();
		firstDesignField.setText("");
		secondDesignField.setText("");
		updateButtons();
	}

	/**
	 * Browse to find a mapping file  to load.
	 */
	void browseLoad() {
		// initialize file chooser dialog if necessary
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
		}
		// set to last used file
		if (options.getMappingDialogPath() != null) {
			File f = new File(options.getMappingDialogPath());
			fileChooser.setSelectedFile(f);
		}
		// pop up file selection dialog
		fileChooser.setDialogTitle("Load Element Mappings File");
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			// get and load selected file
			String filePath = fileChooser.getSelectedFile().getAbsolutePath();
			try {
				loadMappings(filePath);
				this.options.setMappingDialogPath(filePath);
				statusLog.report("Loaded mappings: " + filePath, 0);
			}
			catch(Exception ex) {
				// bad file
				JOptionPane.showMessageDialog(this,
					"Could not open file\n" + filePath + "\nFile not found or corrupt",
					"Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Load mappings from a file. If the dialog is not showing,
	 * the mappings are committed directly.
	 */
	public void loadMappings(String filePath) throws IOException {
		ArrayList ws1 = new ArrayList();
		ArrayList ws2 = new ArrayList();
		MappingFiles.read(filePath, ws1, ws2);
		// The file is read into temporary lists before clearAll, so a read failure throws before
		// the current mappings are touched.
		clearAll();
		for (int i = 0; i < ws1.size(); i++) {
			insertMapping((String) ws1.get(i), (String) ws2.get(i));
		}
		// When loaded while the dialog is hidden, such as at startup, there is no OK button to
		// press, so the loaded mappings are committed at once.
		if (!this.isVisible()) {
			applyChanges();
		}
	}

	/**
	 * Save mapping list to a file.
	 */
	void browseSave() {
		// initialize file chooser dialog if necessary
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
		}
		// set to last used file
		if (options.getMappingDialogPath() != null) {
			File f = new File(options.getMappingDialogPath());
			fileChooser.setSelectedFile(f);
		}
		// pop up file selection dialog
		fileChooser.setDialogTitle("Save Element Mappings File");
		int result;
		boolean done = false;
		// The save dialog reopens after a write error or a declined overwrite, so the user can
		// pick another path; only a successful write or a cancelled chooser ends the loop.
		while (!done) {
			result = fileChooser.showSaveDialog(this);
			if (result == JFileChooser.APPROVE_OPTION) {
				// get selected file and save to it
				String filePath = fileChooser.getSelectedFile().getAbsolutePath();
				if (new OverwriteConfirm(this).confirm(filePath, true)) {
					try {
						MappingFiles.write(filePath, firstNames, secondNames);
						options.setMappingDialogPath(filePath);
						statusLog.report("Saved mappings: " + filePath, 0);
						done = true;
					}
					catch(Exception ex) {
						// bad file
						JOptionPane.showMessageDialog(this,
							"Could not save to file:\n" + filePath + "\nCheck path.",
							"Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
			else {
				done = true;
			}
		}
	}

	/**
	 * Display the help page for the element mappings dialog.
	 */
	void showHelp() {
		new ManualHelper().showManualPage("CompMap.html", this);
	}

	/**
	 * KeyListener implementation to update button status.
	 */
	private class KeyHandler extends KeyAdapter {

		/**
		 * All three key events update the buttons, because the field text has not always changed
		 * yet when keyPressed or keyTyped fires; keyReleased sees the final text.
		 */
		public void keyPressed(KeyEvent e) {
			updateButtons();
		}

		public void keyReleased(KeyEvent e) {
			updateButtons();
		}

		public void keyTyped(KeyEvent e) {
			updateButtons();
		}
	}
}
