/*
 * Checks design rules against the model's accepted elements and presents the violations as a
 * report with one table per metamodel type, one row per violation and five rule columns.
 * applyRuleFilter narrows which rules run. checkRules then walks every element through
 * checkElement and fills violationsByType, and the ReportModel methods read violatingTypes and
 * those lists by index. violatingTypes is only assigned in checkRules, so the table methods need
 * checkRules to have run first, and each later run replaces the earlier results.
 */
package com.misazo.graphs;

import com.misazo.metrics.MetricStore;
import com.misazo.metrics.Rule;
import com.misazo.metrics.RuleEngine;
import com.misazo.metrics.RuleFilter;
import com.misazo.metrics.RuleViolation;
import com.misazo.metrics.MisaZoException;
import com.misazo.model.MetaModelElement;
import com.misazo.model.Model;
import com.misazo.model.ModelElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A class that computes and stores rule violations.
 * 
 *
 */
public class ViolationTableModel implements ReportModel {
    private final RuleEngine ruleEngine;
    private final MetricStore metricStore;
    /**
     * Further criteria for rule selection.
     */
    private RuleFilter ruleFilter;
    /**
     * Violations grouped by the type of the violating element; a list exists only for types that
     * got at least one violation or were looked up through getViolationList.
     */
    private HashMap<MetaModelElement, List<RuleViolation>> violationsByType;
    /**
     * Table order: the position of a type in this list is the tableIndex used by every ReportModel
     * method.
     */
    private ArrayList<MetaModelElement> violatingTypes;
    
    /**
     * Array positions match the colIndex branches in getValue: 0 name, 1 value, 2 category, 3
     * criticality, 4 brief description.
     */
    private static final String[] COLUMN_NAMES = 
        new String[] {"Rule","Value","Category","Severity","Description"};
    private static final String[] COLUMN_DESCRIPTIONS = 
        new String[] {"Name of the design rule","Value returned by the design rule",
    		"Category of the design rule","Severity of the design rule",
            "Description of the design rule"};

    public ViolationTableModel(RuleEngine ruleEngine) {
        this.ruleEngine = ruleEngine;
        metricStore = ruleEngine.getMetricsEngine().getMetricStore();
        ruleFilter = new RuleFilter();
        violationsByType = new HashMap<MetaModelElement, List<RuleViolation>>();
    }
    
	/**
	 * Set a new rule filter.
	 * 
	 * @param errorSink  receives an error message if the filter is invalid
	 * @param rf  the rule filter expression
	 * @return true if the filter could be successfully be set
	 */
	public boolean applyRuleFilter(ErrorSink errorSink, String rf) {
		boolean isSuccessful = true;
	    try {
	        // On a malformed filter the previous filter stays in place.
	        ruleFilter = new RuleFilter(rf);
	        // A non-null result names identifiers the metric store does not know; the new filter
	        // stays assigned even though false is returned.
	        String unknownNames = checkFilterIdentifiers();
	        if (unknownNames != null) {
	        	isSuccessful = false;
	        	errorSink.error("Error assigning rule filter "+rf+": "+unknownNames);
	        }
	    }
	    catch (MisaZoException ex) {
	    	isSuccessful = false;
	    	errorSink.reportError("Error assigning rule filter "+rf, ex);
	    }
		return isSuccessful;
	}
	
	public String checkFilterIdentifiers() {
		return ruleFilter.checkIdentifiers(metricStore);
	}
	   
    
    /**
     * Returns false if any type's check threw, after passing all collected errors to the sink;
     * otherwise it reports success. barStart and barEnd bound the progress values that are
     * reported.
     */
    public boolean checkRules(ErrorSink errorSink, int barStart, int barEnd) {
        violatingTypes = new ArrayList<MetaModelElement>();
        violationsByType.clear();
        
        Model model = ruleEngine.getMetricsEngine().getModel();
        
        // check the rules.
        int count = 0;
        
        // Count the number of elements for which rules need to be scanned.
        for (MetaModelElement type : metricStore.getMetaModel()) {
            int n = model.getAcceptedElements(type).size();
            
            // Types with no rules or no accepted elements are skipped, so count holds only the
            // elements that will be scanned; if none qualify, the second loop never runs and a
            // zero count is never used as a divisor.
            if (metricStore.getRules(type).size() > 0 && n > 0) {
                violatingTypes.add(type);
                count += n;
            }
        }
        
        int activity = 0;
        int range = barEnd - barStart;
        List<ErrorEntry> errorEntries = new ArrayList<ErrorEntry>();
        
        for (MetaModelElement type : violatingTypes) {
            try {
                List<ModelElement> elements = ruleEngine.getMetricsEngine().getModel().getAcceptedElements(type);
                // Progress uses integer math and multiplies before dividing: with barStart 10,
                // barEnd 60, count 200 and activity 50, the value is 10 + 50*50/200 = 22.
                errorSink.reportProgress("Checking "+type.getName()+" rules",barStart+range*activity/count);
                
                for (ModelElement el : elements) {
                    checkElement(el);
                    activity++;
                    errorSink.reportProgress(null,barStart+range*activity/count);
                }
                
                ruleEngine.clearValuesCache();
            } catch (MisaZoException e) {
                errorEntries.add(new ErrorEntry("Error checking " + e.getMetricEntry(), e));
            }
        }
        
        // Remove check types with no violations.
        Iterator<MetaModelElement> i = violatingTypes.iterator();
        
        // Drops types whose check found nothing, so each remaining table has at least one row.
        while (i.hasNext()) {
            if (violationsByType.get(i.next()) == null) i.remove();
        }
        
		if (!errorEntries.isEmpty()) {
			errorEntries.add(new ErrorEntry("Please verify the metric definition file."));
			errorSink.reportErrors(errorEntries);
			return false;
		}else {
			errorSink.reportSuccess();
			return true;
		}
    }
    
    /**
     * Check all rules for context element.
     * 
     * @param el a model element
     * @throws MisaZoException if a rule could not be checked
     */
    private void checkElement(ModelElement el) throws MisaZoException {
        MetaModelElement tp = el.getType(); 
        Collection<Rule> rules = metricStore.getRules(tp);
        
        // Rules whose names appear in this element's exemptions are skipped for this element only.
        Collection<String> exemptedRules = ruleEngine.collectExemptedRules(el);
        
        for (Rule rule : rules) {
            if (!rule.isEnabled() || !ruleFilter.match(rule) ||
                    exemptedRules.contains(rule.getName())) continue;
            
            // Check the rule for the component.
            List<RuleViolation> violations = ruleEngine.checkRule(el,rule);
            
            // Store any rule violations.
            for (RuleViolation rv : violations) {
                // The list is keyed by the type of the element the violation names, not by the
                // type of el.
                getViolationList(rv.getModelElement().getType()).add(rv);
            }
        }
    }
    
	private List<RuleViolation> getViolationList(MetaModelElement tp) {
		List<RuleViolation> list = violationsByType.get(tp);
		if (list == null) {
			list = new ArrayList<RuleViolation>();
			violationsByType.put(tp,list);
		}
		return list;
	}
	
	/**
	 * Because getViolationList creates missing lists, this never returns null.
	 */
	private List<RuleViolation> getViolationListAt(int i) {
		return getViolationList(getTypeAt(i));
	}

	@Override
	public int getTableCount() {
		return violatingTypes.size();
	}

	@Override
	public String getTableName(int tableIndex) {
		String name = getTableDescription(tableIndex);
		// Upper-cases only the first character, using English locale rules; for example, a type
		// named "class" becomes "Class".
		return name.substring(0,1).toUpperCase(Locale.ENGLISH) + name.substring(1);
	}

	@Override
	public String getTableDescription(int tableIndex) {
		MetaModelElement type = getTypeAt(tableIndex);
		return type.getName();
	}

	private MetaModelElement getTypeAt(int tableIndex) {
		return violatingTypes.get(tableIndex);
	}
	
	@Override
	public int getRowCount(int tableIndex) {
		return getViolationListAt(tableIndex).size();
	}

	@Override
	public int getColumnCount(int tableIndex) {
		return COLUMN_NAMES.length;
	}

	@Override
	public Object getValue(int tableIndex, int rowIndex, int colIndex) {
	    if (colIndex == 1) {
	        Object o = getViolationListAt(tableIndex).get(rowIndex).getValue();
	        // A violation without a value shows as an empty string.
	        return o == null ? "" : o;	        
	    }
	    else {
	    	Rule rule = getViolationListAt(tableIndex).get(rowIndex).getRule();
	        
	        // Any column index other than 0, 2 or 3 falls through to the brief description.
	        if (colIndex == 0) return rule.getName();
	        else if (colIndex == 2) return rule.getCategory();
	        else if (colIndex == 3) return rule.getCriticality();
	        else return rule.getBriefDescription();
	    }
	}

	@Override
	public String getRowName(int tableIndex, int rowIndex) {
		RuleViolation ruleViolation = getViolationListAt(tableIndex).get(rowIndex);
		return ruleViolation.getModelElement().getFullName();
	}

	@Override
	public String getColumnName(int tableIndex, int colIndex) {
		return COLUMN_NAMES[colIndex];
	}	
	
	@Override
	public String getColumnDescription(int tableIndex, int colIndex) {
		return COLUMN_DESCRIPTIONS[colIndex];
	}
	
	@Override
	public String getTitle() {
	    return "design rule violations";
	}
}
