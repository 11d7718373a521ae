package com.misazo.ui;

/**
 * Interface implemented by classes that support refreshing the view.
 *
 */
interface Refreshable {

	/**
	 * Refresh or repaint the object.
	 */
	void refresh();
}
