package com.misazo.ui;

/**
 * An action a view offers to the other views: show a named element or
 * metric in this view. The main frame collects the actions of all views
 * and offers them in the popup menus of the other views.
 */
interface ElementSearchOption {

	/** Returns the name of the action, unique among all views. */
	String getName();

	/**
	 * Returns the kind of target the action takes:
	 * 1 = metric, 2 = element, 3 = rule, 4 = matrix.
	 */
	int getKind();

	/**
	 * Returns the menu text of the action.
	 * @param label the label of the target
	 */
	String getDescription(String label);

	/**
	 * Shows the target in the view.
	 * @return true if the target was found
	 */
	boolean show(String type, String name);

	/**
	 * Tells whether the target exists in the view, without showing it.
	 */
	boolean canShow(String type, String name);
}
