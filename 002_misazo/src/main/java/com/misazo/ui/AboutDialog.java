package com.misazo.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;

import com.misazo.config.AppSettings;

/**
 * Dialog to display copyright information.
 */
public class AboutDialog extends JDialog {

	/**
	 * Creates the dialog.
	 * @param parent The application frame, for modality. Can be null.
	 */
	public AboutDialog(Frame parent) {
		super(parent);
		// Window events must be enabled, or processWindowEvent never sees WINDOW_CLOSING and the
		// dialog is not disposed when closed from its frame.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// A failure while building the UI is only printed, and the constructor still returns the
		// dialog, possibly incomplete.
		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void buildUi() throws Exception {
        setTitle("About");

		StringBuilder help = new StringBuilder();
		help.append("<html><body style=\"font-size:" + SwingHelper.fontSize + "px\">");
		help.append("MisaZo V2.3");
		help.append("<br>Copyright ");
		help.append('\u00a9');
		help.append(" 2002-2012 by Jane Doe");
		help.append("<br><br>For product news and support, visit the MisaZo web page:<br>");
		help.append("<center><a href=\"http://www.tool-vendor.example/\">www.tool-vendor.example</a></center>");
		help.append("<br>or contact: Jane Doe, Example Street 1, 00000 Sampletown, Germany");
		help.append("<br>e-mail: info@tool-vendor.example");
		help.append("<br>phone: +00 0000 000 000");
		help.append("<br><br>Your user preferences are stored in:<pre>");
		help.append(AppSettings.getInstance().getPropertiesFilePath());
		help.append("</pre>");

	    // The dialog is modal, so setVisible(true) blocks the caller until the dialog is disposed.
	    setModal(true);
		
		// create buttons for closing the dialog
		JButton okButton = new JButton("OK");
		okButton.setMnemonic('O');
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel btnPanel = new JPanel();
		btnPanel.add(okButton);
		
		// create a read-only text pane to display the help text
		JEditorPane about = new JEditorPane();
		about.setContentType("text/html");
		about.setEditable(false);
		about.setText(help.toString());
		about.setCaret(new DefaultCaret());
		
		// open activated hyperlinks
		about.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent ev) {
				if (ev.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
					// getDescription returns the href as written in the HTML, so the link target
					// must be a complete URL.
					SwingHelper.openUrl(ev.getDescription(), AboutDialog.this);
				}
			}
		});

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setPreferredSize(new Dimension(480, 360));
		scrollPane.getViewport().add(about);
		// This reset alone is not enough, because pack() below lays out the editor and can move
		// the view.
		scrollPane.getVerticalScrollBar().setValue(0);

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(btnPanel, BorderLayout.SOUTH);
		mainPanel.add(scrollPane, BorderLayout.CENTER);
		
		getContentPane().add(mainPanel, null);
		pack();
		
		// Scroll back to start after packing
		JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
		if (verticalScrollBar != null) {
			verticalScrollBar.setValue(0);
		}
	}

	/**
	 * Dispose first, then pass the event on so other window listeners still receive it.
	 */
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			dispose();
		}
		super.processWindowEvent(e);
	}

}
