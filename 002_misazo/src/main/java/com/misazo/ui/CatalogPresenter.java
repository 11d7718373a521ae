package com.misazo.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Back and forward navigation buttons with a history of visited
 * elements.
 */
class CatalogPresenter{
	
	JPanel panel = new JPanel();
	JButton backButton = new JButton();
	JButton forwardButton = new JButton();
	ArrayList history = new ArrayList();
	int position = 0;
	SelectionListener navigator;
	private boolean enabled = true;
	
	interface SelectionListener {
		void navigateTo(Object element);
	}

	CatalogPresenter(SelectionListener listener) {
		navigator = listener;
		backButton.setIcon(ImageUtil.getIcon(ImageUtil.HIST_BACK_ICON));
		forwardButton.setIcon(ImageUtil.getIcon(ImageUtil.HIST_FORWARD_ICON));
		backButton.setToolTipText("Back");
		forwardButton.setToolTipText("Forward");
		backButton.setMargin(ImageUtil.BUTTON_INSETS);
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				goBack();
			}
		});
		forwardButton.setMargin(ImageUtil.BUTTON_INSETS);
		forwardButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				goForward();
			}
		});
		panel.add(backButton, null);
		panel.add(forwardButton, null);
		updateButtons();
	}

	public JPanel getPanel() {
		return panel;
	}

	/**
	 * Clear history and disable navigation.
	 */
	public void clearHistory() {
		position = 0;
		history.clear();
		updateButtons();
	}

	/**
	 * Enable or disable navigation. Both buttons are enabled if
	 * their conditions apply and navigation is enabled.
	 */
	public void setNavigationEnabled(boolean mode) {
		enabled = mode;
		updateButtons();
	}

	/**
	 * Enable buttons if history navigation is possible.
	 */
	private void updateButtons() {
		// Going back needs an entry before the current one.
		boolean prev = (position > 0) && (history.size() > 1);
 		backButton.setEnabled(enabled && prev);
		if (prev) {
			backButton.setToolTipText("Back to " + history.get(position - 1).toString());
		} else {
			backButton.setToolTipText("Back");
		}
		boolean next = (position < (history.size() - 1));
  		forwardButton.setEnabled(enabled && next);
  		if (next) {
			forwardButton.setToolTipText(
					"Forward to " + history.get(position + 1).toString());
		} else {
			forwardButton.setToolTipText("Forward");
		}
 	}

	/**
	 * Reached only through the back button, which updateButtons enables only when position > 0.
	 */
	private void goBack() {
		position--;
		navigator.navigateTo(history.get(position));
		updateButtons();
	}

	private void goForward() {
		position++;
		navigator.navigateTo(history.get(position));
		updateButtons();
	}
	
	/**
	 * Add new history entry.
	 */
	public void push(Object elem) {
		// Pushing the current entry again is ignored. Pushing after going back drops all forward
		// entries. elem must not be null, and its toString appears in the tooltips.
		if (history.isEmpty()) {
			// no history yet
			history.add(elem);
			position = 0;
		} else {
			// history contains the position 
			if (elem.equals(history.get(position))) {
				// element already in history
				return;
			} else {
				// clear future history
				for (int i = history.size() - 1; i > position; i--) {
					history.remove(i);
				}
				
				// add new element and advance position 
				history.add(elem);
				position++;	
			}
			
			// ensure history size limit
			if (position > 30) {
				history.remove(0);
				position--;
			}
		}
		updateButtons();
	}
}
