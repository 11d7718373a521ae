/*
 * Swing panel for editing general application settings held in the shared AppSettings instance:
 * three on/off options, a choice between the system browser and a custom browser executable, and a
 * choice between the default and a custom help location. The constructor builds the controls and
 * then copies the current AppSettings values into them. saveSettings writes the three flags back
 * and hands the browser and help part to saveHelpSettings, which adds a trailing slash to the help
 * path when it has none. Both Browse buttons share one GraphFileChooser and set its selection mode
 * again before each use.
 */
package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import com.misazo.config.AppSettings;

/**
 * UI component for general application settings
 */
public class GeneralSettingsPanel extends JPanel {
    
    /**
     * Each checkbox maps to one AppSettings flag: drag and drop to EnableDnD, auto-size to
     * ResizeCols, maximized to OpenMaximized. loadSettings and saveSettings must keep this pairing
     * in step.
     */
    JCheckBox dragDropCheckBox = new JCheckBox();
    JCheckBox autoSizeCheckBox = new JCheckBox();
    JCheckBox maximizedCheckBox = new JCheckBox();
    
    // help configuration 
    JRadioButton systemBrowserRadio = new JRadioButton();
    /**
     * Grouped with systemBrowserRadio in buildLayout. Only the system radio's state is stored, so
     * this radio is read back as the negation of that flag.
     */
    JRadioButton customBrowserRadio = new JRadioButton();
    /**
     * The custom browser path is saved whichever radio is selected, so it survives switching back
     * to the system browser.
     */
    JTextField browserPathField = new JTextField();
    JRadioButton defaultHelpRadio = new JRadioButton();
    JRadioButton customHelpRadio = new JRadioButton();
    /**
     * saveHelpSettings makes sure the stored value ends with a slash or separator, even when the
     * user typed it without one.
     */
    JTextField helpPathField = new JTextField();
    
    // file chooser for custom browser and help location
    GraphFileChooser fileChooser = new GraphFileChooser();


    /**
     * Construct panel.
     */
    public GeneralSettingsPanel() {
        // Any exception is printed and swallowed, so a failure in buildLayout also skips
        // loadSettings and leaves the controls at their initial values.
        try {
            buildLayout();
            loadSettings();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }                                   
    }
    
    /**
     * Assemble panel layout.
     */
    private void buildLayout() throws Exception {
        
        // build miscellaneous settings panels
        autoSizeCheckBox.setText("Auto-size table columns to optimal width");
        // Mnemonics give Alt+letter access; the nine letters used in this panel (A, S, E, Y, B, R,
        // F, L, W) are all different.
        autoSizeCheckBox.setMnemonic('A');
        maximizedCheckBox.setText("Start application with maximized window");
        maximizedCheckBox.setMnemonic('S');
        dragDropCheckBox.setText("Enable file drag and drop (requires restart)");
        dragDropCheckBox.setMnemonic('E');    
        
        JPanel miscPanel = new JPanel(new GridBagLayout());
        miscPanel.setBorder(BorderFactory.createTitledBorder("Miscellaneous"));
        
        // build help launch configuration panel        
        systemBrowserRadio.setText("Use system browser");
        systemBrowserRadio.setMnemonic('Y');  
        customBrowserRadio.setText("Use custom browser:");
        customBrowserRadio.setMnemonic('B');
        ButtonGroup browserGroup = new ButtonGroup();
        browserGroup.add(systemBrowserRadio);
        browserGroup.add(customBrowserRadio);
                
        JButton browseBrowserButton = new JButton("Browse...");
        browseBrowserButton.setMnemonic('R');
        // Sets FILES_ONLY on every click because the help Browse button leaves the shared chooser
        // in DIRECTORIES_ONLY mode.
        browseBrowserButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    fileChooser.chooseSaveFile(
                        "Choose custom web browser executable", 
                        browserPathField);
                }                
            }
        );        
        
        defaultHelpRadio.setText("Use default help file location");
        defaultHelpRadio.setMnemonic('F');
        // Counting from zero, index 17 in "Use default help file location" is the f of "file".
        // Without this call the underline would fall on the first f, the one in "default" at index
        // 6.
        defaultHelpRadio.setDisplayedMnemonicIndex(17);
        customHelpRadio.setText("Use custom location:");
        customHelpRadio.setMnemonic('L');
        ButtonGroup helpGroup = new ButtonGroup();
        helpGroup.add(defaultHelpRadio);
        helpGroup.add(customHelpRadio);        
                
        JButton browseHelpButton = new JButton("Browse...");
        browseHelpButton.setMnemonic('W');
        browseHelpButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    // The help field's text is given a trailing File.separator only when
                    // chooseSaveFile returns true. saveHelpSettings then sees the separator and
                    // adds nothing more.
                    if (fileChooser.chooseSaveFile("Choose custom user manual location", helpPathField)) {
                        // make sure path ends with file separator
                        helpPathField.setText(helpPathField.getText() + File.separator);
                    }
                }                
            }
        );
        
        JPanel helpPanel = new JPanel(new GridBagLayout());
        helpPanel.setBorder(BorderFactory.createTitledBorder("Help Launch Configuration"));
                
        // assemble miscellaneous settings panel
        GridBagConstraints con1 = new GridBagConstraints();
        // With weightx 1 and HORIZONTAL fill each checkbox stretches across the titled panel. Only
        // gridy changes, which stacks the three boxes in one column. GridBagLayout copies the
        // constraints on add, so reusing con1 is fine.
        con1.weightx = 1.0;
        con1.weighty = 1.0;
        con1.gridx = 0;
        con1.gridy = 0;
        con1.gridheight = 1;
        con1.gridwidth = 1;
        con1.anchor = GridBagConstraints.WEST;   
        con1.fill = GridBagConstraints.HORIZONTAL;
        miscPanel.add(autoSizeCheckBox, con1);
        con1.gridy++;
        miscPanel.add(maximizedCheckBox, con1);
        con1.gridy++;
        miscPanel.add(dragDropCheckBox, con1);
        
        // assemble help settings panel
        GridBagConstraints con2 = new GridBagConstraints();
        con2.weightx = 0.0;
        con2.weighty = 1.0;
        con2.gridx = 0;
        con2.gridy = 0;
        con2.anchor = GridBagConstraints.WEST;        
        // A width of 3 spans the radio, field and button columns, so a radio without a field gets
        // a full row.
        con2.gridwidth = 3;
        helpPanel.add(systemBrowserRadio, con2);
        con2.gridy++;
        con2.gridwidth = 1;
        helpPanel.add(customBrowserRadio, con2);        
        con2.anchor = GridBagConstraints.CENTER;
        con2.fill = GridBagConstraints.HORIZONTAL;
        // Only the text field has weight 1, so it takes all extra width while the radio label and
        // Browse button keep their preferred size.
        con2.weightx = 1.0;
        con2.gridx++;
        helpPanel.add(browserPathField, con2);                        
        con2.anchor = GridBagConstraints.WEST;
        con2.fill = GridBagConstraints.NONE;
        con2.weightx = 0.0;
        con2.gridx++;
        helpPanel.add(browseBrowserButton, con2);
        con2.gridy++;
        // Back to column 0 for the two help rows, which repeat the browser rows' pattern: a
        // full-width radio, then radio, field, button.
        con2.gridx = 0;
        con2.gridwidth = 3;
        helpPanel.add(defaultHelpRadio, con2);
        con2.gridy++;
        con2.gridwidth = 1;
        helpPanel.add(customHelpRadio, con2);
        con2.anchor = GridBagConstraints.CENTER;
        con2.fill = GridBagConstraints.HORIZONTAL;
        con2.weightx = 1.0;
        con2.gridx++;
        helpPanel.add(helpPathField, con2);                       
        con2.anchor = GridBagConstraints.WEST;
        con2.fill = GridBagConstraints.NONE;
        con2.weightx = 0.0;
        con2.gridx++;
        helpPanel.add(browseHelpButton, con2);
        
        // assemble main panel
        Box mainBox = Box.createVerticalBox();
        mainBox.add(miscPanel, null);
        mainBox.add(helpPanel, null);
        
        this.setLayout(new BorderLayout());
        // NORTH keeps the stacked panels at their natural height at the top instead of stretching
        // them to fill the dialog.
        this.add(mainBox, BorderLayout.NORTH);    
    }
    
    /**
     * Persit current settings.
     */
    public void saveSettings() {
        AppSettings settings = AppSettings.getInstance();
        
        settings.setEnableDnD(dragDropCheckBox.isSelected());
        settings.setResizeCols(autoSizeCheckBox.isSelected());
        settings.setOpenMaximized(maximizedCheckBox.isSelected());        
        saveHelpSettings(settings);
    }
    
    /**
     * Persist help/browser settings.
     * 
     * @param settings application settings.
     */
    void saveHelpSettings(AppSettings settings) {
        // True means the system browser. The custom path is stored alongside, so switching radios
        // later still finds it.
        settings.setUseDefaultBrowser(systemBrowserRadio.isSelected());
        settings.setCustomBrowser(browserPathField.getText());
        settings.setUseDefaultHelpLocation(defaultHelpRadio.isSelected());
        
        // fix help location path to always end with a separator
        String location = helpPathField.getText();
        // Accepts either ending as already terminated, otherwise appends '/': "/opt/manual"
        // becomes "/opt/manual/", and on Windows "C:\docs" becomes "C:\docs/", while "C:\docs\"
        // stays as it is.
        if (!location.endsWith(File.separator) && !location.endsWith("/")) {
            location += '/';
        }
        settings.setCustomHelpLocation(location);        
    }

    /**
     * Read current state from persistent settings.
     */
    public void loadSettings() {
        AppSettings settings = AppSettings.getInstance();

        autoSizeCheckBox.setSelected(settings.isResizeCols());
        maximizedCheckBox.setSelected(settings.isOpenMaximized());
        dragDropCheckBox.setSelected(settings.isEnableDnD());
        // Each radio pair is set from one flag, selected and negated, so exactly one radio of the
        // pair shows as chosen.
        systemBrowserRadio.setSelected(settings.isUseDefaultBrowser());
        customBrowserRadio.setSelected(!settings.isUseDefaultBrowser());
        browserPathField.setText(settings.getCustomBrowser());
        defaultHelpRadio.setSelected(settings.isUseDefaultHelpLocation());
        customHelpRadio.setSelected(!settings.isUseDefaultHelpLocation());
        helpPathField.setText(settings.getCustomHelpLocation());        
    }
    
}
