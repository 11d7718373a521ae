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

import com.misazo.model.AnalysisResult;
import com.misazo.model.Calculation;
import com.misazo.model.RuleViolations;
import com.misazo.config.AppSettings;

/**
 * Rule checker view, shows results of design rule checking based on the
 * defined rules and constraints.
 *
 */
class RuleCheckerView extends TabBase {
	JPanel content = new JPanel();
	/** button panel with save button. */
	JPanel buttonPanel;
	
	/** selector for element type. */
	JComboBox typeBox;
	
	/** filter definition. */
	JTextField filterField;
	/** button to apply new filter. */
	JButton applyButton;
	/** button to clear filter. */
	JButton clearButton;

	/** button to save current rule violation list. */
	JButton saveButton;

	/** current results. */
	RuleViolations result;	
	GridView grid;

	boolean updating = false;
	
	/**
	 * Create empty rule checker view. 
	 */
	RuleCheckerView() {
		buildUi();
	}
	
	@Override
	String getTitle() {
		return "Rule Checker";
	}
	
	@Override
	String getDescription() {
		return "Show design rule violations.";
	}
	
	@Override
	public String getHelpPage() {
	    return "Rules.html";
	}
	
	@Override
	ImageIcon getIcon() {
		return ResourceIcons.getIcon(ResourceIcons.checkIcon);
	}

	@Override
	JPanel getContentPanel() {
		return content;
	}
	
	/**
	 * Returns panel with control buttons below tab header site.
	 */
	@Override
	JPanel getControlPanel() {
		return buttonPanel;
	}
	
	/**
	 * Configure a metrics calculation object with the settings specified on
	 * this tab.
	 * @param calc		calculation to configure
	 */
	@Override
	void configure(Calculation calc) {
		// set options
		calc.enableRules();
		calc.setRuleFilter(this.filterField.getText());
	}

	@Override
	public void showResult(AnalysisResult r) {
		// lock handlers
		updating = true;
		// check new results
		this.result = r.getRuleViolations();
		if (typeBox.getItemCount() > 0) {
			typeBox.removeAllItems();
		}
		// check for empty results
		if (result.getTypeCount() <= 0) {
			String msg = "No design rule violations were detected";
			if (filterField.getText().length() > 0) {
				msg += " for rules matching filter \"" + filterField.getText() + '\"';
			}
			msg += '.';
			grid.showMessage(msg);
			saveButton.setEnabled(false);
		} else {
			// fill type box
			for (int i=0; i < result.getTypeCount(); ++i) {
				typeBox.addItem(result.getTypeName(i));
			}
			// display table
			grid.showViolations(result);
			// Shows the first row of the first type; only reached when at least one type exists.
			grid.select(0, 0);
			// activate save button
			saveButton.setEnabled(true);
		}
		// release handlers
		updating = false;

		// enable filter controls
		setButtonsEnabled(true);    
	}
	
	private void buildUi() {
		content.setLayout(new BorderLayout());
		
		buttonPanel = new JPanel();
		saveButton = new JButton(ResourceIcons.getIcon(ResourceIcons.saveIcon));
		saveButton.setMargin(ResourceIcons.buttonMargin);
		saveButton.setEnabled(false);
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveResults("Design Rule Violations",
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
			@Override
			public void actionPerformed(ActionEvent e) {
				onTypeChanged();
			}
		});
		SwingHelper.setWidth(typeBox, 150);
		JPanel optionPanel = new JPanel();
		optionPanel.add(new JLabel("Select element type "));
		optionPanel.add(typeBox, null);
		new ComboNavigator(typeBox, optionPanel, "element type");
		
		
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
		SwingHelper.setWidth(filterField, 150);
		filterField.setToolTipText("Specify development phases, e.g." +
				"\"analysis|design\"; leave empty for all phases.");
		filterField.addActionListener(new ActionListener() { 
			@Override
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
			@Override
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
			@Override
			public void actionPerformed(ActionEvent e) {
				// avoid unnecessary update
				if (filterField.getText().length() != 0) {
					filterField.setText("");
					applyFilter();
				}
			}
		});

		setButtonsEnabled(false);		
		optionPanel.add(SwingHelper.createSpacer());
		optionPanel.add(filterLabel);
		optionPanel.add(filterField);
		optionPanel.add(applyButton);
		optionPanel.add(clearButton);
		
		// make table view the main part
		grid = new GridView(null, null, p2);
		grid.setCellListener(new GridView.CellListener() {
			@Override
			public void onSelect(int category, int column, int entry) {
				// empty
			}

			@Override
			public void onContextMenu(int category, int column, int entry, int x, int y) {
				JPopupMenu popup = new JPopupMenu();
				// Offers actions for the violated rule (type 3, keyed by the first value column)
				// and for the element itself (type 2).
				addActions(popup, 3, 
						result.getTypeKey(category),
						result.getValue(category, entry, 0).toString());
				addActions(popup, 2, 
						result.getTypeKey(category), 
						result.getEntryKey(category, entry));
				// display menu				
				popup.show(column >= 0? grid.table: grid.rowHeader,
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
		if (updating) return;
		int type = typeBox.getSelectedIndex();
		// The index is -1 while the box is empty; each type change jumps to that type's first row.
		if (type >= 0) {
			grid.select(type, 0);
		}
	}
	
	/**
	 * Apply filter settings. 
	 */
	void applyFilter() {
		// The filter text is saved even when it cannot be applied yet, so the next calculation
		// picks it up through configure.
		AppSettings.getInstance().setRulePhases(filterField.getText());
		// filter is only relevant if tab is enabled
		if (this.applyButton.isEnabled()) {
			// check for area match
			if (result != null) {
				// A false result ends processing without a refresh.
				if (!result.applyFilter(context, filterField.getText())) {
					return;
				}
				String unmatched = result.getUnmatchedAreas();
				// Areas in the filter that no rule declares are reported but do not block
				// checking.
				if (unmatched.length() > 0) {
					JOptionPane.showMessageDialog(
							SwingHelper.getFrame(getContentPanel()),
							"The following applicable area in the rule filter is not defined" +
							"\nin any of the design rules: " + unmatched + 
							"\nRules will be checked anyway.",
							"Possible typo in rule filter",
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
			// Triggers a refresh of this tab so the violation list reflects the new filter.
			CatalogPresenter.refresh(this);			
		}
	}
	
	@Override
	public void setButtonsEnabled(boolean b) {
	    applyButton.setEnabled(b);
	    clearButton.setEnabled(b);
	}

}
