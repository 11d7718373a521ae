package com.misazo.ui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * This class adds navigation buttons to any combo box.
 */
class ComboNavigator {

    /** The combo box to navigate. */
    private JComboBox<String> comboBox;

    /** Button to select first combo box entry. */
    private JButton firstButton;
    
    /** Button to select previous combo box entry. */
    private JButton previousButton;
    
    /** Button to select next combo box entry. */
    private JButton nextButton;
    
    /** Button to select last combo box entry. */
    private JButton lastButton;


    /**
     * Add navigation buttons to the given combo box.
     * Request notification of combo box updates to update buttons accordingly.
     * 
     * @param cb    The combo box to navigate.
     * @param buttonPanel    The JPanel on which to put the buttons.
     * @param itemName    The item name to be displayed in tooltips. 
     */
    static void install(JComboBox<String> cb, JComponent buttonPanel, String itemName) {
        // The navigator is not returned; it stays alive through the listeners it registers on the
        // combo box and its buttons.
        new ComboNavigator(cb, buttonPanel, itemName);
    }

    /**
     * Add navigation buttons to the given combo box.
     * Request notification of combo box updates to update buttons accordingly.
     * 
     * @param cb    The combo box to navigate.
     * @param buttonPanel    The JPanel on which to put the buttons.
     * @param itemName    The item name to be displayed in tooltips. 
     */
    private ComboNavigator(JComboBox<String> cb, JComponent buttonPanel, String itemName) {
        comboBox = cb;
        // add the buttons
        previousButton = new JButton();
        previousButton.setToolTipText("Select previous " + itemName);
        previousButton.setIcon(ImageUtil.getIcon(ImageUtil.PREV_ICON));
        previousButton.setMargin(new Insets(0,0,0,0));
        // Only the previous button gets a mnemonic, and it is set to the space character.
        previousButton.setMnemonic(' ');
        previousButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                selectPrevious();
            }
        });
        // add the other navigation buttons
        nextButton = new JButton();
        nextButton.setToolTipText("Select next " + itemName);
        nextButton.setIcon(ImageUtil.getIcon(ImageUtil.NEXT_ICON));
        nextButton.setMargin(new Insets(0,0,0,0));
        nextButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                selectNext();
            }
        });
        lastButton = new JButton();
        lastButton.setToolTipText("Select last " + itemName);
        lastButton.setIcon(ImageUtil.getIcon(ImageUtil.LAST_ICON));
        lastButton.setMargin(new Insets(0,0,0,0));
        lastButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                selectLast();
            }
        });
        firstButton = new JButton();
        firstButton.setToolTipText("Select first " + itemName);
        firstButton.setIcon(ImageUtil.getIcon(ImageUtil.FIRST_ICON));
        firstButton.setMargin(new Insets(0,0,0,0));
        firstButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                selectFirst();
            }
        });
        // add buttons and enable/disable them for current selection
        buttonPanel.add(firstButton, null);
        buttonPanel.add(previousButton, null);
        buttonPanel.add(nextButton, null);
        buttonPanel.add(lastButton, null);
        // Initial state is set once here; afterwards the model and item listeners keep the buttons
        // current.
        updateEnabled();
        // register for list change notifications
        comboBox.getModel().addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {updateEnabled();}
            public void intervalRemoved(ListDataEvent e) {updateEnabled();}
            public void contentsChanged(ListDataEvent e) {updateEnabled();}
        });
        // update enabled on selection change
        comboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                updateEnabled();
            }
        });
    }

    /**
     * Enable/disable buttons to reflect current selection.
     */
    void updateEnabled() {
        int i = comboBox.getSelectedIndex();
        int n = comboBox.getItemCount();
        // With no selection the index is -1, so first and previous stay disabled while next and
        // last are enabled if the list has items.
        firstButton.setEnabled((n > 0) && (i > 0));
        previousButton.setEnabled((n > 0) && (i > 0));
        nextButton.setEnabled((n > 0) && (i < (n-1)));
        lastButton.setEnabled((n > 0) && (i < (n-1)));
    }

    /**
     * Select previous combo box option.
     */
    void selectPrevious() {
        int i = comboBox.getSelectedIndex();
        if (i > 0) {
            comboBox.setSelectedIndex(i-1);
        }
    }
    
    /**
     * Select next combo box option.
     */
    void selectNext() {
        int i = comboBox.getSelectedIndex();
        // From no selection (-1) this moves to the first entry.
        if ((i+1) < comboBox.getItemCount()) {
            comboBox.setSelectedIndex(i+1);
        }
    }

    /**
     * Select first combo box option.
     */
    void selectFirst() {
        if (comboBox.getItemCount() > 0) {
            comboBox.setSelectedIndex(0);
        }
    }

    /**
     * Select last combo box option.
     */
    void selectLast() {
        if (comboBox.getItemCount() > 0) {
            comboBox.setSelectedIndex(comboBox.getItemCount()-1);
        }
    }

}
