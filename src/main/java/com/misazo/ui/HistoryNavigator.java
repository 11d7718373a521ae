package com.misazo.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Allows the navigation in a History of selection values
 * with back and forward buttons.
 * @param <T> type of value stored in history
 */
class HistoryNavigator<T>
{
	/** Class for callback to show selection value after back and
	 * forward navigation. */
	static interface HistoryListener<DT> {
        /**
         * Callback to show the value selected by navigation.
         * @param value value to show
         */
        void show(DT value);
	}

	/** UI panel with history navigation buttons. */
	JPanel panel;
	/** Back button */
	JButton backButton;
	/** Forward button */
	JButton forwardButton;
	/** Value history */
	ArrayList<T> history;
	/** Position of the current value in history. */
	int index;
	/** Current enablement state of navigation buttons (depends on parent). */
	private boolean enabled;
	/** callback to change selection */
	HistoryListener<T> listener;
	
	HistoryNavigator(HistoryListener<T> l)
	{
		panel = new JPanel();
		backButton = new JButton();
		forwardButton = new JButton();
		history = new ArrayList<T>();
		index = 0;
		enabled = true;
		listener = l;
		backButton.setIcon(ImageUtil.getIcon("histback.gif")); //$NON-NLS-1$
		forwardButton.setIcon(ImageUtil.getIcon("histforw.gif")); //$NON-NLS-1$
		backButton.setToolTipText("Back");
		forwardButton.setToolTipText("Forward");
		backButton.setMargin(ImageUtil.BUTTON_INSETS);
		backButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				goBack();
			}
		});
		forwardButton.setMargin(ImageUtil.BUTTON_INSETS);
		forwardButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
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
	 * Clear the navigation history.
	 */
	public void clear()
	{
		index = 0;
		history.clear();
		updateButtons();
	}
	
	/**
	 * Set navigation buttons enablement based on parent enablement state.
	 * @param b new enablement state
	 */
	public void setNavigationEnabled(boolean b)
	{
		enabled = b;
		updateButtons();
	}

	/**
	 * Update navigation buttons enablement and tooltips from
	 * current history position.
	 */
	private void updateButtons()
	{
		// Back needs an earlier entry. Forward needs a later one.
		boolean enableBack = index > 0 && history.size() > 1;
		backButton.setEnabled(enabled && enableBack);
		if (enableBack)
			backButton.setToolTipText("Back to " + history.get(index - 1).toString());
		else
			backButton.setToolTipText("Back");
		boolean enableForward = index < history.size() - 1;
		forwardButton.setEnabled(enabled && enableForward);
		if (enableForward)
			forwardButton.setToolTipText("Forward to " + history.get(index + 1).toString());
		else
			forwardButton.setToolTipText("Forward");
	}

	/**
	 * Move selection a mark back. Called from back button.
	 */
	private void goBack()
	{
		// The buttons are enabled only when a neighbouring entry exists, which keeps index within
		// the history.
		index--;
		listener.show(history.get(index));
		updateButtons();
	}

	/**
	 * Move selection a mark forward. Called from forward button.
	 */
	private void goForward()
	{
		index++;
		listener.show(history.get(index));
		updateButtons();
	}
	
	/**
	 * Push a new value onto the history stack.
	 * @param element value to add
	 */
	public void push(T element)
	{
		if (history.isEmpty())
		{
			history.add(element);
			index = 0;
		}
		else {
			// check if equals to current element
			if (element.equals(history.get(index)))
				return;
			// Pushing after going back drops all forward entries, so index always ends at the last
			// entry.
			for (int i = history.size() - 1; i > index; i--)
				history.remove(i);
			history.add(element);
			index++;
		}
		// limit the length
		if (index > 30)
		{
			history.remove(0);
			index--;
		}
		updateButtons();
	}
}
