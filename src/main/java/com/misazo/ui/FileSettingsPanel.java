/*
 * Builds a Swing options panel for file output: an overwrite prompt, the character encoding, the
 * CSV column separator and the quoting mode. It copies values between these controls and the
 * AppSettings singleton. The constructor builds the controls and then loads the current settings
 * into them. saveSettings writes them back. Quoting is stored as the string form of an
 * ExportOptions.QuoteMode and is matched to the combo box by index.
 */
package com.misazo.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.misazo.config.AppSettings;
import com.misazo.export.ExportOptions;

/**
 * Options tab for the analysis file settings.
 * @hidden
 */
public class FileSettingsPanel extends JPanel
{
    JCheckBox   overwriteCheck = new JCheckBox();
    JComboBox<String>   encodingBox;
    JComboBox<String>   quotesBox;
    JTextField  separatorField;
    /**
     * Indexed in step with the combo labels built in buildLayout: label i stands for quoteModes[i]
     * in both loadSettings and saveSettings, so the two orders must match.
     */
    ExportOptions.QuoteMode[] quoteModes =
    {
        ExportOptions.QuoteMode.NEVER,
        ExportOptions.QuoteMode.AS_NEEDED,
        ExportOptions.QuoteMode.ALWAYS
    };

    public FileSettingsPanel()
    {
        super();
        // The layout must exist before loadSettings, which writes into encodingBox, separatorField
        // and quotesBox. Any exception is printed and not rethrown, so the panel can end up only
        // partly built.
        try
        {
            buildLayout();
            loadSettings();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Build the panel.
     */
    private void buildLayout() throws Exception
    {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
        overwriteCheck.setText("Prompt user before overwriting an existing file");
        overwriteCheck.setMnemonic(KeyEvent.VK_P);
        
        // Create a list of available encodings.
        Map charSets = java.nio.charset.Charset.availableCharsets();
        // Three slots more than the number of available charsets leave room for the common names
        // placed first. Those names also appear again in the sorted full list, so they show up
        // twice in the combo box.
        String[] charSetNames = new String[charSets.size() + 3];
        Iterator it = charSets.keySet().iterator();
        
        // Make a few common values available at the top of the list.
        int pos = 0;
        charSetNames[pos++] = "ISO-8859-1";
        charSetNames[pos++] = "UTF-8";
        charSetNames[pos++] = "UTF-16";
        while (it.hasNext())
            charSetNames[pos++] = it.next().toString();
        encodingBox = new JComboBox<>(charSetNames);
        
        separatorField = new JTextField();

        String[] quoteNames = {"Never", "As needed", "Always"};
        quotesBox = new JComboBox<>(quoteNames);
        
        // The constraints object is reused for every add. GridBagLayout keeps a copy per
        // component, so each change below affects only the components added after it.
        GridBagConstraints bag = new GridBagConstraints();
        bag.weightx = 1;
        bag.weighty = 0;
        bag.insets = new Insets(2, 2, 2, 2);
        bag.gridheight = 1;
        bag.anchor = GridBagConstraints.WEST;
        JLabel encodingLabel = new JLabel("File encoding: ");
        encodingLabel.setDisplayedMnemonic(KeyEvent.VK_F);
        encodingLabel.setLabelFor(encodingBox);
        JLabel separatorLabel = new JLabel("CSV column separator: ");
        separatorLabel.setDisplayedMnemonic(KeyEvent.VK_S);
        separatorLabel.setLabelFor(separatorField);
        JLabel quotesLabel = new JLabel("Quotes in CSV/text: ");
        quotesLabel.setDisplayedMnemonic(KeyEvent.VK_Q);
        quotesLabel.setLabelFor(quotesBox);

        // Construct an inner panel. 
        JPanel innerPanel = new JPanel(new GridBagLayout());
        // Column 1 holds the input controls, stretched horizontally with weightx 1, in rows 0 to
        // 2.
        bag.gridwidth = 1;
        bag.fill = GridBagConstraints.HORIZONTAL;
        bag.gridx = 1;
        bag.gridy = 0;
        innerPanel.add(encodingBox, bag);
        bag.gridy++;
        innerPanel.add(separatorField, bag);
        bag.gridy++;
        innerPanel.add(quotesBox, bag);
        // Column 0 holds the labels at their natural size (weightx 0, no fill), in the same rows
        // as their controls.
        bag.gridx = 0;
        bag.gridy = 0;
        bag.fill = GridBagConstraints.NONE;
        bag.weightx = 0;
        innerPanel.add(encodingLabel, bag);
        bag.gridy++;
        innerPanel.add(separatorLabel, bag);
        bag.gridy++;
        innerPanel.add(quotesLabel, bag);
        bag.fill = GridBagConstraints.HORIZONTAL;
        bag.gridy++;
        // The check box spans both columns in row 3.
        bag.gridwidth = 2;
        innerPanel.add(overwriteCheck, bag);
        bag.gridy++;
        // An empty filler panel in row 4 takes all extra height (weighty 1), so the rows above
        // stay at the top.
        bag.fill = GridBagConstraints.BOTH;
        bag.weighty = 1.0;
        innerPanel.add(new JPanel(), bag);
        
        this.add(innerPanel);
    }
    
    public void saveSettings()
    {
        AppSettings settings = AppSettings.getInstance();
        settings.setWarnOverwrite(overwriteCheck.isSelected());
        // The combo box is not editable, so the selected item is one of the encoding names listed
        // in buildLayout.
        settings.setFileEncoding(encodingBox.getSelectedItem().toString());
        settings.setCsvColumnSeparator(separatorField.getText());
        // The selected index picks the QuoteMode whose string form is stored.
        settings.setQuoteOutput(quoteModes[quotesBox.getSelectedIndex()].toString());
    }
    
    public void loadSettings()
    {
        AppSettings settings = AppSettings.getInstance();
        overwriteCheck.setSelected(settings.isWarnOverwrite());
        // A non-editable JComboBox ignores setSelectedItem for a value not in its list, so an
        // unknown saved encoding leaves the current selection as it is.
        encodingBox.setSelectedItem(settings.getFileEncoding());
        separatorField.setText(settings.getCsvColumnSeparator());
        
        // Index 1 ("As needed") is the fallback when the stored value matches no mode, for example
        // when it is null or an unknown string.
        int quotesIndex = 1;
        String selectedQuotes = settings.getQuoteOutput();
        for (int i = 0; i < quoteModes.length; i++)
        {
            if (quoteModes[i].toString().equals(selectedQuotes))
                quotesIndex = i;
        }
        quotesBox.setSelectedIndex(quotesIndex);
    }

}
