/*
 * Shows two analysis results from a CalculationRunner in a tabbed pane: a cycle tree for a chosen
 * rule and a connected-components tree for a chosen metric and element. refreshWithResults is the
 * entry point. It hands the rules and metrics to the two inner panels, disables a tab whose result
 * has no entries, and then asks each panel to reselect its current or first item. Each panel keeps
 * a selected index and an updating flag that mutes its combo box while the items are replaced, so
 * setting data must come before the reselect call. The toolbar panel is returned as the side
 * panel, but this class adds no components to it.
 */
package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

import com.misazo.graphs.ConnectedComponentsMetrics;
import com.misazo.graphs.CycleRuleAnalyzer;
import com.misazo.graphs.ElementTreeCache;
import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ResultSet;

/**
 * Tab presenting graph structure analysis results: cycles and
 * connected components.
 */
public class CyclesAndComponentsView extends View {
	   
    JPanel mainPanel;
    JPanel toolbarPanel = new JPanel();
    JTabbedPane tabbedPane = new JTabbedPane();
    ComponentsPanel componentsTab = new ComponentsPanel();
    CyclesPanel cyclesTab = new CyclesPanel();
    
    
    /**
     * Tab order fixes the indexes used in refreshWithResults: 0 is "Cycles" and 1 is "Connected
     * components".
     */
    CyclesAndComponentsView() {
        mainPanel = new JPanel(new BorderLayout());
        tabbedPane = new JTabbedPane();
        tabbedPane.add("Cycles", cyclesTab);
        tabbedPane.add("Connected components",componentsTab);
        
        // The toolbar sits at the right edge of a top strip, above the tabs that fill the rest of
        // mainPanel.
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(toolbarPanel, BorderLayout.EAST);
        mainPanel.add(panel, BorderLayout.NORTH);
        mainPanel.add(tabbedPane, BorderLayout.CENTER);
        
    }
    
    public void refreshWithResults(CalculationRunner x) {
        CycleRuleAnalyzer rules = x.getCycleRules();
        ConnectedComponentsMetrics components = x.getConnectedComponents();
        ElementTreeCache modelSource = x.getElementTrees();

        // When the calculation has no rules, the cycles tab is disabled and setRules is skipped,
        // so the panel keeps whatever rules it showed before.
        boolean empty = (rules.describeRules().length == 0);
        if (!empty)
	        cyclesTab.setRules(rules);
        tabbedPane.setEnabledAt(0, !empty);
        
        // Same pattern for components: no metric labels disables tab 1 and leaves the panel's
        // earlier data in place.
        empty = (components.getMetricLabels().length == 0);
        if (!empty)
	        componentsTab.setData(modelSource, components);
        tabbedPane.setEnabledAt(1, !empty);

        // Both reselect calls run even when a tab is disabled, and each returns at once if its
        // combo box has no items. After fresh data the stored index is -1, so item 0 is shown.
        componentsTab.refreshSelection();
        cyclesTab.refresh();
    }
    
    public JPanel createSidePanel() {
        return toolbarPanel;
    }
    
    public JPanel createMainPanel() {
        return mainPanel;
    }
    
    /**
     * This view keeps no calculation state of its own; it only asks the given calculation for
     * the metrics.
     */
    public void prepareSettings(ResultSet settings) {
		settings.requestMetrics();
    }
    
    public String getName() {
        return "Graph Structures";
    }
    
    public String getManualPage() {
        return "GraphStruct.html";
    }

    
    /**
     * Panel with rule tree display.
     */
    class CyclesPanel extends JPanel {
        
        // GUI components
        JComboBox ruleBox = new JComboBox();
        JRadioButton reverseButton = new JRadioButton();
		JButton fullDefButton;
        JTree tree = new JTree(new Object[]{});

		// tree models for direct relations
		NodeTreeModel[] cache;
		
		// tree models for reverse relations
		NodeTreeModel[] reverseCache;

		// selected rule index, set to -1 to initialize
		int selectedIndex = -1;
		
		// if displayed, show reverse relations
		boolean reversed = false;

		// rule definitions
		CycleRuleAnalyzer rules;
		
		// if true, update to rules is in progress - ignore selection
		// actions until update is complete
		boolean updating = false;
        
        
        public CyclesPanel() {
            buildLayout();
        }
        
		private void buildLayout() {
            setLayout(new BorderLayout());

            // construct tree
            tree.setRootVisible(false);
			tree.setCellRenderer(new CycleTreeCellRenderer());
			UiUtils.applyRowHeight(tree);

			// add treeview and scrollbar
            JScrollPane pane = new JScrollPane();
            pane.getViewport().add(tree);

            // Replacing the combo items in setRules can fire action events. The updating flag
            // drops them, so no rule is built from a half-filled list.
            ruleBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent x) {
                    if (updating) {
                    	return;
                    }
                    int i = ruleBox.getSelectedIndex();
                    if (i >= 0) {
                   		selectRule(i);
                	}
                }
            });
            
            fullDefButton = new JButton("Show full definition");
            fullDefButton.setMnemonic('D');
            fullDefButton.setEnabled(false);
            fullDefButton.setToolTipText("Show the full definition of the selected rule.");
            fullDefButton.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent ev) {
            		// Nothing opens until a rule has been selected, because -1 is not a valid
            		// index into rules.
            		if (selectedIndex >= 0) {
	            		controller.runAction("Rule Definition", 
			            		rules.getRuleType(selectedIndex), 
            					rules.getRuleName(selectedIndex));
            		}
            	}
            });

			reverseButton.setText("Reverse direction");
			reverseButton.setMnemonic('R');
			reverseButton.setEnabled(false);
			reverseButton.setToolTipText("Unselect to show used elements as child nodes, select to show client elements as child nodes");
            // Passing the current index means selectRule gets past its early return only because
            // the direction flag changed, so toggling builds or reuses the model for the other
            // direction.
            reverseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent x) {
                   	selectRule(selectedIndex);
                }
            });
            
			JLabel label = new JLabel("Select rule: ");
			label.setDisplayedMnemonic('S');
			label.setLabelFor(ruleBox);
            
            // construct top panel
            GridBagConstraints c = new GridBagConstraints();
			// Only the combo box gets weightx 1.0, so it takes any extra width while the label and
			// the two buttons keep their preferred size.
			c.weightx = 0.0;
			c.weighty = 0.0;
			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.WEST;
			JPanel panel = new JPanel(new GridBagLayout());
			panel.add(label, c);
			c.gridx++;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			panel.add(ruleBox, c);
			c.gridx++;
			c.weightx = 0.0;
			c.fill = GridBagConstraints.NONE;
			panel.add(fullDefButton, c);
			c.gridx++;
			panel.add(reverseButton, c);
            add(panel, BorderLayout.NORTH);
            add(pane, BorderLayout.CENTER);
        }

        /**
         * Select a rule for presentation.
         */
        void selectRule(int index) {
        	// call only if index or direction changes
        	if ((selectedIndex == index) && (reversed == reverseButton.isSelected())) {
        		return;
        	}
        	selectedIndex = index;
        	reversed = reverseButton.isSelected();

        	// Direct and reverse trees are cached in separate arrays, each as long as the rule
        	// list, and a slot is filled only the first time it is viewed. For example, viewing
        	// rule 2, reversing, then reversing back builds two models and reuses the first. index
        	// must lie in 0..length-1 and setRules must already have run, since it creates both
        	// arrays.
        	NodeTreeModel[] model = reversed ? reverseCache : cache;
        	
        	// create tree model if necessary
        	if (model[selectedIndex] == null) {
        		model[selectedIndex] = new NodeTreeModel(rules.buildCycleResult(selectedIndex, reversed));
        	}
        	
            tree.setModel(model[selectedIndex]);
        }
        
        /** 
         * Set new rules.
         */
        public void setRules(CycleRuleAnalyzer rules) {
        	// Both caches are replaced, so models built for earlier rules are dropped. Resetting
        	// selectedIndex to -1 makes the next refresh pass the early return in selectRule even
        	// if rule 0 was shown before.
        	updating = true;

            this.rules = rules;
            ruleBox.removeAllItems();
            String[] names = rules.describeRules();
            for (int i = 0; i < names.length; i++) {
                ruleBox.addItem(names[i]);		
            }
            
            cache = new NodeTreeModel[names.length];
            reverseCache = new NodeTreeModel[names.length];
    		selectedIndex = -1;
    		fullDefButton.setEnabled(true);
    		reverseButton.setEnabled(true);

    		updating = false;
        }
        
        /**
         * Update after model change.
         */
        void refresh() {
        	if (ruleBox.getItemCount() == 0) {
        		return;
        	}
    		// With no prior selection the first rule is shown. Otherwise the same rule is
    		// requested again, which selectRule ignores unless the reverse button has changed.
    		int i = selectedIndex;
    		if (i < 0) {
    			i = 0;
    		}
        	selectRule(i);
        }
    }

    /**
     * Component display panel.
     */
    class ComponentsPanel extends JPanel implements Refreshable {

    	// controls
		JComboBox metricBox = new JComboBox();
		JButton fullDefButton;
		
		// model data
		ElementTreeCache metrics;
		JTree tree;							// panel data
		/**
		 * The navigator is given this panel, which implements Refreshable. Its current row picks
		 * the element whose component tree refresh displays.
		 */
		ElementBrowser navigator = new ElementBrowser(this);	// element navigator
		int selectedIndex = -1;				// index of selected metric
		ConnectedComponentsMetrics metricSet;		// data model
		boolean updating = false;			// if true, setData() in progress
        
        
        public ComponentsPanel() {
            buildLayout();
        }
        
		private void buildLayout() {
            setLayout(new BorderLayout());

            // construct tree
            tree = new JTree(new Object[]{});
			tree.setRootVisible(false);
			UiUtils.applyRowHeight(tree);
            JScrollPane pane = new JScrollPane();
            pane.getViewport().add(tree);
                       
            // The updating flag mutes the events that removeAllItems and addItem can raise during
            // setData.
            metricBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent x) {
                	if (updating) {
                		return;
                	}
                    int i = metricBox.getSelectedIndex();
                    if (i >= 0) { 
                   		selectMetric(i);
                	}
                }
            });

            JLabel selectLabel = new JLabel("Select metric: ");
            selectLabel.setDisplayedMnemonic('S');
            selectLabel.setLabelFor(metricBox);
			
			// full definition button
			fullDefButton = new JButton("Show full definition");
			fullDefButton.setMnemonic('D');
			fullDefButton.setToolTipText("Show the full definition of the selected metric.");
			fullDefButton.setEnabled(false);
            fullDefButton.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent ev) {
            		// The definition action needs a selected metric, since -1 cannot index
            		// metricSet.
            		if (selectedIndex >= 0) {
	            		controller.runAction("Metric Definition", 
    	        				metricSet.getMetricTypeName(selectedIndex), 
        	    				metricSet.getMetricName(selectedIndex));
		            }
            	}
            });
            
            // construct top panel
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(selectLabel, BorderLayout.WEST);
            panel.add(metricBox, BorderLayout.CENTER);
            panel.add(fullDefButton, BorderLayout.EAST);
            
            // construct split pane with navigator
            JSplitPane splitPane = new JSplitPane();
            // The navigator starts 300 pixels wide on the left, with the component tree on the
            // right.
            splitPane.setDividerLocation(300);
            splitPane.setRightComponent(pane);
            splitPane.setLeftComponent(navigator.getPanel());
            
            add(panel, BorderLayout.NORTH);
            add(splitPane, BorderLayout.CENTER);
        }

        /**
         * Select a metric for presentation.
         */
        void selectMetric(int index) {
        	// Requesting the index already shown is ignored. setData resets the index to -1 so
        	// that new data is not skipped.
        	if (selectedIndex == index) {
        		return;
        	}
        	selectedIndex = index;
        	showMetric(selectedIndex);
        }
        
        /** 
         * Set new data.
         */
        public void setData(ElementTreeCache metrics, ConnectedComponentsMetrics metricSet) {
        	updating = true;
        	
            this.metrics = metrics;
            // The navigator receives its table model from the new metric set before the metric
            // names are loaded into the combo box.
            navigator.setData(metrics, metricSet.createTableModel());
            
            this.metricSet = metricSet;
            metricBox.removeAllItems();
            String[] names = metricSet.getMetricLabels();
            for (int i = 0; i < names.length; i++) {
                metricBox.addItem(names[i]);
            }
            fullDefButton.setEnabled(true);
			// Forces refreshSelection to show metric 0 even if index 0 was shown for the previous data.
			selectedIndex = -1;
			
			updating = false;
        }
        
        /**
         * Update after model change.
         */
        void refreshSelection() {
        	if (metricBox.getItemCount() == 0) {
        		return;
        	}
    		int i = selectedIndex;
    		if (i < 0) {
    			i = 0;
    		}
        	selectMetric(i);
        }

        /**
         * Show metric for current type and element.
         */
        private void showMetric(int index) {
        	// The navigator level is switched first, so refresh reads the current row after the
        	// level change.
        	navigator.selectLevel(index);
        	refresh();
        }
        
        /**
         * Update after metrics are refreshed. Needs to be public to satisfy
         * interface contract.
         */
		public void refresh() {
            	
            // With no row selected in the navigator, the previous tree stays on screen.
            int element = navigator.getCurrentRow();
            if (element < 0) {
	        	return;
	        }
	        
	        // present structure tree for new element
	        DefaultTreeModel model = new DefaultTreeModel(
					metricSet.getComponentTree(selectedIndex, element));
	        // A new model is built on every call from the selected metric and element. Only the
	        // first level is expanded, and the navigator then scrolls to the element.
	        tree.setModel(model);
            UiUtils.expandTree(tree, 1);
            navigator.scrollToElement(element);
		}
    }
}
