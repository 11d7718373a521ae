package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.misazo.config.AppSettings;
import com.misazo.config.ProjectFileSet;
import com.misazo.config.ProjectFileSetArchive;
import com.misazo.graphs.ErrorEntry;

/**
 * Panel for installing and managing project file sets.
 * 
 * This class is intended to be instantiated and embedded within another GUI component.
 */
public class ProjectFileSetPanel extends JPanel {

	private static final long serialVersionUID = 2842281711825354855L;
	
	/** 
	 * Model storing the list of project file set entries offered to the
	 * user. Shown in the list box.
	 */
	DefaultListModel<ProjectFileSet> entries = new DefaultListModel<ProjectFileSet>();
	
	/**
	 * Application settings.
	 */
	private AppSettings store = AppSettings.getInstance();	

	JList<ProjectFileSet> entryList = new JList<ProjectFileSet>(entries);

	JButton editButton = new JButton();
	
	JButton copyButton = new JButton();
	
	JButton deleteButton = new JButton();		
	
	/**
	 * File chooser for project file set archives.
	 */
	JFileChooser fileChooser;

	/**
	 * Project file set editor, constructed only when needed the first time.
	 */
	ProjectFileSetEditor editor;
	
	/**
	 * Update the activation of buttons to the state of the current selection. 
	 * When nothing is selected, all buttons are disabled; otherwise they are
	 * enabled, except for the "Delete" button on read-only project file sets.
	 */
	private void updateButtons() {
		// On empty lists, disable buttons
		int selectedIndex = entryList.getSelectedIndex();

		// A negative index means nothing is selected, which is always the case on an empty list.
		boolean selection = (selectedIndex >= 0);
		boolean readOnly = false;
		if (selection) {
			ProjectFileSet fileSet = entries.get(selectedIndex);
			readOnly = fileSet.isReadOnly();
		}
		editButton.setEnabled(selection);
		copyButton.setEnabled(selection);
		// Read-only sets can be edited and copied but never deleted.
		deleteButton.setEnabled(selection && (!readOnly));
	}

	/**
	 * Constructor that builds the form and loads entries from preferences.
	 */
	public ProjectFileSetPanel() {
		// Errors while building the form or loading entries are only printed; the panel is still
		// created, possibly incomplete or empty.
		try {
			buildUi();
			reloadEntries();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Build the graphical user interface with all components.
	 */
	private void buildUi() {
		// Build UI: create and configure components
		this.setLayout(new BorderLayout());
		JLabel label = new JLabel();
		
		editButton.setMargin(new Insets(2, 2, 2, 2));
		editButton.setText("Edit...");
		editButton.setToolTipText("Modify settings of the selected default project file entry.");
		editButton.setMnemonic('E');
		editButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				editEntry();
			}
		});
		
		JButton addButton = new JButton("New...");
		addButton.setMargin(new Insets(2, 2, 2, 2));
		addButton.setToolTipText("Add a new empty default project file entry.");
		addButton.setMnemonic('N');
		addButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				addEntry();
			}
		});
		
		
		JButton importButton = new JButton("Import...");
		importButton.setMargin(new Insets(2, 2, 2, 2));
		importButton.setToolTipText("Import project file entries.");
		importButton.setMnemonic('I');
		importButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				importEntries();
			}
		});		
		
		
		deleteButton.setMargin(new Insets(2, 2, 2, 2));
		deleteButton.setText("Delete");
		deleteButton.setToolTipText("Delete selected default project file entry from the list.");
		deleteButton.setMnemonic('D');
		deleteButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				deleteEntry();
			}
		});
		
		
		copyButton.setMargin(new Insets(2, 2, 2, 2));
		copyButton.setText("Copy...");
		copyButton.setMnemonic('P');
		copyButton.setToolTipText("Add a copy of the selected entry at the end of the list.");	
		copyButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				copyEntry();
			}
		});
		
		JButton restoreButton = new JButton("Restore...");
		restoreButton.setMargin(new Insets(2, 2, 2, 2));
		restoreButton.setMnemonic('R');
		restoreButton.setToolTipText("Resets the default project file sets to factory settings.");
		restoreButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				restoreDefaults();
			}
		});		
		
		label.setText("List of project file sets:");
		label.setDisplayedMnemonic('L');
		label.setLabelFor(entryList);
		entryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		entryList.setVisibleRowCount(5);
		entryList.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				updateButtons();
			}
		});

		entryList.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				// Double-clicking an entry calls the Edit dialog
				if (e.getClickCount() > 1) {
					if (entryList.getSelectedIndex() >= 0) {
						ProjectFileSetPanel.this.editEntry();
					}
				}
			}
		});
		
		
		// Compose panel
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.add(addButton);
		buttonPanel.add(editButton);
		buttonPanel.add(copyButton);
		buttonPanel.add(importButton);
		buttonPanel.add(deleteButton);
		buttonPanel.add(UiUtils.spacer());
		buttonPanel.add(restoreButton);
		
		JScrollPane listPane = new JScrollPane();
		listPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		listPane.getViewport().add(entryList, null);		
		
		add(label, BorderLayout.NORTH);
		add(listPane, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		
	}
	
	/**
	 * Retrieve the project file set editor, creating and configuring it when
	 * it is used the first time.
	 * 
	 * @return the project file set editor
	 */
	private ProjectFileSetEditor getEditor() {
		if (editor == null) {
			// The editor is created lazily because the parent dialog is only known once the panel
			// is embedded in a window.
			editor = new ProjectFileSetEditor(UiUtils.getParentDialog(this));
		}
		return editor;
	}
	
	
	/**
	 * Callback of the "Add" button.
	 * Calls the dialog to create a new file set entry and adds it to the list.
	 */
	void addEntry() {
		ProjectFileSet entry = new ProjectFileSet();
		getEditor().setEntry(entry);
		UiUtils.centerOver(getEditor(), ProjectFileSetPanel.this);
		getEditor().setVisible(true);
		if (getEditor().isConfirmed()) {
			ProjectFileSet newEntry = getEditor().getEntry();
			entries.addElement(newEntry);			
		}
	}
	
	/**
	 * Callback of the "Edit" button. Calls the dialog to edit the
	 * selected entry.
	 */
	void editEntry() {
		// Requires a selection: with nothing selected the index is -1 and get() throws. The Edit
		// button and the double-click handler both check for a selection first.
		int selectedIndex = entryList.getSelectedIndex();
		ProjectFileSet oldEntry = entries.get(selectedIndex);
		getEditor().setEntry(oldEntry);
		UiUtils.centerOver(getEditor(), ProjectFileSetPanel.this);
		getEditor().setVisible(true);
		if (getEditor().isConfirmed()) {
			ProjectFileSet newEntry = getEditor().getEntry();
			// The edited entry replaces the old one at the same position, so the list order is
			// kept.
			entries.setElementAt(newEntry, selectedIndex);
		}
	}
	
	/**
	 * Callback of the "Copy" button. Makes a copy of the selected file set
	 * and call the editor for it, allowing adjustments such as the name.
	 */
	void copyEntry() {
		int selIndex = entryList.getSelectedIndex();
		ProjectFileSet selectedFileSet = entries.get(selIndex);
		// The copy is made before the editor sees it, so the selected entry itself is never
		// changed.
		ProjectFileSet newFileSet = new ProjectFileSet(selectedFileSet);
		// A copy of a read-only set is always editable and deletable, so the user can change it
		// freely.
		newFileSet.setReadOnly(false); // don't copy read-only 
		getEditor().setEntry(newFileSet);
		// setEntry writes the original name into the field first; this call then replaces it, so
		// the order of the two calls matters.
		getEditor().nameField.setText("Copy of " + selectedFileSet.toString());
		UiUtils.centerOver(getEditor(), ProjectFileSetPanel.this);
		getEditor().setVisible(true);
		if (getEditor().isConfirmed()) {
			// The editor builds a new entry from the form fields, so this replaces the copy made
			// above rather than updating it.
			newFileSet = getEditor().getEntry();
			entries.addElement(newFileSet);			
		}
	}		

	
	/**
	 * Callback of the "Import" button. Allows to select a ZIP or XML file 
	 * and import its project file set definitions as new entries.
	 */
	void importEntries() {
		// Create file chooser once for all
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			fileChooser.addChoosableFileFilter(new XmiFileFilter());
			fileChooser.addChoosableFileFilter(new FileExtensionFilter("ZIP archives", ".zip"));
			fileChooser.setDialogTitle("Choose project file set archive");		
			fileChooser.setApproveButtonToolTipText("Select this file");			
			fileChooser.setApproveButtonText("OK");		
		}	
		
		// Show previously selected file in file dialog
		if (store.getImportProjDialogPath() != null) {
			File selectedFile = new File(store.getImportProjDialogPath());
			fileChooser.setSelectedFile(selectedFile);
		}
		
		// Ask user for file path and check if not cancelled
		int selectOption = fileChooser.showOpenDialog(ProjectFileSetPanel.this);
		if (selectOption != JFileChooser.APPROVE_OPTION) {
			return;
		}
		
		// Get file path and remember for next time
		String path = fileChooser.getSelectedFile().getAbsolutePath();
		// The path is remembered as soon as a file is approved, even if reading it then fails.
		store.setImportProjDialogPath(path);
		
		// Load from ZIP or XML file depending on extension
		ProjectFileSetArchive archive = null;
		try {
			// The extension check is case-insensitive under a fixed locale, so "SETS.ZIP" is read
			// as a ZIP archive; every other name, including one without an extension, is read as
			// XML.
			if (path.toLowerCase(Locale.ENGLISH).endsWith(".zip")) {
				archive = ProjectFileSetArchive.readZipArchive(path);
			} else {
				archive = ProjectFileSetArchive.readXmlArchive(path);
			}
		} catch (Exception ex) {
			// Something went wrong, report and abort
			ArrayList<ErrorEntry> errors = new ArrayList<ErrorEntry>();
			errors.add(new ErrorEntry("There was a problem reading the project file set entries at " + path, ex));
			ErrorDialogs.show(UiUtils.getParentFrame(this), errors);
			return;
		}
		
		// Check if there is anything useful
		if ((archive == null) || (archive.getFileSets().size() == 0)) {
			JOptionPane.showMessageDialog(this, "No project file set definitions found in\n" + path, "Nothing to import", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// Find out which sets we already have; keep their names
		HashSet<String> combinedNames = new HashSet<String>();
		for (int i=0; i < entries.getSize(); i++) {
			combinedNames.add(entries.get(i).getName());
		}
		
		// Find out which of the imported sets have a duplicate name
		ArrayList<String> dupeNames = new ArrayList<String>();
		// An imported name is listed once for each imported set that has it, so the dialog can
		// show a name more than once.
		for (ProjectFileSet importSet: archive.getFileSets()) {
			if (combinedNames.contains(importSet.getName())) {
				dupeNames.add(importSet.getName());
			}
		}
		
		// If we have duplicates, ask whether to overwrite old sets
		boolean replaceDupes = false;
		if (dupeNames.size() != 0) {
			
			// Text with dialog message and names of duplicate file sets
			StringBuilder message = new StringBuilder();
			message.append("The following project file sets are already installed:\n");
			for (String name : dupeNames) {
				message.append("- ");
				message.append(name);
				message.append("\n");
			}
			message.append("\nClick \"Keep\" to keep your old project file sets. The new sets\n");
			message.append("will be added and marked as updates.\n");
			message.append("\nClick \"Replace\" to overwrite the old project file sets.\n");
			
			// Options and confirmation dialog
			String[] options = {"Keep", "Replace", "Cancel"};			
			int option = JOptionPane.showOptionDialog(this, message, 
					"Duplicate file sets found",
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null, options, options[2]);
			
			// Respond based on option button clicked
			if ((option == 2) || (option == JOptionPane.CLOSED_OPTION)) {
				return; // Cancel or closed
			} else {
				// Only index 1 ("Replace") replaces; index 0 ("Keep") falls through to renaming.
				// The indices follow the order of the options array, so reordering that array
				// changes the behavior here.
				replaceDupes = (option == 1); // Keep or Replace
			}
		}
		
		// Decide what to do about duplicate file set names and add new file sets
		if (replaceDupes) {
			
			// Replace duplicate entries with new ones
			for (ProjectFileSet importSet: archive.getFileSets()) {
				String importName = importSet.getName();
				
				// combinedNames holds only the names present before the import, so in replace mode
				// an imported set is compared against the old entries only.
				if (combinedNames.contains(importName)) {
					// Only the first old entry with a matching name is replaced; further old
					// entries with that name are left as they are.
					for (int i=0; i < entries.getSize(); i++) {
						if (importName.equals(entries.get(i).getName())) {
							entries.setElementAt(importSet, i);
							break;
						}
					}
				} else {
					entries.addElement(importSet);
				}
			}
			
		} else {		
			// Rename duplicate entries
			for (ProjectFileSet importSet: archive.getFileSets()) {
				String importName = importSet.getName();
				// The suffix grows until the name is free, so "A" becomes "A (Update)", then "A
				// (Update 2)", "A (Update 3)" and so on, skipping any suffixed names that already
				// exist.
				int dupeNo = 0;
				
				while (combinedNames.contains(importName)) {
					// add suffix " (Update <n>)" to name
					dupeNo++;
					if (dupeNo == 1) {
						importName = importSet.getName() + " (Update)";	
					} else {
						importName = importSet.getName() + " (Update " + dupeNo + ")";
					}
				}
					
				// Add entry to list of set names and to set list; rename as needed
				combinedNames.add(importName);
				importSet.setName(importName);
				entries.addElement(importSet);
			}		
		}
	}


	/**
	 * Callback of the "Delete" button. Deletes the selected entry 
	 * from the list.
	 */
	void deleteEntry() {		
		// Requires a selection; the Delete button is disabled when nothing is selected or the
		// entry is read-only.
		int selectedIndex = entryList.getSelectedIndex();
		entries.remove(selectedIndex);
		
		if (entries.size() > 0) {
			// When the last entry was deleted, the selection moves to the new last entry;
			// otherwise it stays at the same index, which now shows the next entry.
			if (selectedIndex >= entries.size()) {
				selectedIndex = entries.size() - 1;
			}
			entryList.setSelectedIndex(selectedIndex);
		}		
		// Called explicitly so the buttons are also disabled when the list is now empty and no
		// selection event fires.
		updateButtons();
	}

	/**
	 * Callback of the "Restore" button. Resets the project file sets
	 * to factory settings after confirmation and reloads the list.
	 */
	void restoreDefaults() {		
		if (JOptionPane.showConfirmDialog(this, 
				"OK to restore default project file sets to factory settings\n" +
				"(cannot be undone)?", "Confirm reset", JOptionPane.YES_NO_OPTION)
				== JOptionPane.YES_OPTION) {
			// The current list is saved before the settings are reset. The reset is called with
			// false and the list is then reloaded from the settings.
			saveEntries();
			store.resetXmiTranslations(false);
			reloadEntries();
		} 
	}	
	
	
	/**
	 * Reloads entries into the list model from the application settings.
	 */
	void reloadEntries() {
		// Copies are put into the model, so edits in the panel do not change the stored objects
		// until saveEntries is called.
		List<ProjectFileSet> xmiTrafos = store.getXmiTranslations();
		// The model is cleared before it is refilled, so reloading never leaves duplicate entries.
		entries.removeAllElements();
		for (int i=0; i < xmiTrafos.size(); i++) {
			ProjectFileSet entry = xmiTrafos.get(i);
			entries.addElement(new ProjectFileSet(entry));
		}		
		updateButtons();
	}
	
	/**
	 * Stores copies of the entries in the list model in the application settings.
	 */
	void saveEntries() {
		// Copies are stored so that later edits in the panel do not change the saved settings.
		List<ProjectFileSet> xmiTrafos = new ArrayList<ProjectFileSet>();
		for (int i=0; i < entries.size(); i++) {
			ProjectFileSet entry = entries.get(i);
			xmiTrafos.add(new ProjectFileSet(entry));
		}
		store.setXmiTranslations(xmiTrafos);
	}


	/**
	 * Inner JDialog subclass for creation and editing of project file set entries.
	 */
	public class ProjectFileSetEditor extends JDialog {  

		private static final long serialVersionUID = 8013349087969669110L;
		
		/**
		 * Data form panel and content components
		 */
		JPanel formPanel = new JPanel(new GridBagLayout());
		JButton okButton = new JButton();
		JTextField nameField = new JTextField();
		JTextField xmiVersionField = new JTextField();
		JTextField xmiTransformField = new JTextField();
		JTextField exporterField = new JTextField();
		JTextField exporterVersionField = new JTextField();
		JTextField metricsFileField = new JTextField();
		JTextField metamodelFileField = new JTextField();
		JCheckBox autoSelectCheck = new JCheckBox();		

		/**
		 * Open read-only entries for viewing only.
		 */
		boolean readOnly;
		
		/**
		 * Button callback status info
		 */
		boolean confirmed = false;
		
		GraphFileChooser fileChooser;	
		
		/**
		 * Constructor that sets up the layout of the form.
		 * 
		 * @param owner  the parent dialog for modal operation
		 */
		public ProjectFileSetEditor(Dialog owner) {
			// The editor is modal and owned by the panel's parent dialog.
			super(owner);
			try {
				buildForm();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Build the form panel.
		 */
		private void buildForm() {
			// Because the dialog is modal, setVisible(true) blocks the caller until OK or Cancel
			// hides it, so callers can read isConfirmed right afterwards.
			this.setModal(true);
			this.setTitle("Project File Set Editor");
			
			fileChooser = new GraphFileChooser();
			fileChooser.addChoosableFileFilter(new XmiFileFilter());
			fileChooser.setApproveButtonToolTipText("Select this file");
			
			JLabel nameLabel = new JLabel();
			nameLabel.setText("Name of entry: ");
			nameLabel.setDisplayedMnemonic('N');
			nameLabel.setLabelFor(nameField);
			nameField.addKeyListener(new EditorKeyListener());
			nameField.setToolTipText("A descriptive name for this project file set.");
			
			xmiTransformField.setToolTipText("Location of the XMI Transformation File.");
			xmiTransformField.addKeyListener(new EditorKeyListener());
			UiUtils.setPreferredWidth(xmiTransformField, 260);
			
			JLabel xmiTransformLabel = new JLabel();
			xmiTransformLabel.setText("XMI Transformation File: ");
			xmiTransformLabel.setDisplayedMnemonic('T');
			xmiTransformLabel.setLabelFor(xmiTransformField);
			
			JButton xmiTransformButton = new JButton();
			xmiTransformButton.setText("Browse...");
			xmiTransformButton.setMnemonic('B');
			xmiTransformButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					browseTransformation();
				}
			});
			
			JLabel xmiVersionLabel = new JLabel("XMI Version(s): ");
			xmiVersionLabel.setDisplayedMnemonic('X');
			xmiVersionLabel.setLabelFor(xmiVersionField);
			xmiVersionField.addKeyListener(new EditorKeyListener());
			xmiVersionField.setToolTipText("XMI versions and/or version-namespaces handled by the XMI transformation file.");
			
			exporterField.setToolTipText("Name of the XMI exporter handled by the XMI transformation file.");
			JLabel exporterLabel = new JLabel("Exporter: ");
			exporterLabel.setDisplayedMnemonic('E');
			exporterLabel.setLabelFor(exporterField);
			
			exporterVersionField.setToolTipText("Version of the XMI exporter handled by the XMI transformation file.");
			JLabel exporterVersionLabel = new JLabel("Exporter Version(s): ");
			exporterVersionLabel.setDisplayedMnemonic('V');
			exporterVersionLabel.setLabelFor(exporterVersionField);			
			
			JLabel metricsFileLabel = new JLabel("Metric definition file: ");
			metricsFileLabel.setDisplayedMnemonic('M');
			metricsFileLabel.setLabelFor(metricsFileField);			
			metricsFileField.setToolTipText("Location of the metrics definition file.");
			metricsFileField.addKeyListener(new EditorKeyListener());
			
			JButton metricsFileButton = new JButton("Browse...");
			metricsFileButton.setMnemonic('W');
			metricsFileButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					browseMetrics();
				}
			});
			
			JLabel metamodelFileLabel = new JLabel("Metamodel definition file: ");
			metamodelFileLabel.setDisplayedMnemonic('D');
			metamodelFileLabel.setLabelFor(metamodelFileField);			
			metamodelFileField.setToolTipText("Location of the metamodel definition file.");
			metamodelFileField.addKeyListener(new EditorKeyListener());
			
			JButton metamodelFileButton = new JButton("Browse...");
			metamodelFileButton.setMnemonic('R');
			metamodelFileButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					browseMetamodel();
				}
			});						
			
			autoSelectCheck.setToolTipText("Should this file set be considered when MisaZo automatically " +
					"determines the project file set to use?");
			JLabel autoSelectLabel = new JLabel("Auto-selectable: ");
			autoSelectLabel.setDisplayedMnemonic('A');
			autoSelectLabel.setLabelFor(autoSelectCheck);
			
			// Form buttons
			okButton.setText("OK");
			okButton.setMnemonic('O');
			okButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// confirmed is set before the dialog is hidden, because hiding it unblocks the
					// caller that reads it.
					confirmed = true;
					setVisible(false);
				}
			});
			
			JButton cancelButton = new JButton("Cancel");
			cancelButton.setMnemonic('C');
			cancelButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// Reset explicitly, because the same editor instance is reused for every
					// entry.
					confirmed = false;
					setVisible(false);
				}
			});	
			
			JButton helpButton = new JButton("Help");
			helpButton.setMnemonic('H');
			helpButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					showHelp();
				}
			});	
			// F1 opens help from anywhere in the dialog window, not only when the Help button has
			// focus.
			helpButton.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "HELP");
			helpButton.getActionMap().put("HELP", new AbstractAction(){
				private static final long serialVersionUID = 3469583236958760082L;

				public void actionPerformed(ActionEvent e) {
					showHelp();
				}
			});
			
			JPanel buttonPanel = new JPanel();
			buttonPanel.add(okButton, null);
			buttonPanel.add(helpButton, null);
			buttonPanel.add(cancelButton, null);
			
			// Setup empty form for entering project file entry
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			c.weighty = 1.0;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.EAST;
			addToForm(nameLabel, c, 0, 0);
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			addToForm(nameField, c, 1, 0);
			
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			c.anchor = GridBagConstraints.EAST;
			addToForm(xmiTransformLabel, c, 0, 1);
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			addToForm(xmiTransformField, c, 1, 1);
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			addToForm(xmiTransformButton, c, 2, 1);
			
			c.anchor = GridBagConstraints.EAST;
			addToForm(xmiVersionLabel, c, 0, 2);
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			addToForm(xmiVersionField, c, 1, 2);			
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			c.anchor = GridBagConstraints.EAST;
			addToForm(exporterLabel, c, 0, 3);
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			addToForm(exporterField, c, 1, 3);
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			c.anchor = GridBagConstraints.EAST;
			addToForm(exporterVersionLabel, c, 0, 4);
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			addToForm(exporterVersionField, c, 1, 4);			
			
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			c.anchor = GridBagConstraints.EAST;
			addToForm(metricsFileLabel, c, 0, 5);
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			addToForm(metricsFileField, c, 1, 5);			
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			addToForm(metricsFileButton, c, 2, 5);
			c.anchor = GridBagConstraints.EAST;
			addToForm(metamodelFileLabel, c, 0, 6);
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			addToForm(metamodelFileField, c, 1, 6);			
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			addToForm(metamodelFileButton, c, 2, 6);
			
			c.anchor = GridBagConstraints.EAST;
			addToForm(autoSelectLabel, c, 0, 7);
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			addToForm(autoSelectCheck, c, 1, 7);			
			
			// The button row spans all columns, which are 0 to 2.
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			addToForm(buttonPanel, c, 0, 8);
			
			this.getContentPane().add(formPanel);
			pack();		
		}
		
		/**
		 * Add component to form at specific coordinates.
		 * 
		 * @param component  the component to add
		 * @param c  the layout constraints; for spanning cells, set gridwidth/height
		 * @param x  the x coordinate; 0 is leftmost
		 * @param y  the y coordinate; 0 is topmost
		 */
		private void addToForm(Component component, GridBagConstraints c, int x, int y) {
			// The constraints object is shared and changed in place; the layout copies it when the
			// component is added, so later changes do not affect components already added.
			c.gridx = x;
			c.gridy = y;
			formPanel.add(component, c);
		}

		/**
		 * Callback for the browse button for the XMI transformation file.
		 */
		void browseTransformation() {
			// The OK button is updated after browsing because setting the path from code fires no
			// key events.
			fileChooser.chooseSaveFile("Choose XMI Transformation File", xmiTransformField);
			updateOkButton();
		}
		
		/**
		 * Callback for the browse button for the metamodel definition file.
		 */
		void browseMetamodel() {
			fileChooser.chooseSaveFile("Choose metamodel definition file", metamodelFileField);
			updateOkButton();
		}		
		
		/** 
		 * Callback for the browse button for selecting a metrics definition file.
		 */		
		void browseMetrics() {
			fileChooser.chooseSaveFile("Choose metrics definition file", metricsFileField);
			updateOkButton();
		}
		
		/**
		 * Initialize the form with an existing entry for editing.
		 * 
		 * @param entry  the project file set to edit
		 */
		public void setEntry(ProjectFileSet entry) {
			// The name comes from toString rather than getName, matching how entries appear in the
			// list box.
			nameField.setText(entry.toString());				
			xmiTransformField.setText(entry.getXmiTransFile());
			exporterField.setText(entry.getExporter());
			exporterVersionField.setText(entry.getExporterVersion());
			xmiVersionField.setText(entry.getXmiVersion());
			metamodelFileField.setText(entry.getMetaModelFile());
			metricsFileField.setText(entry.getMetricsFile());
			autoSelectCheck.setSelected(entry.isAutoSelect());
			// readOnly is written back by getEntry, so an edited read-only set stays read-only.
			readOnly = entry.isReadOnly();
			
			// Disable the descriptive fields on read-only entries; the file
			// locations remain editable.
			exporterField.setEnabled(!readOnly);
			xmiVersionField.setEnabled(!readOnly);
			exporterVersionField.setEnabled(!readOnly);
			nameField.setEnabled(!readOnly);
			autoSelectCheck.setEnabled(!readOnly);
			
			// The OK button and the confirmation are reset for the loaded values because the same
			// dialog is reused for every entry.
			confirmed = false;
			updateOkButton();
		}

		/**
		 * Returns the project file set entry being edited.
		 * Returns a new entry with the field values entered in the form.
		 * 
		 * @return the entry 
		 */
		public ProjectFileSet getEntry() {
			// A new object is always returned, so Cancel or a later edit never changes the entry
			// passed to setEntry.
			ProjectFileSet entry = new ProjectFileSet();
			entry.setName(nameField.getText());
			entry.setXmiVersion(xmiVersionField.getText());
			entry.setExporter(exporterField.getText());
			entry.setExporterVersion(exporterVersionField.getText());
			entry.setXmiTransFile(xmiTransformField.getText());
			entry.setMetaModelFile(metamodelFileField.getText());
			entry.setMetricsFile(metricsFileField.getText());
			entry.setReadOnly(readOnly);
			entry.setAutoSelect(autoSelectCheck.isSelected());
			return entry;			
		}	
		
		/**
		 * Get callback status as determined by which button ("OK", "Cancel") 
		 * was clicked in the dialog.
		 * 
		 * @return  true if "OK", false if "Cancel"
		 */
		public boolean isConfirmed() {
			return confirmed;
		}		
		
		/**
		 * Enable the OK button only when all required fields in the form
		 * are filled out.
		 */
		private void updateOkButton() {
			// The exporter fields and the auto-select check are optional; the other five fields
			// must not be empty. Text made only of spaces still counts as filled.
			okButton.setEnabled(
					!xmiVersionField.getText().equals("") &&
					!xmiTransformField.getText().equals("") &&
					!metamodelFileField.getText().equals("") &&
					!metricsFileField.getText().equals("") &&
					!nameField.getText().equals(""));
		}
		
		/**
		 * Call the user manual viewer for the online manual page on XML file sets
		 */
		void showHelp() {
			new ManualHelper().showManualPage("ProjDef.html", ProjectFileSetPanel.this);
		}
		
		/**
		 * Checks if the OK button should be enabled whenever a key stroke is received.
		 * This enables/disables the button when project file fields are changed by hand.
		 */
		public class EditorKeyListener implements KeyListener {

			/**
			 * All three key events are handled so the button state follows each key press
			 * immediately.
			 */
			public void keyPressed(KeyEvent e) {
				updateOkButton();
			}

			public void keyReleased(KeyEvent e) {
				updateOkButton();
			}

			public void keyTyped(KeyEvent e) {
				updateOkButton();
			}

		}
	
	}
	

}
