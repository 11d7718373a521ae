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

import com.misazo.config.AppSettings;
import com.misazo.export.FileFilterFactory;
import com.misazo.export.FileFilterSpec;

/**
 * ExportOptionsPanel configures a JFileChooser for data export
 * with an accessory to select whether the data should be
 * written to a single file or several files, and whether to sanitize it.
 */
public class ExportOptionsPanel
{
    /** file dialog to be configured */
    JFileChooser fileChooser;
    /** application main frame */
    Frame owner;
    /** radio button for export to one file option */
    JRadioButton oneFileRadio;
    /** radio button for export to several files option */
    JRadioButton separateFilesRadio;
    /** sanitize checkbox */
    JCheckBox sanitizeBox;
    /** application settings */
    AppSettings settings;

    /**
     * Create the configured file chooser.
     * @param frame application main frame for modal dialog
     */
    public ExportOptionsPanel(Frame frame)
    {
    	oneFileRadio = new JRadioButton("one file", true);
        separateFilesRadio = new JRadioButton("separate files", false);
        sanitizeBox = new JCheckBox();
        settings = AppSettings.getInstance();
        owner = frame;
        // Any exception from buildUi is only printed, and construction still completes. In that
        // case fileChooser can be left unset.
        try
        {
            buildUi();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Create UI panels and add to dialog.
     */
    private void buildUi() 
    {
        separateFilesRadio.setToolTipText("Save each table in separate file");
        separateFilesRadio.setMnemonic('F');
        oneFileRadio.setToolTipText("Write all tables to one file");
        oneFileRadio.setMnemonic('O');
        
        sanitizeBox.setToolTipText("Supress output of model element names");
        sanitizeBox.setText("Sanitize data");
        sanitizeBox.setMnemonic('D');

        JButton helpButton = new JButton("Help");
        helpButton.setMnemonic('H');
        helpButton.addActionListener(new ActionListener() {
        	@Override
			public void actionPerformed(ActionEvent ae)
        	{
        	    showHelp();
        	}
        });
        // WHEN_IN_FOCUSED_WINDOW makes F1 open help wherever focus is inside the chooser dialog,
        // not only on the button.
        helpButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_F1,0), "HELP");
        helpButton.getActionMap().put("HELP", new AbstractAction() {
            private static final long serialVersionUID = -5032708096067864612L;

            @Override
			public void actionPerformed(ActionEvent event) {
                
                showHelp();
            } 
        });

        Box exportSelectionBox;
        Box sanitizeSelectionBox;
        JPanel buttonPanel;

        exportSelectionBox = Box.createVerticalBox(); 
        exportSelectionBox.add(new JLabel("Export tables to:"));	
        exportSelectionBox.add(oneFileRadio);
        exportSelectionBox.add(separateFilesRadio);
        exportSelectionBox.setBorder(BorderFactory.createRaisedBevelBorder());

        sanitizeSelectionBox = Box.createVerticalBox();
        sanitizeSelectionBox.add(sanitizeBox);
        sanitizeSelectionBox.setBorder(BorderFactory.createRaisedBevelBorder());

        buttonPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        buttonPanel.add(exportSelectionBox, constraints);
        constraints.gridy++;
        buttonPanel.add(sanitizeSelectionBox, constraints);
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.NONE;
        buttonPanel.add(helpButton, constraints);
        constraints.gridy++;
        // This filler panel takes all remaining height, which keeps the option boxes and the help
        // button at the top of the accessory.
        constraints.weighty = 1.0D;
        constraints.fill = GridBagConstraints.BOTH;
        buttonPanel.add(new JPanel(), constraints);
        buttonPanel.validate();

        fileChooser = new JFileChooser();
        fileChooser.setAccessory(buttonPanel);
        fileChooser.setDialogTitle("Export Data Tables");
        // a save dialog from the start, so showSaveDialog keeps the button text
        fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        fileChooser.setApproveButtonText("Export");

        // One filter is added per registered export format.
        for (String format : FileFilterFactory.getFormatNames()) {
            FileFilterSpec exporter = FileFilterFactory.createExporter(format);
            fileChooser.addChoosableFileFilter(MatcherFileFilter.get(exporter
                    .getExtension()));
        }
        // Without the accept-all filter, only MatcherFileFilters can be chosen. getSelectedFormat
        // depends on that cast.
        fileChooser.removeChoosableFileFilter(fileChooser.getAcceptAllFileFilter());

        // The default filter is picked from the last export path. For example, "C:\out\data.csv"
        // gives "csv", which is used only if getFormat accepts it; otherwise "txt" is used. A dot
        // at position 0 is ignored.
        String ext = "txt";
        int i = settings.getExportDialogPath().lastIndexOf(".");
        if (i > 0)
        {
            // i+1 to strip out the dot
            String s = settings.getExportDialogPath().substring(i + 1, settings.getExportDialogPath().length());
            if (FileFilterFactory.createExporter(s) != null)
                ext = s;
        }
        fileChooser.setFileFilter(MatcherFileFilter.get(ext));
        try
        {
            // A stored path the chooser cannot use is ignored, so dialog setup still finishes.
            fileChooser.setSelectedFile(new File(settings.getExportDialogPath()));
        } catch (Exception ex)
        {
        	// ignored
        }
        // Both buttons are set explicitly from the stored option before they are grouped.
        oneFileRadio.setSelected(settings.isExportOneFile());
        separateFilesRadio.setSelected(!settings.isExportOneFile());
        ButtonGroup bg = new ButtonGroup();
        bg.add(oneFileRadio);
        bg.add(separateFilesRadio);
    }
    
    /**
     * Show dialog to select export file location and additional options.
     * If the user confirms the dialog, the one-file option and new save path
     * are registered in the settings and <code>true</code>
     * is returned; otherwise <code>false</code> is returned.
     * @param dialogTitle title for dialog window
     * @param sanitizeAllowed whether the sanitize option can be selected
     * @return <code>true</code> if user approves selection
     */
    public boolean confirmSave(String dialogTitle, boolean sanitizeAllowed)
    {
    	fileChooser.setDialogTitle(dialogTitle);
    	sanitizeBox.setEnabled(sanitizeAllowed);
        int retval = fileChooser.showSaveDialog(owner);
        if (retval == JFileChooser.APPROVE_OPTION)
        {
        	// The path and file option are stored only when the user approves. A cancel leaves the
        	// settings unchanged. The sanitize state is never stored.
        	settings.setExportDialogPath(fileChooser.getSelectedFile().getAbsolutePath());
        	settings.setExportOneFile(isOneFile());
        	return true;
        }
        return false;
    }
    
    public boolean isOneFile()
    {
        return oneFileRadio.isSelected();
    }

    public boolean isSanitized()
    {
        return sanitizeBox.isSelected();
    }

    public String getSelectedPath()
    {
        // This is meaningful after confirmSave has returned true.
        return fileChooser.getSelectedFile().getAbsolutePath();
    }

    public FileFilterSpec getSelectedFormat()
    {
        // This cast holds because the accept-all filter was removed.
        return ((MatcherFileFilter) fileChooser.getFileFilter()).getMatcher();
    }

    /**
     * Invoke the help dialog.
     */
    void showHelp()
    {
        ManualHelper helper = new ManualHelper();
        helper.showManualPage("ExMetrics.html", fileChooser);
    }

}
