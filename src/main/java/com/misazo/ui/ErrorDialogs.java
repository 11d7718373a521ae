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

import com.misazo.graphs.ConsoleErrorSink;
import com.misazo.graphs.ErrorEntry;

/**
 * Modal dialog that displays an error message to the user.
 */
class ErrorDialogs extends JDialog {

	private static final long serialVersionUID = -6637890821199450037L;


	List<ErrorEntry> errors;

	JTextArea messageArea;

	JCheckBox detailsBox;


	/**
	 * Show error message dialog.
	 */
	static void show(Frame parent, List<ErrorEntry> errors) {

		// The dialog is modal, so this call returns only after the user closes it.
		new ErrorDialogs(parent, errors).setVisible(true);
	}

	/**
	 * Standard constructor.
	 */
	public ErrorDialogs(Frame owner, List<ErrorEntry> errors) {
		super(owner);

		this.errors = errors;

		try {
			buildContent();

			// The dialog is packed before the text is set. Its preferred size is fixed in
			// buildContent, so long messages wrap and scroll instead of growing the dialog.
			this.pack();

			// The dialog starts without stack traces, matching the unchecked details box.
			updateMessage(false);

			UiUtils.centerOver(this, owner);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the content of the dialog.
	 */
	private void buildContent() {
		getContentPane().setLayout(new BorderLayout());

		// The title is plural only for more than one entry; an empty list gets the singular title.
		setTitle("MisaZo error message" + (errors.size() > 1 ? "s" : ""));

		setModal(true);

		setIconImage(ImageUtil.loadImage("error.gif", UiUtils.savedIconSize()));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// text area to display the error messages
		messageArea = new JTextArea();
		messageArea.setEditable(false);
		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);

		// create scrollpane to make scrollbars work
		JScrollPane p1 = new JScrollPane(messageArea);

		// Create Copy button
		JButton copyButton = new JButton("Copy");
		copyButton.setMnemonic('C');
		copyButton.setToolTipText("Copy the error messages to the clipboard.");

		copyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// copy message text to clipboard
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
						new StringSelection(messageArea.getText()),
						new StringSelection("MisaZo"));
			}
		});

		detailsBox = new JCheckBox("Show details");

		// disable toggle box if there are no exceptions to print
		boolean haveExceptions = hasDetails();
		// The box stays disabled when no entry has a cause, since there would be nothing extra to
		// show.
		detailsBox.setEnabled(haveExceptions);
		detailsBox.setToolTipText("Check to show technical error stack traces" +
				(haveExceptions ? "" : " (if available)") + ".");
		detailsBox.setSelected(false);

		// respond to selection of the details toggle box
		detailsBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The whole text is reformatted on each toggle rather than appending or removing
				// traces.
				updateMessage(detailsBox.isSelected());
			}
		});

		// Create a close button to allow user to close dialog.
		JButton closeButton = new JButton("Close");
		closeButton.setMnemonic('O');
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// close dialog
				setVisible(false);
				dispose();
			}
		});

		// copy button and details toggle on the left, close button on the right
		JPanel p2a = new JPanel();
		p2a.add(copyButton);
		p2a.add(detailsBox);

		JPanel p2b = new JPanel();
		p2b.add(closeButton);

		JPanel p2 = new JPanel(new BorderLayout());
		p2.add(p2a, BorderLayout.WEST);
		p2.add(p2b, BorderLayout.EAST);

		getContentPane().add(p1, BorderLayout.CENTER);
		getContentPane().add(p2, BorderLayout.SOUTH);

		// The preferred size is scaled relative to the button, so the dialog grows with the font
		// size.
		this.setPreferredSize(UiUtils.scaledSize(closeButton, 640, 400));
	}

	private boolean hasDetails() {
		for (ErrorEntry entry : errors) {
			// An entry counts as having details only when it has a cause; an empty list has none.
			if (entry.getCause() != null) {
				return true;
			}
		}
		return false;
	}

	private void updateMessage(boolean showStackTraces) {
		String text = ConsoleErrorSink.formatErrors(errors, showStackTraces);
		messageArea.setText(text);
	}

	/** Checkbox for hiding/showing exception details */
	JCheckBox detailsCheck;

	private void buildUi() {
		getContentPane().setLayout(new BorderLayout());
		
		// The title is plural only when there is more than one error.
		setTitle("MisaZo error message" + (errors.size() > 1 ? "s" : ""));
		setModal(true);
		setIconImage(ImageUtil.loadImage("error.gif", UiUtils.savedIconSize()));
		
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
		for (ErrorEntry err : errors) {
			if (err.getCause() != null) {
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
		String msgText = ConsoleErrorSink.formatErrors(errors, details);
		messageArea.setText(msgText);
	}
}
