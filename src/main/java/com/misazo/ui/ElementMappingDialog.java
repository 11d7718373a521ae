package com.misazo.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
		JLabel secondDesignLabel = new JLabel("2nd Design:");
		secondDesignLabel.setDisplayedMnemonic('2');
		secondDesignLabel.setLabelFor(secondDesignField);
		/* Label for the User Entry Fields: "1st Design" */
		JLabel firstDesignLabel = new JLabel("1st Design:");
		firstDesignLabel.setDisplayedMnemonic('1');
		firstDesignLabel.setLabelFor(firstDesignField);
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
		inputPanel.add(firstDesignLabel, null); //  "1st Design"
		inputPanel.add(secondDesignLabel, null);   //  "2nd Design"
		inputPanel.add(firstDesignField, null);
		inputPanel.add(secondDesignField, null);
		// put the list into the scroll pane
		listPane.getViewport().add(mappingList, null);
		// layout for add, delete and clear all button
		JPanel editButtonPanel = new JPanel();
		editButtonPanel.add(addButton, null);
		editButtonPanel.add(deleteButton, null);
		editButtonPanel.add(clearButton, null);
		// buttons for the OK, Help, Cancel aciton
		JPanel dialogButtonPanel = new JPanel();
		dialogButtonPanel.add(okButton, null);
		dialogButtonPanel.add(helpButton, null);
		dialogButtonPanel.add(cancelButton, null);
		// buttons for load and save
		JPanel fileButtonPanel = new JPanel();
		fileButtonPanel.add(loadButton, null);
		fileButtonPanel.add(saveButton, null);
		// top-level panel for the center part
		Box controlBox = Box.createVerticalBox();
		controlBox.add(inputPanel);
		controlBox.add(editButtonPanel);
		// top-level panel for the whole dialog
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(controlBox, BorderLayout.NORTH);       // inputPanel, editButtonPanel
		JPanel buttonBox = new JPanel(new BorderLayout());
		buttonBox.add(fileButtonPanel, BorderLayout.WEST);      // LOAD SAVE buttons
		buttonBox.add(dialogButtonPanel, BorderLayout.EAST);      // OK HELP CANCEL buttons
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
		UiUtils.centerOver(this, getOwner());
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
			String curName = firstNames.get(pos);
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
		ArrayList loadedFirst = new ArrayList();
		ArrayList loadedSecond = new ArrayList();
		MappingFiles.loadMappings(filePath, loadedFirst, loadedSecond);
		// The file is read into temporary lists before clearAll, so a read failure throws before
		// the current mappings are touched.
		clearAll();
		for (int i = 0; i < loadedFirst.size(); i++) {
			insertMapping((String) loadedFirst.get(i), (String) loadedSecond.get(i));
		}
		updateButtons();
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
				if (new OverwriteConfirm(this).confirmOverwrite(filePath, true)) {
					try {
						MappingFiles.saveMappings(filePath, firstNames, secondNames);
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

  JButton clearAllButton;

  // Application settings
  private AppSettings settings = AppSettings.getInstance();
  
  // Listener used to report informational messages.
  private ErrorSink statusBar;

  private void buildUi()
    throws Exception
  { 
    this.setModal(true);
    this.setTitle("Element Mappings");
    
    // OK, Cancel, and Help buttons
    JButton commitButton = new JButton("OK");
    commitButton.setToolTipText("Commit changes and close dialog.");
    commitButton.setMnemonic('O');
    commitButton.addActionListener(new java.awt.event.ActionListener() 
    {
      public void actionPerformed(ActionEvent e)
      {
        commitMappings();
      }
    });
    
    JButton helpButton = new JButton("Help");
    helpButton.setMnemonic('H');
    helpButton.addActionListener( new ActionListener() 
    {
      public void actionPerformed(ActionEvent e)
      {
        showHelp();
      }
    });
    // Bound for the whole focused window, so F1 opens help whichever component has focus.
    InputMap inMap = helpButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "HELP");
    helpButton.getActionMap().put("HELP", new AbstractAction() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        showHelp();
      }
    });
    
    JButton cancelButton = new JButton("Cancel");
    cancelButton.setToolTipText("Discard changes and close dialog.");
    cancelButton.setMnemonic('C');
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelDialog();
      }
    });

    // Mapping file load/save buttons
    JButton loadFileButton = new JButton();
    loadFileButton.setToolTipText("Load mappings from a file.");
    loadFileButton.setIcon(ImageUtil.getIcon(ImageUtil.OPEN_ICON));
    loadFileButton.setMargin(ImageUtil.BUTTON_INSETS);
    loadFileButton.setMnemonic('L');
    loadFileButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        chooseAndLoadFile();
      }
    });
       
    JButton saveFileButton = new JButton();
    saveFileButton.setMinimumSize(new Dimension(15, 9));
    saveFileButton.setToolTipText("Save mappings to a file.");
    saveFileButton.setIcon(ImageUtil.getIcon(ImageUtil.SAVE_ICON));
    saveFileButton.setMargin(ImageUtil.BUTTON_INSETS);
    saveFileButton.setMnemonic('S');
    saveFileButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        chooseAndSaveFile();
      }
    });
    
    // Labels for input fields
    JLabel secondDesignLabel = new JLabel("2nd Design:");
    secondDesignLabel.setDisplayedMnemonic('2');
    secondDesignLabel.setLabelFor(secondDesignField);
    
    JLabel firstDesignLabel = new JLabel("1st Design:");
    firstDesignLabel.setDisplayedMnemonic('1');
    firstDesignLabel.setLabelFor(firstDesignField);
    
    // "Add" and "Delete" buttons
    addButton = new JButton("Add");
    addButton.setToolTipText("Add new mapping to the list.");
    addButton.setMnemonic('A');
    addButton.setText("Add");
    addButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        addMapping();
      }
    });
    
    deleteButton = new JButton("Delete");
    deleteButton.setToolTipText("Delete selected mapping from list.");
    deleteButton.setMnemonic('D');
    deleteButton.setText("Delete");
    deleteButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        deleteMapping();
      }
    });
    
    // "Mappings" List
    TitledBorder mappingsBorder = new TitledBorder(
        BorderFactory.createEtchedBorder(Color.white,new Color(178, 178, 178)),
        "Mappings");
    JScrollPane listScrollPane = new JScrollPane();
    listScrollPane.setBorder(mappingsBorder);
    listScrollPane.setPreferredSize( new Dimension(360,140));  
    
    listModel = new DefaultListModel();
    mappingList = new JList(listModel);    
    mappingList.setModel(listModel);
    mappingList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    mappingList.addListSelectionListener(new ListSelectionListener() 
    {
      public void valueChanged(ListSelectionEvent e)
      {
        // The index is -1 when the selection is cleared, and then the fields keep their text. Row
        // indices equal list indices, so the row index can be used directly.
        int selectedIndex = mappingList.getSelectedIndex();
        if (selectedIndex >= 0)
        {
          firstDesignField.setText((String)firstNames.get(selectedIndex));
          secondDesignField.setText((String)secondNames.get(selectedIndex));
        }
        updateButtonStates();
      }
    });
    
    // "Clear All" buttons
    clearAllButton = new JButton("Clear all");
    clearAllButton.setToolTipText("Delete all mappings from the list.");
    clearAllButton.setMnemonic('R');
    clearAllButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        clearAllMappings();
      }
    });

    // Input fields
    secondDesignField.addKeyListener(new MappingKeyListener());
    secondDesignField.setToolTipText("Enter corresponding qualified element name in second design.");
    secondDesignField.addActionListener(new java.awt.event.ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        // ENTER key pressed when this fields has focus.
        // This is the shortcut to add another mapping.
        if (addButton.isEnabled())
        {
          addMapping();
          selectAllText(firstDesignField);
        }
      }
    });

    firstDesignField.addKeyListener(new MappingKeyListener());
    firstDesignField.setToolTipText("Enter qualified element name to map for first design.");
    firstDesignField.addActionListener(new java.awt.event.ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        secondDesignField.requestFocus();
        selectAllText(secondDesignField);
      }
    });
    
    // Layout grid for two data elements, both captioned with a label
    GridLayout elementLayout = new GridLayout(); 
    elementLayout.setColumns(2);
    elementLayout.setHgap(0);
    elementLayout.setRows(2);
    JPanel elementPanel = new JPanel(elementLayout);  
    elementPanel.add(firstDesignLabel, null);
    elementPanel.add(secondDesignLabel, null);
    elementPanel.add(firstDesignField, null);
    elementPanel.add(secondDesignField, null);
    listScrollPane.getViewport().add(mappingList, null);
    
    JPanel addDeletePanel = new JPanel();
    addDeletePanel.add(addButton, null);
    addDeletePanel.add(deleteButton, null);
    addDeletePanel.add(clearAllButton, null);
    
    JPanel okPanel = new JPanel();
    okPanel.add(commitButton, null);      
    okPanel.add(helpButton, null);      
    okPanel.add(cancelButton, null);
    
    JPanel filePanel = new JPanel();
    filePanel.add(loadFileButton, null);
    filePanel.add(saveFileButton, null);

    // Assemble upper component and lower components, stretch
    // each horizontally as they will to fill the dialog's horizontal space.
    Box upperBox = Box.createVerticalBox();
    upperBox.add(elementPanel);      
    upperBox.add(addDeletePanel);      

    JPanel rootPanel = new JPanel(new BorderLayout());
    rootPanel.add(upperBox, BorderLayout.NORTH);  
    
    JPanel ctrlPanel = new JPanel(new BorderLayout());
    ctrlPanel.add(filePanel, BorderLayout.WEST);  
    ctrlPanel.add(okPanel, BorderLayout.EAST);

    this.getContentPane().add(rootPanel);     
    rootPanel.add(ctrlPanel, BorderLayout.SOUTH);
    rootPanel.add(listScrollPane, BorderLayout.CENTER);      
  }

  /**
   * Show this dialog and display the mappings stored in the settings.
   * The mappings are stored in two lists (the first design names,
   * and the second design names), where elements at the same index
   * in these lists are mapped to each other.
   */
  public void showWithMappings()
  {
    ArrayList nameList1 = settings.getFirstMappings();
    ArrayList nameList2 = settings.getSecondMappings();

    listModel.clear();
    // Fresh lists reload the settings each time the dialog opens, so edits from an earlier
    // cancelled session are gone. nameList2 must be at least as long as nameList1.
    firstNames = new ArrayList(nameList1.size());
    secondNames = new ArrayList(nameList1.size());
    for (int j = 0; j < nameList1.size(); j++)
    {
      insertMapping((String) nameList1.get(j), (String) nameList2.get(j));
    }
    updateButtonStates();
    
    // The dialog is modal, so this blocks until OK, Cancel or closing the window hides it.
    setVisible(true);
  }

  /**
   * Select the text stored in the given text field.
   */
  private void selectAllText(JTextField field)
  {
    int len = field.getText().length();
    if (len > 0)
    {
      field.setSelectionStart(0);
      field.setSelectionEnd(len);
    }
  }

  private void updateButtonStates()
  {
    // Add needs both names. The key listener calls this on every key event to keep the buttons
    // current while typing.
    addButton.setEnabled((firstDesignField.getText().length() > 0) 
                      && (secondDesignField.getText().length() > 0));
    deleteButton.setEnabled(mappingList.getSelectedIndex() >= 0);
    clearAllButton.setEnabled(firstNames.size() > 0);
  }

  //
  // Element mapping manipulation
  //   
  private class MappingKeyListener extends KeyAdapter
  {
    public void keyPressed(KeyEvent e)
    {
      updateButtonStates();
    }
    public void keyReleased(KeyEvent e)
    {
      updateButtonStates();
    }
    public void keyTyped(KeyEvent e)
    {
      updateButtonStates();
    }
  }

  /**
   * Add currently entered mapping to list.
   */
  void addMapping()
  {
    // The selection is cleared before the insert shifts rows, so no row stays selected and Delete
    // is disabled until the user picks one.
    mappingList.clearSelection();
    insertMapping(firstDesignField.getText(), secondDesignField.getText());
    firstDesignField.requestFocus();
    updateButtonStates();
  }

  /**
   * Delete selected mapping in list.
   */
  void deleteMapping()
  {
    // Delete is enabled only with a selection, so rowIndex is at least 0 here.
    int rowIndex = mappingList.getSelectedIndex();
    listModel.remove(rowIndex);
    firstNames.remove(rowIndex);
    secondNames.remove(rowIndex);
    // The selection stays at the same row, or moves to the last row if the deleted row was last.
    // Selecting fires the listener, which fills the text fields.
    if (listModel.size() > 0)
    {
      if (rowIndex >= listModel.size()) 
        rowIndex = listModel.size()-1;
      mappingList.setSelectedIndex(rowIndex);
    }
    updateButtonStates();
  }

  /**
   * Commit modifications to the settings and close the dialog.
   */
  void commitMappings()
  {    
    // Passes the dialog's working lists. Nothing is written to the settings on Cancel.
    settings.setMappings(firstNames, secondNames);    
    this.setVisible(false);
  }

  /**
   * Cancel dialog and discard changes.
   */
  void cancelDialog()
  {
    this.setVisible(false);
  }

  /**
   * Remove all mappings from the list.
   */
  void clearAllMappings()
  {
    firstNames.clear();
    secondNames.clear();
    listModel.clear();
    // Emptying the fields also disables Add.
    firstDesignField.setText("");
    secondDesignField.setText("");
    updateButtonStates();
  }

  //
  // File Operations
  //
    
  /**
   * Show a "Select Mappings File" dialog and load
   * the selected mappings file.
   */
  void chooseAndLoadFile()
  {
    // The chooser is created once and reused, so it remembers the last directory between load and
    // save.
    if (fileChooser == null)
    {
      fileChooser = new JFileChooser();
    }
    if (settings.getMappingDialogPath() != null)
    {
      fileChooser.setSelectedFile(new File(settings.getMappingDialogPath()));
    }
    fileChooser.setDialogTitle("Load Element Mappings File");
    if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
    {
      String selectedFilePath = fileChooser.getSelectedFile().getAbsolutePath();
      try
      {
        // The path is remembered only after a successful load. Any exception, not only
        // IOException, produces the error box.
        loadFile(selectedFilePath);
        settings.setMappingDialogPath(selectedFilePath);
        statusBar.reportProgress("Loaded mappings: " + selectedFilePath, 0); 
      }
      catch (Exception ex)
      {
        JOptionPane.showMessageDialog(
          this, "Could not open file\n" + selectedFilePath + "\nFile not found or corrupt", 
          "Error", JOptionPane.ERROR_MESSAGE);
      }
    } 
  }

  /**
   * Read the mappings from the given file and replace the
   * current mappings with the mappings read.
   * If the dialog is not visible, the mappings read are
   * committed to the settings immediately.
   */
  public void loadFile(String fileNameOrUrl)
    throws IOException
  {
    // These locals shadow the fields. Reading into temporary lists means a failed read throws
    // before clearAllMappings, so the current mappings stay unchanged.
    ArrayList firstNames = new ArrayList();
    ArrayList secondNames = new ArrayList();
    MappingFiles.loadMappings(fileNameOrUrl, firstNames, secondNames);
    clearAllMappings();
    for (int j = 0; j < firstNames.size(); j++)
    {
      // insertMapping sorts the entries by first name regardless of the file order.
      insertMapping((String) firstNames.get(j), (String) secondNames.get(j));
    }
    // When no dialog is showing, the loaded mappings take effect at once. When it is showing, OK
    // or Cancel still decides.
    if (!this.isVisible())
      commitMappings();
  }

  /**
   * Show a save file dialog and write the mappings to
   * the selected file.
   */
  void chooseAndSaveFile()
  {
    if (fileChooser == null)
    {
      fileChooser = new JFileChooser();
    }
    if (settings.getMappingDialogPath() != null)
      fileChooser.setSelectedFile(new File(settings.getMappingDialogPath()));
    fileChooser.setDialogTitle("Save Element Mappings File");
    boolean isDone = false;
    // The chooser reopens after a declined overwrite or a failed write. Only a successful save or
    // cancelling the chooser ends the loop.
    while (!isDone)
    {
      if(fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
      {
        String selectedFilePath = fileChooser.getSelectedFile().getAbsolutePath();
        OverwriteConfirm checker = new OverwriteConfirm(this);
        if (checker.confirmOverwrite(selectedFilePath, true))
        {
          try
          {
            // Writes the working lists, including edits not yet committed with OK.
            MappingFiles.saveMappings(selectedFilePath, firstNames, secondNames);
            settings.setMappingDialogPath(selectedFilePath);
            statusBar.reportProgress("Saved mappings: " + selectedFilePath, 0); 
            isDone = true;
          }
          catch (Exception ex)
          {
            JOptionPane.showMessageDialog(this, "Could not save to file:\n" 
              + selectedFilePath + "\nCheck path.", "Error", 
              JOptionPane.ERROR_MESSAGE);
          }
        }
        // Go on with dialog if the file already exists and 
        // the user did not confirm overwriting.
      }
      else
      {
        isDone = true;
      }
    }  
  }  
}
