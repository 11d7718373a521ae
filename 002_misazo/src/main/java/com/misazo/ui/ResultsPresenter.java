package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import com.misazo.output.ErrorReport;
import com.misazo.output.MetricResult;

/**
 * Dialog for displaying error messages.
 */
class ResultsPresenter extends JDialog {

	/** Error message to be presented */
	List<MetricResult> errors;
	
    /** TextArea with the error messages */
	JTextArea messageArea;
	
	/** Checkbox for hiding/showing exception details */
	JCheckBox detailsCheck;

	/**
	 * Show a dialog with the error messages.
	 * @param parent The parent frame.
	 * @param errors List of error results.
	 */
	static void show(Frame parent, List<MetricResult> errors) {
		// The dialog is modal, so this call returns only after the dialog is closed.
		ResultsPresenter dlg = new ResultsPresenter(parent, errors);
		dlg.setVisible(true);
	}
	
	
    // Implementation
	
	public ResultsPresenter(Frame parent, List<MetricResult> errors) {
		super(parent);
		this.errors = errors;

		// Build errors are only printed; the dialog may then be shown incomplete.
		try {
			buildUi();
			pack();
			
			// Fill in the messages, initially without details
			refreshMessages(false);
			// Positioning comes after pack() so that the final dialog size is used.
			UiUtils.centerOver(this, parent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void buildUi() {
		getContentPane().setLayout(new BorderLayout());
		
		// The title is plural only when there is more than one error.
		setTitle("MisaZo error message" + (errors.size() > 1 ? "s" : ""));
		setModal(true);
		setIconImage(ImageUtil.loadImage("error.gif", UiUtils.savedFontSize()));
		
		// Closing from the window frame disposes the dialog, the same as the Close button.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setPreferredSize(new Dimension(640, 400));
		
		// Message area
		messageArea = new JTextArea();
		messageArea.setEditable(false);
		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);
		JScrollPane messageScrollPane = new JScrollPane(messageArea);

		/* Button panel with all buttons. */
        JButton btnCopy = new JButton("Copy");
		btnCopy.setMnemonic('C');
		btnCopy.setToolTipText(
				"Copy the error messages to the clipboard.");		
		btnCopy.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	// The second StringSelection is passed as the clipboard owner.
		    	Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
		    			new StringSelection(messageArea.getText()), new StringSelection("MisaZo"));
		    }
		});

		detailsCheck = new JCheckBox("Show details");
		boolean hasStacks = hasStackTraces();
		// The details checkbox is disabled when no error carries an exception.
		detailsCheck.setEnabled(hasStacks);
		detailsCheck.setToolTipText("Check to show technical error stack traces" +
				(hasStacks ? "" : " (if available)") + ".");		
		detailsCheck.setSelected(false);
		detailsCheck.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	// The full text is regenerated from the error list on every toggle.
		    	refreshMessages(detailsCheck.isSelected());
		    }
		});
		
        JButton btnClose = new JButton("Close");
        btnClose.setMnemonic('O');
        btnClose.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		setVisible(false);
        		dispose();
        	}
        });
        
		JPanel midPanel = new JPanel();
		midPanel.add(btnCopy);
		midPanel.add(detailsCheck);
		
		JPanel endPanel = new JPanel();
		endPanel.add(btnClose);
		
        JPanel btnPanel = new JPanel(new BorderLayout());
		btnPanel.add(midPanel, BorderLayout.WEST);
		btnPanel.add(endPanel, BorderLayout.EAST);

		getContentPane().add(messageScrollPane, BorderLayout.CENTER);
		getContentPane().add(btnPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Check if any of the loaded error messages provide a stack trace.
	 */
	private boolean hasStackTraces() {
		// Returns true at the first error that has an exception; an empty list yields false.
		for (MetricResult err : errors) {
			if (err.getException() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Show the report in the text window.
	 * @param details Flag to indicate that exception details are to be shown.
	 */
	private void refreshMessages(boolean details) {
		String msgText = ErrorReport.format(errors, details);
		messageArea.setText(msgText);
	}
}
