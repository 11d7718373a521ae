/*
 * Swing panel that picks the input files for a measurement: the XMI source, a project file set
 * (automatic, or custom from a combo box), and optional overrides for the transformation,
 * metamodel and metrics files, each with a "use default" / "from file" radio pair beside a
 * FileComboPanel. The constructor only builds the layout. loadSettings fills the controls from
 * AppSettings and saveSettings writes them back, and both must be called explicitly. The setXxx
 * methods put a path into a chooser's history and, for override files, switch its pair to "from
 * file". A later loadSettings call resets those radios from the stored flags.
 */
package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import com.misazo.config.AppSettings;

/**
 * UI component for selecting project files to use
 * for a measurement.
 */
public class ProjectFilesPanel extends JPanel {
    
    // XMI source file components    
    FileComboPanel xmiChooser = new FileComboPanel(
        "Choose XMI design source file",
        "The XMI file that contains the design to be measured.",
        440);
        
    // metrics definition file components
    FileComboPanel metricsChooser = new FileComboPanel(
        "Choose metrics definition file",
        "The file defining the metrics to be measured.",
        -1);

    // metamodel defintion file components    
    FileComboPanel metamodelChooser = new FileComboPanel(
        "Choose metamodel definition file",
        "The file defining the MisaZo metamodel.",
        -1);

    // optional XMI transformation file components
    FileComboPanel transformChooser = new FileComboPanel(
        "Choose XMI transformation file",
        "The XMI transformation file to use.",
        -1);
    
    // project file sets
    JComboBox projectSetCombo = new JComboBox();
    /**
     * Automatic and Custom share projectSetGroup. Only Custom's state is saved, and it decides
     * whether the combo's entry is used.
     */
    JRadioButton automaticRadio = new JRadioButton();
    JRadioButton customRadio = new JRadioButton();
    
    // default / custom configuration selectors        
    JRadioButton useDefaultMetamodelRadio = new JRadioButton();
    /**
     * Each override has a default/from-file pair in its own ButtonGroup, so choosing one deselects
     * the other.
     */
    JRadioButton metamodelFromFileRadio = new JRadioButton();
    JRadioButton useDefaultTransformRadio = new JRadioButton();
    JRadioButton transformFromFileRadio = new JRadioButton();
    JRadioButton useDefaultMetricsRadio = new JRadioButton();
    JRadioButton metricsFromFileRadio = new JRadioButton();
    /**
     * The groups are filled near the end of buildLayout, after the default radios are
     * pre-selected, so each group starts with exactly one selected button.
     */
    ButtonGroup transformGroup = new ButtonGroup();
    ButtonGroup metamodelGroup = new ButtonGroup();
    ButtonGroup metricsGroup = new ButtonGroup();
    ButtonGroup projectSetGroup = new ButtonGroup();
    
    // file filters for the file choosers
    private XmiFileFilter xmlFilter = new XmiFileFilter();
    /**
     * Used only by the XMI source chooser. The three definition choosers share the single
     * xmlFilter instance.
     */
    private DefaultFileFilter xmiFilter = new DefaultFileFilter();
    private XmiFileFilter transformFilter = new XmiFileFilter();

    /**
     * Construct panel.
     */
    public ProjectFilesPanel() {
        // Exceptions from buildLayout are printed and swallowed, so the panel is still created,
        // possibly missing some parts.
        try {            
            buildLayout();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }       
    }
    
    /**
     * Set an initial XMI source path.
     */
    public void setXmiSource(String path) {
        // The XMI source has no default/from-file pair, so only the chooser history is updated.
        xmiChooser.addToHistory(path);
    }
    
    /**
     * Set an initial metamodel definition file.
     */
    public void setMetamodelFile(String path) {
        metamodelChooser.addToHistory(path);
        // Switches the pair to "from file" so the path just given counts as the metamodel
        // override.
        useDefaultMetamodelRadio.setSelected(false);
        metamodelFromFileRadio.setSelected(true);        
    }
    
    /**
     * Set an initial metrics defintion file.
     */
    public void setMetricsFile(String path) {
        metricsChooser.addToHistory(path);
        // Same pattern as setMetamodelFile, for the metrics definition pair.
        useDefaultMetricsRadio.setSelected(false);
        metricsFromFileRadio.setSelected(true);
    }
    
    /**
     * Set initial XMI transform file.
     */
    public void setTransformFile(String path) {
        transformChooser.addToHistory(path);
        // Same pattern again, for the XMI transformation pair.
        useDefaultTransformRadio.setSelected(false);
        transformFromFileRadio.setSelected(true);        
    }
    
    
    /**
     * Assemble panel layout.
     */
    private void buildLayout() throws Exception {
        // assign file type filters
        // The XMI chooser offers the XMI files filter (DefaultFileFilter) only.
        xmiChooser.addFilter(xmiFilter);
        // These three choosers all get the same filter object, so any state kept in it is shared.
        metricsChooser.addFilter(xmlFilter);
        metamodelChooser.addFilter(xmlFilter);
        transformChooser.addFilter(xmlFilter);
        
        // build panels for the configuration items        
        JPanel projectSetPanel = new JPanel(new GridBagLayout());
        JPanel xmiPanel = new JPanel(new BorderLayout());
        JPanel metricsPanel = new JPanel(new BorderLayout());
        JPanel metamodelPanel = new JPanel(new BorderLayout());
        JPanel transformPanel = new JPanel(new BorderLayout());
        
        // Each etched border uses white as highlight and the given RGB colour as shadow, so all
        // five sections look the same.
        projectSetPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(
            Color.white, new Color(149, 142, 130)), "Select Project File Set"));        
        xmiPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(
            Color.white, new Color(149, 142, 130)), "XMI Source File"));
        transformPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(
            Color.white, new Color(149, 142, 130)), "Override XMI Transformations File"));
        metamodelPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(
            Color.white, new Color(149, 142, 130)), "Override Metamodel Definition File"));
        metricsPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(
            Color.white, new Color(149, 142, 130)), "Override Metrics Definition File"));
        
        useDefaultMetamodelRadio.setMnemonic('S');
        // The "use default" radios start selected, which holds until loadSettings or a setter
        // changes them.
        useDefaultMetamodelRadio.setSelected(true);
        useDefaultMetamodelRadio.setText("use default");
        metamodelFromFileRadio.setMnemonic('R');
        metamodelFromFileRadio.setText("from file:");
        useDefaultTransformRadio.setMnemonic('U');
        useDefaultTransformRadio.setSelected(true);
        useDefaultTransformRadio.setText("use default");
        transformFromFileRadio.setMnemonic('F');
        transformFromFileRadio.setText("from file:");
        useDefaultMetricsRadio.setMnemonic('E');
        useDefaultMetricsRadio.setSelected(true);
        useDefaultMetricsRadio.setText("use default");
        metricsFromFileRadio.setMnemonic('M');
        metricsFromFileRadio.setText("from file:");
        
        automaticRadio.setText("Automatic");
        automaticRadio.setToolTipText("Let MisaZo determine which project file set to use");
        // Automatic is the initial project set choice.
        automaticRadio.setSelected(true);
        customRadio.setText("Custom:");
        customRadio.setToolTipText("Specify which project file set to use");
        projectSetCombo.setToolTipText("Select the project file set to use");
        
        // fill project set panel        
        GridBagConstraints con = new GridBagConstraints();
        con.weightx = 0.0;
        con.weighty = 1.0;
        con.gridx = 0;
        con.gridy = 0;
        // Both radios are anchored EAST with weight 0. The combo in column 2 gets weight 1 and
        // HORIZONTAL fill, so it takes all remaining width.
        con.anchor = GridBagConstraints.EAST;        
        projectSetPanel.add(automaticRadio, con);
        con.gridx++;
        projectSetPanel.add(customRadio, con);        
        con.gridx++;
        con.anchor = GridBagConstraints.CENTER;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.weightx = 1.0;
        projectSetPanel.add(projectSetCombo, con);
                        
        // assemble configuration panels
        xmiPanel.add(xmiChooser, BorderLayout.CENTER);
        
        Box transformRadioBox = Box.createHorizontalBox();
        transformRadioBox.add(useDefaultTransformRadio);
        transformRadioBox.add(transformFromFileRadio);
        // Radios sit WEST and the chooser takes CENTER, so the file field stretches while the
        // radio pair keeps its natural width.
        transformPanel.add(transformRadioBox, BorderLayout.WEST);
        transformPanel.add(transformChooser, BorderLayout.CENTER);
        
        Box metamodelRadioBox = Box.createHorizontalBox();
        metamodelRadioBox.add(useDefaultMetamodelRadio);
        metamodelRadioBox.add(metamodelFromFileRadio);
        metamodelPanel.add(metamodelRadioBox, BorderLayout.WEST);
        metamodelPanel.add(metamodelChooser, BorderLayout.CENTER);
        
        Box metricsRadioBox = Box.createHorizontalBox();
        metricsRadioBox.add(useDefaultMetricsRadio);
        metricsRadioBox.add(metricsFromFileRadio);
        metricsPanel.add(metricsRadioBox, BorderLayout.WEST);
        metricsPanel.add(metricsChooser, BorderLayout.CENTER);        
        
        // add radio buttons to button groups        
        projectSetGroup.add(automaticRadio);
        projectSetGroup.add(customRadio);
        transformGroup.add(useDefaultTransformRadio);
        transformGroup.add(transformFromFileRadio);
        metamodelGroup.add(useDefaultMetamodelRadio);
        metamodelGroup.add(metamodelFromFileRadio);
        metricsGroup.add(useDefaultMetricsRadio);
        metricsGroup.add(metricsFromFileRadio);        
        
        // build main panel
        Box mainBox = Box.createVerticalBox();
        // Top-to-bottom order of sections: XMI source, project set, transformation, metamodel,
        // metrics.
        mainBox.add(xmiPanel, null);
        mainBox.add(projectSetPanel, null);        
        mainBox.add(transformPanel, null);
        mainBox.add(metamodelPanel, null);
        mainBox.add(metricsPanel, null);        
        
        this.setLayout(new BorderLayout());
        // NORTH keeps the sections at their preferred heights at the top of the panel.
        this.add(mainBox, BorderLayout.NORTH);
    }

    /**
     * Load component states from application settings.
     */
    void loadSettings() {
        AppSettings settings = AppSettings.getInstance();
        
        // set XMI source and current directory 
        xmiChooser.setItems(settings.getXmiSourceFile(), settings.getRecentXmiSources());
        
        // set metrics definition file and current directory
        metricsChooser.setItems(settings.getMetricsFile(), settings.getRecentMetricFiles());
        
        // set metamodel file and current directory
        metamodelChooser.setItems(settings.getMetaFile(), settings.getRecentMetaModels());
        
        // set transform file and current directory
        transformChooser.setItems(settings.getXmiTransFile(), settings.getRecentXmiTrans()); 
        
        // set default/file radio buttons
        useDefaultMetricsRadio.setSelected(settings.isUseMetricsFile());
        // The stored flag mirrors the "use default" radio: true selects it. saveSettings writes
        // the flag from that same radio, so a save followed by a load gives the same state.
        metricsFromFileRadio.setSelected(!settings.isUseMetricsFile());
        useDefaultMetamodelRadio.setSelected(settings.isUseMetaFile());
        metamodelFromFileRadio.setSelected(!settings.isUseMetaFile());
        useDefaultTransformRadio.setSelected(settings.isUseXmiTransFile());
        transformFromFileRadio.setSelected(!settings.isUseXmiTransFile());

        // set project file sets
        projectSetCombo.removeAllItems();
        // Entries come from a raw List, and each one's toString() is used both as the combo label
        // and for matching.
        List sets = settings.getXmiTranslations();
        int selected = 0;
        for (int i = 0; i < sets.size(); i++) {
            String item = sets.get(i).toString(); 
            projectSetCombo.addItem(item);
            // The loop keeps going after a match, so with duplicates the last one wins: for sets
            // [A, B, B] and stored config B, index 2 is selected. With no match the index stays 0.
            if (item.equals(settings.getProjFileConfig())) selected = i;
        }
        // Skipped for an empty list, since setSelectedIndex(0) on an empty JComboBox throws
        // IllegalArgumentException.
        if (sets.size() > 0) projectSetCombo.setSelectedIndex(selected);
        // One stored flag drives both radios: false selects Automatic, true selects Custom.
        automaticRadio.setSelected(!settings.isUseProjFileConfig());
        customRadio.setSelected(settings.isUseProjFileConfig());
    }
    
    /**
     * Save current project file settings to persistent settings.
     */
    void saveSettings() {
        // Each chooser's selected path and history are saved even when its "use default" radio is
        // on, so the override is kept for later.
        AppSettings settings = AppSettings.getInstance();
        
        settings.setXmiSourceFile(xmiChooser.getSelectedPath());
        settings.setRecentXmiSources(xmiChooser.getHistory());
        
        settings.setUseMetricsFile(useDefaultMetricsRadio.isSelected());
        settings.setMetricsFile(metricsChooser.getSelectedPath());
        settings.setRecentMetricFiles(metricsChooser.getHistory());
    
        settings.setMetaFile(metamodelChooser.getSelectedPath());
        settings.setUseMetaFile(useDefaultMetamodelRadio.isSelected());
        settings.setRecentMetaModels(metamodelChooser.getHistory());
        
        settings.setXmiTransFile(transformChooser.getSelectedPath());
        settings.setUseXmiTransFile(useDefaultTransformRadio.isSelected());
        settings.setRecentXmiTrans(transformChooser.getHistory());
        
        // The custom flag is saved apart from the combo, so Automatic keeps the last chosen set
        // name.
        settings.setUseProjFileConfig(customRadio.isSelected());
        // getSelectedIndex returns -1 when the combo is empty or nothing is selected. In that case
        // the stored project file set name is left unchanged.
        if (projectSetCombo.getSelectedIndex() >= 0) {
            settings.setProjFileConfig(projectSetCombo.getSelectedItem().toString());
        }        
    }

}
