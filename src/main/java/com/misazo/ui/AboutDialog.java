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
 * Modal dialog to display information about the metrics tool.
 */
public class AboutDialog extends JDialog {

	private static final long serialVersionUID = -8654284351716754959L;


	/**
	 * Standard constructor.
	 */
	public AboutDialog(Frame frame) {
		super(frame);

		// Enabling window events lets processWindowEvent receive WINDOW_CLOSING even when no
		// window listener is registered.
		this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		// Any failure while building the content is only printed, and the dialog is still created.
		try {
			buildContent();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the content of the about dialog.
	 */
	private void buildContent() {
		this.setTitle("About");

		StringBuilder text = new StringBuilder();
		// The font scale is used directly as a CSS pixel size for the whole text.
		text.append("<html><body style=\"font-size:" + UiUtils.fontScale + "px\">");
		text.append("MisaZo V2.5");
		text.append("<br>Copyright ");
		text.append("\u00A9 2002-2021 by Alex Sample");
		text.append("<br><br>For product news and support, visit the MisaZo web page:<br>");
		text.append("<center><a href=\"http://www.metrics-vendor.example/\">www.metrics-vendor.example</a></center>");
		text.append("<br>or contact: Alex Sample, Sample Street 1, 00000 Sampletown, Exampleland");
		text.append("<br>e-mail: info@metrics-vendor.example");
		text.append("<br>phone: +00 0000 000 000");
		text.append("<br><br>Mis en bouteille au ch&acirc;teau.");
		text.append("<br><br>Your user preferences are stored in:<pre>");
		text.append(AppSettings.getInstance().getPropertiesFilePath());
		text.append("</pre>");

		// Because the dialog is modal, showing it blocks the caller until it is disposed.
		this.setModal(true);

		// Create an Ok button to allow the user to easily dismiss this about
		// dialog.
		JButton button = new JButton("OK");
		button.setMnemonic('O');
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});


		// panel to hold the OK button
		JPanel panel = new JPanel();
		panel.add(button);

		// create editor pane to display about text
		JEditorPane editor = new JEditorPane();
		editor.setContentType("text/html");
		editor.setEditable(false);
		editor.setText(text.toString());
		DefaultCaret caret = new DefaultCaret();
		editor.setCaret(caret);

		// let the user open web page if the url link is clicked
		editor.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only clicks open the browser; hover ENTERED and EXITED events are ignored.
				if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
					UiUtils.openInBrowser(e.getDescription(), AboutDialog.this);
				}
			}
		});


		// create scrollpane to make scrollbars work
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setPreferredSize(UiUtils.scaledSize(button, 640, 400));
		scrollPane.getViewport().add(editor);
		scrollPane.getVerticalScrollBar().setValue(0);


		// arrange components in scrollpane
		JPanel p = new JPanel(new BorderLayout());
		p.add(panel, BorderLayout.SOUTH);
		p.add(scrollPane, BorderLayout.CENTER);

		// make component visible
		this.getContentPane().add(p, null);

		// And show the minimum sized dialog.
		this.pack();

		// scroll back to the top of the text after packing
		JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
		// Packing lays out the HTML, which can leave the view scrolled down, so the view is reset
		// to the top a second time after the layout.
		if (verticalScrollBar != null) {
			verticalScrollBar.setValue(0);
		}
	}

	/**
	 * Process window events sent to this about dialog.
	 */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		switch (e.getID()) {
			// Closing the window disposes the dialog; the event is still passed on to the
			// superclass afterwards.
			case WindowEvent.WINDOW_CLOSING: {
				dispose();
			}
			break;
		}
		super.processWindowEvent(e);
	}

	private void buildUi() throws Exception {
        setTitle("About");

		StringBuilder help = new StringBuilder();
		help.append("<html><body style=\"font-size:" + UiUtils.fontScale + "px\">");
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
					UiUtils.openInBrowser(ev.getDescription(), AboutDialog.this);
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
}
