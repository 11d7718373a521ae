package com.misazo.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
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
		JScrollPane e = new JScrollPane();
		e.setPreferredSize(UiUtils.scaledSize(button, 640, 400));
		e.getViewport().add(editor);
		e.getVerticalScrollBar().setValue(0);


		// arrange components in scrollpane
		JPanel p = new JPanel(new BorderLayout());
		p.add(panel, BorderLayout.SOUTH);
		p.add(e, BorderLayout.CENTER);

		// make component visible
		this.getContentPane().add(p, null);

		// And show the minimum sized dialog.
		this.pack();

		// scroll back to the top of the text after packing
		JScrollBar verticalScrollBar = e.getVerticalScrollBar();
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
}
