package com.misazo.ui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * Wrapper around <code>JFileChooser</code> that adds methods to
 * make code using it somewhat less unwieldy.
 */
class FileChooser extends JFileChooser {

	/**
	 * Browse for a file name.
	 * @param title The dialog title.
	 * @param field JTextField to store the selected path in.
	 * @return <code>true</code> if a file was selected and
	 *   the text field updated.
	 */
	public boolean browseInto(String title, JTextField field) {
		// Starts the chooser at the path currently in the field.
		setSelectedFile(new File(field.getText()));
		setDialogTitle(title);
		setApproveButtonText("OK");
		// The dialog is parented to the field's container. Only on approval is the field
		// overwritten with the absolute path; on cancel it stays unchanged.
		if (showOpenDialog(field.getParent()) == FileChooser.APPROVE_OPTION) {
			field.setText(getSelectedFile().getAbsolutePath());
			return true;
		} else {
			return false;
		}
	}
}
