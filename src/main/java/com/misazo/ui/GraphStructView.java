/*
 * Shows the graph structure results of a calculation in two tabs: one lists cycle rules with the
 * tree each rule yields, the other lists connected component metrics beside an element browser.
 * After a run, refreshWithResults hands the cycle analyzer to CyclesPanel and the component
 * metrics and element tree cache to ComponentsPanel. It enables each tab only when that tab has
 * entries, then has both panels pick a default selection. Each panel refills its combo box under
 * an updating flag, so the rebuild does not trigger a selection, and resets its selected index to
 * -1 so that the following refreshSelection call picks entry 0 and builds its tree.
 */
package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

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

import com.misazo.config.AppSettings;
import com.misazo.graphs.ConnectedComponentsMetrics;
import com.misazo.graphs.CycleRuleAnalyzer;
import com.misazo.graphs.ElementTreeCache;
import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ResultSet;

/**
 * View displaying cycles and connected components of the model's graph structures.
 */
public class GraphStructView extends View
{
	/** Main content panel. */
	@SuppressWarnings("hiding")
	JPanel contentPanel;
    /** UI panel shown at the right of the view's top area. */
    JPanel eastPanel = new JPanel();
    /** Tabbed pane containing Cycles and Components tabs. */
    JTabbedPane tabs = new JTabbedPane();

    /** Display of Cycles rules and metrics. */
    CyclesPanel cyclesTab;
    /** Display of connected component metrics. */
    ComponentsPanel componentsTab;
		
    /**
     * Create the view.
     */
    @SuppressWarnings("hiding")
	GraphStructView()
    {
		componentsTab = new ComponentsPanel();
		cyclesTab = new CyclesPanel();
		contentPanel = new JPanel(new BorderLayout());
		// This replaces the pane created by the field initializer. The add order below fixes the
		// tab indices: Cycles is 0 and Connected components is 1. refreshWithResults relies on those
		// indices.
		tabs = new JTabbedPane();
		tabs.add("Cycles", cyclesTab);
		tabs.add("Connected components", componentsTab);
		// The wrapper puts eastPanel at the right of a top strip. createSidePanel returns this
		// same panel object, and nothing in this class adds content to it.
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(eastPanel, BorderLayout.EAST);
		contentPanel.add(panel, BorderLayout.NORTH);
		contentPanel.add(tabs, BorderLayout.CENTER);
    }

    @Override
	public void refreshWithResults(CalculationRunner w)
    {
        // All three result objects come from the finished calculation; the tree cache is used only
        // by the components tab.
        CycleRuleAnalyzer cycleAnalyzer = w.getCycleRules();
        ConnectedComponentsMetrics componentMetrics = w.getConnectedComponents();
        ElementTreeCache treeCache = w.getElementTrees();
        
        // A tab counts as having data when its list of entries is non-empty. An analyzer that
        // describes zero rules disables the cycles tab and skips setRuleSet, so the panel keeps
        // whatever it held before.
        boolean hasCycles = cycleAnalyzer.describeRules().length != 0;
        if (hasCycles)
        	cyclesTab.setRuleSet(cycleAnalyzer);
		tabs.setEnabledAt(0, hasCycles);
        boolean hasComponents = componentMetrics.getMetricLabels().length != 0;
        if (hasComponents)
        	componentsTab.setData(treeCache, componentMetrics);
		tabs.setEnabledAt(1, hasComponents);
        // called even if a sub-view is disabled
    	componentsTab.refreshSelection();
    	// Each refreshSelection returns at once when its combo box is empty, so a panel that has
    	// never received data does nothing here.
    	cyclesTab.refreshSelection();
    }

    @Override
    public JPanel createSidePanel()
    {
        return eastPanel;
    }

    @Override
	public JPanel createMainPanel()
    {
        return contentPanel;
    }

    @Override
	public void prepareSettings(ResultSet settings)
    {
        // This view only requests the metric data in the settings it gets.
        settings.requestMetrics();
    }

    @Override
	public String getName()
    {
        return "Graph Structures";
    }
    
    @Override
	public String getManualPage()
    {
        return "GraphStruct.html";
    }

    /**
     * Inner class implementing tab 1.
     */
    class CyclesPanel extends JPanel
    {
		private static final long serialVersionUID = 1L;
		JComboBox<String> ruleSelector;
        JRadioButton reverseBox;
        JButton showDefinitionButton;
        /** shows the result of the selected rule */
        JTree ruleTree;
        /** models for selected rule (may contain null elements) */
        NodeTreeModel[] forwardModels;
        /** models for reversed rule (may contain null elements) */
        NodeTreeModel[] reverseModels;
        /** index of selected rule, -1 if none selected */
        int selectedIndex;
        /** reverse rule checkbox selection state */
        boolean reversed;
        /**
         * Rule indices used by selectRule and by the definition button refer to the analyzer last
         * passed to setRuleSet.
         */
        CycleRuleAnalyzer ruleSet;
        
        /** set while the rule list is refilled, suppresses selection events */
        boolean updating;

        /**
         * Starts with an empty tree and no rule selected; buildUi leaves the definition and
         * reverse controls disabled until setRuleSet supplies rules.
         */
        public CyclesPanel()
        {
            ruleSelector = new JComboBox<String>();
            reverseBox = new JRadioButton();
            ruleTree = new JTree(new Object[0]);
            selectedIndex = -1;
            reversed = false;
            updating = false;
            buildUi();
        }

        private void buildUi()
        {
        	setLayout(new BorderLayout());
            
            ruleTree.setRootVisible(false);
            ruleTree.setCellRenderer(new CycleTreeCellRenderer());
    		UiUtils.applyRowHeight(ruleTree);

    		JScrollPane scrollPane = new JScrollPane();
			scrollPane.getViewport().add(ruleTree);
            
            ruleSelector.addActionListener(new ActionListener()
            {
                @Override
				public void actionPerformed(ActionEvent ae)
                {
                	// Clearing and refilling the list in setRuleSet changes the combo selection
                	// and fires this listener. The flag keeps it from selecting a rule while the
                	// model caches are still being replaced.
                	if (updating)
                		return;
                    int idx = ruleSelector.getSelectedIndex();
                    if (idx >= 0)
                        selectRule(idx);
                }
            });

            showDefinitionButton = new JButton("Show full definition");
            showDefinitionButton.setMnemonic('D');
            showDefinitionButton.setEnabled(false);
            showDefinitionButton.setToolTipText("Show the full definition of the selected rule.");
            showDefinitionButton.addActionListener(new ActionListener() {
            	@Override
				public void actionPerformed(ActionEvent ae)
            	{
            		// The guard covers the state after setRuleSet and before refreshSelection,
            		// when no rule is selected yet. runAction receives the rule's type and name
            		// taken from ruleSet at the same index.
            		if (selectedIndex >= 0)
            			controller.runAction("Rule Definition", 
            					ruleSet.getRuleType(selectedIndex), 
            					ruleSet.getRuleName(selectedIndex));
            	}
            });

            reverseBox.setText("Reverse direction");
            reverseBox.setMnemonic('R');
            reverseBox.setEnabled(false);
            reverseBox.setToolTipText("Unselect to show used elements as child nodes, " +
            		"select to show client elements as child nodes");
            reverseBox.addActionListener(new ActionListener()
            {
                @Override
				public void actionPerformed(ActionEvent ae)
                {
                    // Calling selectRule with the unchanged index still switches the tree: the
                    // index matches, but reversed now differs from the button state, so the early
                    // return is not taken.
                    selectRule(selectedIndex);
                }
            });
            
            JLabel label = new JLabel("Select rule: ");
            label.setDisplayedMnemonic('S');
            label.setLabelFor(ruleSelector);

            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            gridBagConstraints1.weightx = 0.0;
            gridBagConstraints1.weighty = 0.0;
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 0;
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            JPanel choicePanel = new JPanel(new GridBagLayout());
            choicePanel.add(label, gridBagConstraints1);
            gridBagConstraints1.gridx++;
            gridBagConstraints1.weightx = 1.0;
            gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
            choicePanel.add(ruleSelector, gridBagConstraints1);
            gridBagConstraints1.gridx++;
            gridBagConstraints1.weightx = 0.0;
            gridBagConstraints1.fill = GridBagConstraints.NONE;
            choicePanel.add(showDefinitionButton, gridBagConstraints1);
            gridBagConstraints1.gridx++;            
            choicePanel.add(reverseBox, gridBagConstraints1);
			add(choicePanel, BorderLayout.NORTH);
            add(scrollPane, BorderLayout.CENTER);
        }

        void selectRule(int ruleIdx)
        {
        	// Nothing changes when both the index and the direction equal the last shown ones; for
        	// example, choosing rule 2 again while not reversed keeps the current model.
        	if (selectedIndex == ruleIdx && reversed == reverseBox.isSelected())
        		return;
        	selectedIndex = ruleIdx;
        	reversed = reverseBox.isSelected();
        	// Forward and reverse trees are cached in separate arrays, so toggling the direction
        	// back reuses an already built model instead of asking the analyzer again.
        	NodeTreeModel[] models = reversed ? reverseModels : forwardModels;
        	// Models are built lazily on first display. A null slot means that rule has not been
        	// shown in this direction since the last setRuleSet.
        	if (models[selectedIndex] == null)
        	{
        		models[selectedIndex] = new NodeTreeModel(ruleSet.buildCycleResult(selectedIndex, reversed));
        	}
            ruleTree.setModel(models[selectedIndex]);
        }

        public void setRuleSet(CycleRuleAnalyzer analyzer)
        {
        	updating = true;
        	ruleSet = analyzer;
            ruleSelector.removeAllItems();
            String[] rules = ruleSet.describeRules();
            for (int i = 0; i < rules.length; i++)
                ruleSelector.addItem(rules[i]);
            // New arrays sized to the rule count drop every model built for the previous analyzer,
            // so trees are rebuilt from the new data on demand.
            forwardModels = new NodeTreeModel[rules.length];
            reverseModels = new NodeTreeModel[rules.length];
            // Resetting to -1 defeats the early return in selectRule. The next refreshSelection
            // therefore rebuilds the tree for rule 0, even if rule 0 was shown before.
            selectedIndex = -1;
    		showDefinitionButton.setEnabled(true);
            reverseBox.setEnabled(true);
            updating = false;
        }

        /**
         * Make sure a rule is selected, the first one
         * if none was selected before.
         */
        void refreshSelection()
        {
            // Before the first setRuleSet the model arrays are still null, and the empty combo box
            // stops the call here.
            if (ruleSelector.getItemCount() == 0)
            	return;
        	// A rule chosen earlier stays selected; right after setRuleSet the index is -1, so
        	// rule 0 is picked.
        	int idx = selectedIndex;
        	if (idx < 0)
        		idx = 0;
        	selectRule(idx);
        }
    }
    
    /**
     * Inner class implementing tab 2.
     */
    class ComponentsPanel extends JPanel implements Refreshable
    {
		private static final long serialVersionUID = 1L;
		JComboBox<String> metricSelector;
		JButton showDefinitionButton;
        /** displays connected components */
		JTree metricTree;
        /** navigator to select component metric */
        ElementBrowser treeNavigator;
		/** data structure */
        @SuppressWarnings("hiding")
		ElementTreeCache structData;
		/** index of selected connected component metric, -1 if none selected */
    	int selectedMetric;
        /**
         * selectedMetric indexes the labels of the metrics object last passed to setData.
         */
        ConnectedComponentsMetrics metricSet;
        /** set while the metric list is refilled, suppresses selection events */
        boolean updating;

        /**
         * Instantiate the panel without data.
         */
        public ComponentsPanel()
        {
            metricSelector = new JComboBox<String>();
            // The browser receives this panel as its Refreshable. refresh reads the browser's
            // current row to decide which component tree to show.
            treeNavigator = new ElementBrowser(this);
            selectedMetric = -1;
            updating = false;
            buildUi();
        }

        private void buildUi()
        {
            setLayout(new BorderLayout());

            metricTree = new JTree(new Object[0]);
            metricTree.setRootVisible(false);
    		UiUtils.applyRowHeight(metricTree);

    		JScrollPane scrollPane = new JScrollPane();
			scrollPane.getViewport().add(metricTree);
            
            metricSelector.addActionListener(new ActionListener()
            {
                @Override
				public void actionPerformed(ActionEvent ae)
                {
                	// Same suppression as in the cycles tab, active while setData refills the
                	// list.
                	if (updating)
                		return;
                    int idx = metricSelector.getSelectedIndex();
                    if (idx >= 0)
                        selectMetric(idx);
                }
            });
            JLabel label = new JLabel("Select metric: ");
            label.setDisplayedMnemonic('S');
            label.setLabelFor(metricSelector);

            showDefinitionButton = new JButton("Show full definition");
            showDefinitionButton.setMnemonic('D');
            showDefinitionButton.setToolTipText("Show the full definition of the selected metric.");
            showDefinitionButton.setEnabled(false);
            showDefinitionButton.addActionListener(new ActionListener() {
            	@Override
				public void actionPerformed(ActionEvent ae)
            	{
            		if (selectedMetric >= 0)
            			controller.runAction("Metric Definition", 
            					metricSet.getMetricTypeName(selectedMetric), 
            					metricSet.getMetricName(selectedMetric));
            	}
            });
            
            JPanel choicePanel = new JPanel(new BorderLayout());
            choicePanel.add(label, BorderLayout.WEST);
            choicePanel.add(metricSelector, BorderLayout.CENTER);
            choicePanel.add(showDefinitionButton, BorderLayout.EAST);

            JSplitPane pane = new JSplitPane();
            // The divider position stored in the settings is applied, with 300 passed alongside it
            // to UiUtils.
            UiUtils.setDividerLocation(pane, AppSettings.getInstance().getGraphStructVerticalSplit(), 300);
            pane.setRightComponent(scrollPane);
            pane.setLeftComponent(treeNavigator.getPanel());
            // Moving the divider resizes the right-hand scroll pane, so this listener writes the
            // new divider position back to the settings on each such resize.
            scrollPane.addComponentListener(new ComponentAdapter()
            {
            	@Override
				public void componentResized(ComponentEvent ce)
            	{
            		AppSettings.getInstance().setGraphStructVerticalSplit(pane.getDividerLocation());
            	}
            });
            add(choicePanel, BorderLayout.NORTH);
            add(pane, BorderLayout.CENTER);
        }

        /**
         * Switch to component metric at given index.
         * @param metricIdx new metric index, 0..n.
         */
        void selectMetric(int metricIdx)
        {
        	// Repeating the current metric is ignored. setData resets the index to -1, so
        	// refreshSelection still shows metric 0 after new data.
        	if (selectedMetric == metricIdx)
        		return;
        	selectedMetric = metricIdx;
            showTree(selectedMetric);
        }

        public void setData(ElementTreeCache d, ConnectedComponentsMetrics metrics)
        {
        	updating = true;
        	structData = d;
        	// The browser gets the cache and a table model built from the metrics before the combo
        	// box is refilled.
        	treeNavigator.setData(d, metrics.createTableModel());
        	metricSet = metrics;
            metricSelector.removeAllItems();
            String[] labels = metrics.getMetricLabels();
            for (int i = 0; i < labels.length; i++)
                metricSelector.addItem(labels[i]);
    		showDefinitionButton.setEnabled(true);
    		selectedMetric = -1;
    		updating = false;
        }

        /**
         * Make sure a metric is selected, the first one
         * if none was selected before.
         */
        void refreshSelection()
        {
            if (metricSelector.getItemCount() == 0)
            	return;
	    	int idx = selectedMetric;
	    	if (idx < 0)
	    		idx = 0;
	        // An earlier choice survives; otherwise metric 0 is chosen, as in the cycles tab.
	        selectMetric(idx);
        }

        /**
         * Display connected component tree for specific metric.
	     * @param metricIndex index of metric, 0..n.
         */
        private void showTree(int metricIndex)
        {
        	// The browser is moved to the chosen metric level first, so the refresh that follows
        	// reads its current row after the change.
        	treeNavigator.selectLevel(metricIndex);
        	refresh();
        }

		@Override
		public void refresh()
		{
            // A negative row means the browser has no current element, and the displayed tree is
            // left as it was.
            int element = treeNavigator.getCurrentRow();
            if (element < 0)
            	return;
            // The component tree for the current element under the selected metric is rebuilt on
            // every refresh rather than cached.
            DefaultTreeModel treeModel = new DefaultTreeModel(metricSet.getComponentTree(selectedMetric, element));
            metricTree.setModel(treeModel);
    		// UiUtils.expandTree is called with 1 on the new tree. The browser then scrolls to the
    		// same element, so both sides of the split show it.
    		UiUtils.expandTree(metricTree, 1);
    		treeNavigator.scrollToElement(element);
		}
    }
}
