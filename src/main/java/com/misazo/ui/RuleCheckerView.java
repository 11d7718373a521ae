/*
 * Shows the design rule violations of a calculation in a TableView, one table per element type
 * chosen in a combo box. A filter of development phases limits the checked rules: prepareSettings
 * hands it to the calculation, and applyFilter stores it, applies it to the current violation
 * model, warns about filter names no rule uses and asks the controller to recalculate.
 * refreshWithResults fills the box and the grid, or shows a message when there are no violations,
 * and enables the Apply and Clear buttons, which stay disabled until the first results arrive. A
 * second set of members repeats this flow over typeBox, grid, result and content, sharing the
 * filter field and buttons.
 */
package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import com.misazo.config.AppSettings;
import com.misazo.graphs.CalculationRunner;

/** 
 * The rule checking view, a special case of {@link View}.
 * This class displays the detected rule violations.
 */
class RuleCheckerView extends View {

    // main panel:
    JPanel listPanel=new JPanel();        
    
    // data model:
    com.misazo.graphs.ViolationTableModel violations;
    
    // UI components:
    JComboBox<String> categoryBox;
    /**
     * Grid of violations; its right-click popup offers search menu items for the clicked row.
     */
    TableView elementTable;
    /**
     * True while the box is refilled, so that onCategoryChanged ignores those events.
     */
    boolean updating=false;
    /**
     * Enabled only when the last results held at least one table of violations.
     */
    JButton saveButton;
    JPanel actionPanel;
    /**
     * Starts with the rule phases stored in AppSettings, so the last filter carries over between
     * runs.
     */
    JTextField filterField;
    JButton applyButton;
    JButton clearButton;
    
	RuleCheckerView() {
		initComponents();
	}

	@Override
	String getName() {
		return "Rule Checker";
	}

	@Override
	String getTooltip() {
		return "Show design rule violations.";
	}

	@Override
	public String getManualPage() {
	    return "Rules.html";
	}
	
	@Override
	ImageIcon getIcon() {
		return ImageUtil.getIcon("check.gif");
	}

	@Override
	JPanel createMainPanel() {
	    return listPanel;
    }

	@Override
	JPanel createSidePanel() {        
	    return actionPanel;
    }

    @Override
    void prepareSettings(com.misazo.graphs.ResultSet settings) {
    	settings.requestRules();
    	// The filter text is handed to the settings before checking, so only matching rules are
    	// evaluated.
    	settings.setRuleFilter(filterField.getText());
    }

    @Override
    public void refreshWithResults(CalculationRunner classModel) {
    	// Blocks the category handler while the box is emptied and refilled.
    	updating=true;
    	violations=classModel.getDesignRuleChecker();
    	if(categoryBox.getItemCount()>0) 
    		categoryBox.removeAllItems();
    	// No tables means no violations. Example: with filter text "design" the message reads: No
    	// design rule violations were detected for rules matching filter "design".
    	if(violations.getTableCount()<=0) {
    		String msg="No design rule violations were detected";
    		if(filterField.getText().length()>0)
    			msg+=" for rules matching filter \""+filterField.getText()+"\"";
    		msg+=".";
    		elementTable.showMessage(msg);
    		saveButton.setEnabled(false);
    	}
    	else {
    		for(int i=0; i<violations.getTableCount(); i++)
    			categoryBox.addItem(violations.getTableName(i));
    		// The grid gets the new source before its first table and row are selected.
    		elementTable.setSource(violations);
    		elementTable.selectMetric(0,0);
    		saveButton.setEnabled(true);
    	}
        updating=false;
        // Results have arrived, so Apply and Clear become usable.
        setEnabled(true);
    }

	private void initComponents() {
	    listPanel.setLayout(new BorderLayout());

        actionPanel=new JPanel();
        saveButton = new JButton(ImageUtil.getIcon("save.gif"));
        saveButton.setMargin(ImageUtil.BUTTON_INSETS);
        saveButton.setEnabled(false);
        saveButton.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		// Exports the violations shown last under the given title.
        		exportView("Design Rule Violations",violations,false);
        	}});
        saveButton.setToolTipText("Save design rule violations");
        actionPanel.add(saveButton);        

	    categoryBox=new JComboBox<String>();
	    categoryBox.setToolTipText("Select element type for which to display design rule violations");
	    categoryBox.addActionListener(new ActionListener() { 
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		onCategoryChanged();
	    	}});
	    UiUtils.setScaledWidth(categoryBox,150);
	    JPanel menuPanel=new JPanel();
	    menuPanel.add(new JLabel("Select element type "));
	    menuPanel.add(categoryBox,null);
	    ComboNavigator.install(categoryBox,menuPanel,"element type");
	    JPanel menuLine=new JPanel(new BorderLayout());
	    menuLine.add(menuPanel,BorderLayout.WEST);
	    menuLine.add(actionPanel,BorderLayout.EAST);	    
	    JPanel tablePanel=new JPanel(new FlowLayout(FlowLayout.LEFT));
        Box box=Box.createVerticalBox();
        box.add(menuLine);
        box.add(tablePanel);
	    
	    JLabel filterLabel=new JLabel("Filter:");
	    // Alt+F moves the focus to the filter field, through setLabelFor below.
	    filterLabel.setDisplayedMnemonic('F');
	    filterField=new JTextField();
	    filterField.setText(AppSettings.getInstance().
	    		getRulePhases());
	    UiUtils.setScaledWidth(filterField,150);
	    filterField.setToolTipText("Specify development phases, e.g."+
	    		"\"analysis|design\"; leave empty for all phases.");
	    // Pressing Enter in the field applies the filter, like the Apply button.
	    filterField.addActionListener(new ActionListener() {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		applyFilter();
	    	}});
	    filterLabel.setLabelFor(filterField);
	    applyButton=new JButton("Apply");
	    applyButton.setMnemonic('A');
	    applyButton.setMargin(new Insets(2,4,2,4));
	    applyButton.setToolTipText("Apply the new development phase filter settings.");
	    applyButton.addActionListener(new ActionListener() {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		applyFilter();
	    	}});
	    clearButton=new JButton("Clear");
	    clearButton.setMnemonic('C');
	    clearButton.setMargin(new Insets(2,4,2,4));
	    clearButton.setToolTipText("Clear the development phase filter and show all rule violations.");
	    clearButton.addActionListener(new ActionListener() {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		// Recalculates only when there was a filter to clear; an empty field stays as it
	    		// is.
	    		if(filterField.getText().length()!=0) {
	    			filterField.setText("");
	    			applyFilter();
	    		}               	            
	    	}});
        // Apply and Clear stay disabled until refreshWithResults enables them.
        setEnabled(false);
        
	    menuPanel.add(UiUtils.spacer());
        menuPanel.add(filterLabel);
        menuPanel.add(filterField);
        menuPanel.add(applyButton);
        menuPanel.add(clearButton);        	    
	    
		// listen to table selection events:
	    elementTable=new TableView(null,null,tablePanel);
	    elementTable.addListener(
	    		new TableView.ClickListener() {
	    			@Override
	    			public void onRowClicked(int table, int column, int row) {
	    			}
	    			
	    			@Override
	    			public void onPopup(int table, int column, int row, int x, int y) {	
	    				// Offers kind 3 menu items for the value in column 0 of the row and kind 2
	    				// items for the row's element name, both with the table's description as
	    				// type.
	    				JPopupMenu menu=new JPopupMenu();
	    				addMenuItems(menu,3,violations.getTableDescription(table),
	    						violations.getValue(table,row,0).toString());
	    				addMenuItems(menu,2,violations.getTableDescription(table),
	    						violations.getRowName(table,row));
	    				// A non-negative column means the click came from the data rows, otherwise
	    				// from the header table.
	    				menu.show((column>=0)?elementTable.metricTable:elementTable.nameTable,x,y);
	    			}});

        listPanel.add(box,BorderLayout.NORTH);
        listPanel.add(elementTable,BorderLayout.CENTER);
	}

    /**
     * Shows the first row of the chosen type; the previous row of that type is not kept.
     */
    void onCategoryChanged() {
        if(updating)
            return;
        int category=categoryBox.getSelectedIndex();
        if(category>=0) 
            elementTable.selectMetric(category,0);
    }

    /**
     * The filter is stored in the settings first, so it is kept even when no recalculation
     * follows.
     */
    void applyFilter() {
    	AppSettings.getInstance().setRulePhases(filterField.getText());
    	// Apply is enabled only after the first results, so before that the filter is only stored.
    	if(applyButton.isEnabled()) {
    		if(violations!=null) {
    			// A false result stops here without recalculating; errorSink receives whatever the
    			// model reports.
    			if(!violations.applyRuleFilter(errorSink,
    					filterField.getText()))
    				return;
    			// Filter names that no rule defines only cause an informational message; the
    			// calculation still runs with the filter.
    			String nonexist=violations.checkFilterIdentifiers();
    			if(nonexist!=null && nonexist.length()>0) {
    				JOptionPane.showMessageDialog(UiUtils.
    						getParentFrame(createMainPanel()),
     	    			   "The following applicable area in the rule filter is not defined\n"+
     	    			   "in any of the design rules: "+
     	    			   nonexist+"\nRules will be checked anyway.", 
     	    			   "Possible typo in rule filter", 
     	    			   JOptionPane.INFORMATION_MESSAGE);    				 
    			}
    		}
    		// Asks the controller to recalculate this view with the new filter.
    		controller.calculateView(this);
    	}
    }
    
    /**
     * Only the Apply and Clear buttons change state; the save button and the grid are not
     * affected.
     */
    @Override
    public void setEnabled(boolean state) {
    	applyButton.setEnabled(state);
    	clearButton.setEnabled(state);    
    }            

	/**
	 * This field and the members below form a second set, used by buildUi, showResult and
	 * configure.
	 */
	JPanel content = new JPanel();
	/** button panel with save button. */
	JPanel buttonPanel;
	
	/** selector for element type. */
	JComboBox typeBox;

	/** current results. */
	com.misazo.graphs.ViolationTableModel result;	
	TableView grid;

	String getDescription() {
		return "Show design rule violations.";
	}

	public String getHelpPage() {
	    return "Rules.html";
	}

	JPanel getContentPanel() {
		return content;
	}

	/**
	 * Returns panel with control buttons below tab header site.
	 */
	JPanel getControlPanel() {
		return buttonPanel;
	}

	/**
	 * Configure a metrics calculation object with the settings specified on
	 * this tab.
	 * @param calc		calculation to configure
	 */
	void configure(com.misazo.graphs.ResultSet calc) {
		// set options
		calc.requestRules();
		// Same settings as prepareSettings: rules requested, filter text passed on.
		calc.setRuleFilter(this.filterField.getText());
	}

	/**
	 * Mirrors refreshWithResults over typeBox, grid and result: the box is refilled under the
	 * updating guard, an empty result shows the message, and the filter buttons are enabled at the
	 * end.
	 */
	public void showResult(CalculationRunner r) {
		// lock handlers
		updating = true;
		// check new results
		this.result = r.getDesignRuleChecker();
		if (typeBox.getItemCount() > 0) {
			typeBox.removeAllItems();
		}
		// check for empty results
		if (result.getTableCount() <= 0) {
			String msg = "No design rule violations were detected";
			if (filterField.getText().length() > 0) {
				msg += " for rules matching filter \"" + filterField.getText() + '\"';
			}
			msg += '.';
			grid.showMessage(msg);
			saveButton.setEnabled(false);
		} else {
			// fill type box
			for (int i=0; i < result.getTableCount(); ++i) {
				typeBox.addItem(result.getTableName(i));
			}
			// display table
			grid.setSource(result);
			grid.selectMetric(0, 0);
			// activate save button
			saveButton.setEnabled(true);
		}
		// release handlers
		updating = false;

		// enable filter controls
		setButtonsEnabled(true);    
	}

	/**
	 * Builds the same layout as initComponents over content, typeBox and grid, sharing saveButton,
	 * filterField, applyButton and clearButton with the first set.
	 */
	private void buildUi() {
		content.setLayout(new BorderLayout());
		
		buttonPanel = new JPanel();
		saveButton = new JButton(ImageUtil.getIcon(ImageUtil.SAVE_ICON));
		saveButton.setMargin(ImageUtil.BUTTON_INSETS);
		saveButton.setEnabled(false);
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportView("Design Rule Violations",
						result,
						false);
			}
		});
		saveButton.setToolTipText("Save design rule violations");
		buttonPanel.add(saveButton);

		// content selector
		typeBox = new JComboBox<>();
		typeBox.setToolTipText("Select element type for which to display design rule violations");
		typeBox.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				onTypeChanged();
			}
		});
		UiUtils.setPreferredWidth(typeBox, 150);
		JPanel optionPanel = new JPanel();
		optionPanel.add(new JLabel("Select element type "));
		optionPanel.add(typeBox, null);
		ComboNavigator.install(typeBox, optionPanel, "element type");
		
		
		JPanel ctrlPanel = new JPanel(new BorderLayout());
		ctrlPanel.add(optionPanel, BorderLayout.WEST);
		ctrlPanel.add(buttonPanel, BorderLayout.EAST);
		// insert panels into tab key pane
		JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		Box vbox = Box.createVerticalBox();
		vbox.add(ctrlPanel);
		vbox.add(p2);
		
		// filter definition
		JLabel filterLabel = new JLabel("Filter:");
		filterLabel.setDisplayedMnemonic('F');
		filterField = new JTextField();
		filterField.setText(AppSettings.getInstance().getRulePhases());
		UiUtils.setPreferredWidth(filterField, 150);
		filterField.setToolTipText("Specify development phases, e.g." +
				"\"analysis|design\"; leave empty for all phases.");
		filterField.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				applyFilter();
			}
		});
		filterLabel.setLabelFor(filterField);
		
		applyButton = new JButton("Apply");
		applyButton.setMnemonic('A');
		applyButton.setMargin(new Insets(2,4,2,4));
		applyButton.setToolTipText("Apply the new development phase filter settings.");
		applyButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				applyFilter();
			}
		});		
		clearButton = new JButton("Clear");
		clearButton.setMnemonic('C');
		clearButton.setMargin(new Insets(2,4,2,4));
		clearButton.setToolTipText("Clear the development phase filter and show" +
				" all rule violations.");
		clearButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				// avoid unnecessary update
				if (filterField.getText().length() != 0) {
					filterField.setText("");
					applyFilter();
				}
			}
		});

		// Apply and Clear stay disabled until showResult enables them.
		setButtonsEnabled(false);		
		optionPanel.add(UiUtils.spacer());
		optionPanel.add(filterLabel);
		optionPanel.add(filterField);
		optionPanel.add(applyButton);
		optionPanel.add(clearButton);
		
		// make table view the main part
		grid = new TableView(null, null, p2);
		grid.addListener(new TableView.ClickListener() {
			public void onRowClicked(int category, int column, int entry) {
				// empty
			}

			// Same popup as in the first set, built from result.
			public void onPopup(int category, int column, int entry, int x, int y) {
				JPopupMenu popup = new JPopupMenu();
				addMenuItems(popup, 3, 
						result.getTableDescription(category),
						result.getValue(category, entry, 0).toString());
				addMenuItems(popup, 2, 
						result.getTableDescription(category), 
						result.getRowName(category, entry));
				// display menu				
				popup.show(column >= 0? grid.metricTable: grid.nameTable,
						x, y);
			}
		});
		
		content.add(vbox, BorderLayout.NORTH);
		content.add(grid, BorderLayout.CENTER);
	}

	/**
	 * Action for type selection change.
	 */
	void onTypeChanged() {
		// Shows the first row of the selected type unless the box is being refilled.
		if (updating) return;
		int type = typeBox.getSelectedIndex();
		if (type >= 0) {
			grid.selectMetric(type, 0);
		}
	}

	/**
	 * Toggles only the Apply and Clear buttons.
	 */
	public void setButtonsEnabled(boolean b) {
	    applyButton.setEnabled(b);
	    clearButton.setEnabled(b);
	}
}
