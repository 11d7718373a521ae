/*
 * Wraps a JFileChooser save dialog with an accessory panel of export options: one file versus
 * separate files, a sanitize check box and a help button. buildUi runs once from the constructor.
 * It adds one file filter per export format name and preselects the format and path remembered in
 * AppSettings. confirmExport then shows the dialog and, only on approval, stores the chosen path
 * and file mode back into the settings; the getters read the chooser and controls afterwards.
 */
package com.misazo.ui;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

import com.misazo.export.FileFilterFactory;
import com.misazo.export.FileFilterSpec;
import com.misazo.config.AppSettings;

/**
 * Export options dialog. Uses the JFileChooser with an accessory component.
 */
public class ExportOptionsDialog {

    JFileChooser fileChooser;
    Frame owner;
    JRadioButton oneFileButton = new JRadioButton("one file", true);
    JRadioButton separateFilesButton = new JRadioButton("separate files", false);
	JCheckBox sanitizeBox = new JCheckBox();
	/**
	 * Shared settings supply the last export path and file mode, and confirmExport writes them
	 * back.
	 */
	AppSettings settings = AppSettings.getInstance();
    
	/**
	 * Create a new options dialog.
	 * 
	 * @param frame main application frame - may be null
	 */
	public ExportOptionsDialog(Frame frame) {
		owner = frame;
		// If building the UI throws, the stack trace is printed and the dialog object is still
		// created.
		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Build file chooser dialog.
	 */
	private void buildUi() throws Exception {
        
		separateFilesButton.setToolTipText("Save each table in separate file");
        separateFilesButton.setMnemonic('F');
        oneFileButton.setToolTipText("Write all tables to one file");
        oneFileButton.setMnemonic('O');
        sanitizeBox.setToolTipText("Supress output of model element names");
        sanitizeBox.setText("Sanitize data");
        sanitizeBox.setMnemonic('D');
		JButton helpButton = new JButton("Help");
        helpButton.setMnemonic('H');
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
            	showHelp();
            }
        });
        
        // help activation with F1 key
        helpButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "HELP");
        // The F1 binding works while any component in the chooser's window has focus, and it runs
        // the same help action as the button.
        helpButton.getActionMap().put("HELP", new AbstractAction() {
    		public void actionPerformed(ActionEvent e) {
            	showHelp();
    		}
       });

        Box p = Box.createVerticalBox();
        p.add(new JLabel("Export tables to:"));
    	p.add(oneFileButton);
        p.add(separateFilesButton);
        p.setBorder(BorderFactory.createRaisedBevelBorder());
        Box p2 = Box.createVerticalBox();
        p2.add(sanitizeBox);
		p2.setBorder(BorderFactory.createRaisedBevelBorder());

		JPanel accessory = new JPanel(new GridBagLayout());
		GridBagConstraints cc = new GridBagConstraints();
		cc.gridx = 0;
		cc.gridy = 0;
		cc.weightx = 1.0;
		cc.weighty = 0.0;
		cc.insets = new Insets(2, 2, 2, 2);
		cc.anchor = GridBagConstraints.NORTHWEST;
		cc.fill = GridBagConstraints.HORIZONTAL;
		accessory.add(p, cc);
		cc.gridy++;
		accessory.add(p2, cc);
		cc.gridy++;
		cc.anchor = GridBagConstraints.CENTER;
		cc.fill = GridBagConstraints.NONE;
		accessory.add(helpButton, cc);
		cc.gridy++;
		// The final empty panel takes all extra vertical space, so the option boxes and the help
		// button stay at the top.
		cc.weighty = 1.0;
		cc.fill = GridBagConstraints.BOTH;
		accessory.add(new JPanel(), cc);
		
		// prepare the file chooser
        accessory.validate();
        fileChooser = new JFileChooser();
        fileChooser.setAccessory(accessory);
        fileChooser.setDialogTitle("Export Data Tables");
        fileChooser.setApproveButtonText("Export");

        // define file filters - one for each export format
        String[] formats = FileFilterFactory.getFormatNames().toArray(new String[0]);
        for (int i = 0; i < formats.length; i++) {
        	FileFilterSpec filter = FileFilterFactory.createExporter(formats[i]);
            // Filters are looked up by extension, the same key used below to preselect a format.
            CachedFileFilter ff = CachedFileFilter.getInstance(filter.getExtension());
            fileChooser.addChoosableFileFilter(ff);
        } 
        // Without the accept-all filter, every selectable filter is a CachedFileFilter, which is
        // what the cast in getSelectedFormat relies on.
        fileChooser.removeChoosableFileFilter(
        		fileChooser.getAcceptAllFileFilter());
        String format = "txt";
        
        // attempt to obtain format from last selected file name
        int point = settings.getExportDialogPath().lastIndexOf(".");
        if (point > 0) {
        	format = settings.getExportDialogPath().substring(point + 1, 
        			settings.getExportDialogPath().length());
        	if (FileFilterFactory.createExporter(format) == null) {
        		format = "txt";
        	} 
        }
        
		fileChooser.setFileFilter(CachedFileFilter.getInstance(format));
		// Any failure while setting the remembered file is ignored, leaving the chooser's default
		// selection.
		try {
			fileChooser.setSelectedFile(new File(settings.getExportDialogPath()));
		} catch (Exception e) {}
		// Both radio buttons are set explicitly from the saved mode before they are grouped.
		oneFileButton.setSelected(settings.isExportOneFile());
		separateFilesButton.setSelected(! settings.isExportOneFile());

        ButtonGroup bg = new ButtonGroup();
        bg.add(oneFileButton);
        bg.add(separateFilesButton);
	}
	
	/**
     * Show options and file selection dialog and obtain user selection.
     * 
     * @param sanitizeAllowed if true, enable sanitize data option
     * @return user approved options
     */
	public boolean confirmExport(String title, boolean sanitizeAllowed) {
        
        fileChooser.setDialogTitle(title);
        // The sanitize box is enabled or disabled on each call, and the title given here replaces
        // the one set in buildUi.
        sanitizeBox.setEnabled(sanitizeAllowed);
		// Only an approved dialog updates the settings, and the sanitize choice is not saved.
		if (fileChooser.showSaveDialog(owner) == JFileChooser.APPROVE_OPTION) {
			settings.setExportDialogPath(
					fileChooser.getSelectedFile().getAbsolutePath());
			settings.setExportOneFile(isOneFile());
			return true;
		} else {
			return false;
		}
	}

	public boolean isOneFile() {
		return oneFileButton.isSelected();
	}
	
	public boolean isSanitized() {
		return sanitizeBox.isSelected();
	}

	public String getSelectedPath() {
		return fileChooser.getSelectedFile().getAbsolutePath();
	}
	
	public FileFilterSpec getSelectedFormat() {
		// The cast holds because buildUi leaves only CachedFileFilter instances in the chooser.
		CachedFileFilter ff = (CachedFileFilter)fileChooser.getFileFilter();
		return ff.getFilter();
	}
	
    void showHelp() {
    	ManualHelper tool = new ManualHelper();
       	// The button and F1 both open the same manual page, with the chooser passed as the second
       	// argument.
       	tool.showManualPage("ExMetrics.html", fileChooser);
    }

}
