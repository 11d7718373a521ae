package com.misazo.ui;

/**
 * A view that shows the log of the calculation.
 */
interface ViewTab {

	/**
	 * Shows the log text.
	 * @param s the log text
	 */
	void setLogText(String s);
}
