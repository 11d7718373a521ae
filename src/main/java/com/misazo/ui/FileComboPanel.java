package com.misazo.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

/** A panel with an editable combo box holding file paths, together with a 
 * button to pick a file through a file selection dialog. The combo box 
 * content serves as a short history of selected file paths.
 */
class FileComboPanel extends JPanel {
	private static final long serialVersionUID = 8130592472522423550L;
	//history size
	private static final int MAX_HISTORY = 5;
	//file selection combo
	private JComboBox<String> pathCombo = new JComboBox<>();
	//button to press to open file selection dialog
	private JButton browseButton = new JButton();
	//the file selection dialog
	private JFileChooser fileChooser = new JFileChooser();
	//file filters - need to remember these ourselves
	private ArrayList<FileFilter> filters = new ArrayList<>();
	
	/** Creates the panel with the given properties.
	 * @param label panel label (null for no label)
	 * @param mnemonic the shortcut letter for the label (used only if label != null)
	 * @param fcTitle title of the file selection dialog
	 * @param tip tool-tip to display for the combo box
	 * @param width the width of the combo box, set to zero to use preferred size
	 */
	public FileComboPanel(String label, char mnemonic, String fcTitle, String tip, int width) {
		//initialize layout
		setLayout(new GridBagLayout());
		// The label and button columns keep weightx 0, so the combo box, with weightx 1, takes all
		// extra horizontal space.
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 0;
		c.weighty = 1;
		c.gridx = 0;
		c.gridy = 0;
		
		//first cell: text label
		if (label != null && label.length() > 0) {
			JLabel l = new JLabel(label);
			l.setDisplayedMnemonic(mnemonic);
			l.setLabelFor(pathCombo);
			c.anchor = GridBagConstraints.EAST;
			add(l, c);
		}
		
		//second cell: path combo
		pathCombo.setEditable(true);
		if (width > 0)
			UiUtils.setScaledWidth(pathCombo, width);
		//set tool-tip
		pathCombo.setToolTipText(tip);
		//clear any existing items
		if (pathCombo.getItemCount() > 0)
			pathCombo.removeAllItems();
		// Any action on the combo, whether typing a path and pressing Enter or picking an entry,
		// moves the current path to the front of the history.
		pathCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addToHistory(getSelectedPath());
			}
		});
		pathCombo.setRenderer(new TooltipListCellRenderer());
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.gridx++;
		add(pathCombo, c);
		
		//third cell: plain button to open file selection dialog
		//set up file open dialog
		fileChooser.setDialogTitle(fcTitle);
		fileChooser.setApproveButtonText("OK");
		//setup button
		browseButton.setText("Browse");
		browseButton.setMargin(new Insets(2,2,2,2));
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browse();
			}
		});
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.gridx++;
		add(browseButton, c);
	}
	
	/**
	 * Creates the panel with the given properties and no label.
	 * @param fcTitle title of the file selection dialog
	 * @param tip tool-tip to display for the combo box
	 * @param width the width of the combo box, set to zero to use preferred size
	 */
	public FileComboPanel(String fcTitle, String tip, int width) {
		// The mnemonic is ignored because no label is created when the label is null.
		this(null, '-', fcTitle, tip, width);
	}
	
	/**
	 * Adds the given file filter to the file selection dialog.
	 * @param ff the file filter to add
	 */
	public void addFilter(FileFilter ff) {
		// The filter is also kept in our own list so browse can match it against the current path.
		fileChooser.addChoosableFileFilter(ff);
		filters.add(ff);
	}
	
	/**
	 * @return the currently selected path
	 */
	public String getSelectedPath() {
		// The combo is editable, so the result can be typed text that is not in the list, or null
		// when nothing is selected.
		return (String) pathCombo.getSelectedItem();
	}
	
	/**
	 * @return a list with the history items
	 */
	public ArrayList<String> getHistory() {
		ArrayList<String> items = new ArrayList<>();
		//collect all non-null items of the combo box
		for (int i = 0; i < pathCombo.getItemCount(); i++)
			if (pathCombo.getItemAt(i) != null)
				items.add(pathCombo.getItemAt(i));
		return items;
	}

	/** Initializes the combo box with the given items and selects 
	 * the given one.
	 * @param selected the item to select
	 * @param items the items to add
	 */
	public void setItems(String selected, ArrayList<String> items) {
		//initialize combo box
		if (pathCombo.getItemCount() > 0)
			pathCombo.removeAllItems();
		for (int i = 0; i < items.size(); i++)
			pathCombo.addItem(items.get(i).toString());
		pathCombo.setSelectedItem(selected);
	}

	/**
	 * Adds the path to the history
	 * @param path the path to add
	 */
	public void addToHistory(String path) {
		// Null and empty paths leave the history untouched.
		if (path == null)
			return;
		if (path.length() == 0)
			return;
		
		//copy the other existing items
		ArrayList<String> oldItems = new ArrayList<>();
		// Existing entries equal to the new path are dropped, so that path appears only once, at
		// the top.
		for (int i = 0; i < pathCombo.getItemCount(); i++)
			if (!path.equals(pathCombo.getItemAt(i).toString()))
				oldItems.add(pathCombo.getItemAt(i));
		//re-populate combo box, selected path first
		pathCombo.removeAllItems();
		pathCombo.addItem(path);
		// At most MAX_HISTORY older entries are kept besides the new one, so the list holds up to
		// 6 paths.
		for (int i = 0; i < oldItems.size() && i < MAX_HISTORY; i++)
			pathCombo.addItem(oldItems.get(i));
		// Selecting index 0 shows the path just added in the editor.
		pathCombo.setSelectedIndex(0);
	}
	
	//open a file open dialog to select a file
	void browse() {
		// The current text is used as the starting file, so the dialog opens in its folder; with
		// no text it opens in the default folder.
		File current = new File(getSelectedPath() == null ? "" : getSelectedPath());
		fileChooser.setSelectedFile(current);
		//choose filter to match selected file
		for (FileFilter ff : filters)
			if (ff.accept(current)) {
				// The first added filter that accepts the current file becomes active; if none
				// does, the dialog keeps its current filter.
				fileChooser.setFileFilter(ff);
				break;
			}
		//process entered file
		if (fileChooser.showOpenDialog(getParent()) == JFileChooser.APPROVE_OPTION)
			addToHistory(fileChooser.getSelectedFile().getAbsolutePath());
	}
}
