/*
 * Asks for a target file, starting from the path in a text field; on approval it writes the chosen
 * absolute path back to that field and returns true, otherwise false.
 */
package com.misazo.ui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

class GraphFileChooser extends JFileChooser {

  private static final long serialVersionUID = 7508505794820716876L;

  public boolean chooseSaveFile(String title, JTextField nameField) {
    setSelectedFile(new File(nameField.getText()));
    setDialogTitle(title);
    setApproveButtonText("OK");
    int rc = showOpenDialog(nameField.getParent());
    if (rc == JFileChooser.APPROVE_OPTION) {
      nameField.setText(getSelectedFile().getAbsolutePath());
      return true;
    }
    return false;
  }
}
