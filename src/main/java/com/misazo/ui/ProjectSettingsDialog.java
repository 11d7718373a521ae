package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Modal dialog for the project settings: the project files (XMI file,
 * project file set, override files) and the element filters.
 */
class ProjectSettingsDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	ProjectFilesPanel filesPage = new ProjectFilesPanel();
	FilterPanel filterPage = new FilterPanel();
	JTabbedPane tabs = new JTabbedPane();

	ProjectSettingsDialog(Frame owner) {
		// The dialog is modal, so setVisible(true) blocks until the dialog is hidden.
		super(owner, "Project Settings", true);

		JButton ok = new JButton("OK");
		ok.setMnemonic('O');
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both pages are saved before the dialog hides. Cancel only hides it, so any edits
				// stay in the components until reload reads the stored settings again.
				filesPage.saveSettings();
				filterPage.saveSettings();
				setVisible(false);
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.setMnemonic('C');
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JButton help = new JButton("Help");
		help.setMnemonic('H');
		help.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showHelp();
			}
		});
		// WHEN_IN_FOCUSED_WINDOW makes F1 open help from any component in the dialog, not only
		// from the Help button.
		help.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1,0), "HELP");
		help.getActionMap().put("HELP", new AbstractAction(){
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e){showHelp();}});

		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(help);
		buttons.add(cancel);
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(buttons, BorderLayout.EAST);

		tabs.addTab("Project Files", filesPage);
		tabs.addTab("Element Filters", filterPage);
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		pack();
	}

	/** Shows the stored settings on both pages. */
	void reload() {
		filesPage.loadSettings();
		filterPage.loadSettings();
	}

	void showHelp() {
		new ManualHelper().showManualPage(tabs.getSelectedComponent() == filterPage
				? ManualHelper.projFilterDialogPage : ManualHelper.projFileDialogPage, this);
	}

	/**
	 * Makes dropped files the project's files: a metamodel, metric definition
	 * or XMI transformation file (told by its root element) becomes the file of
	 * that kind, any other file the XMI source.
	 * @param files the dropped files
	 * @return a message for the status line, or null if there was nothing to take
	 */
	String acceptFiles(File[] files) {
		// Reloading first discards unsaved edits. The save below then writes the stored settings
		// plus the dropped files only.
		reload();
		StringBuilder taken = new StringBuilder();
		for (File file : files) {
			if (!file.isFile()) {
				continue;
			}
			String path = file.getAbsolutePath();
			// A non-XML file gives null. Such a file, or one with any other root, becomes the XMI
			// source.
			String root = rootElement(file);
			if ("metamodel".equals(root)) {
				filesPage.setMetamodelFile(path);
			} else if ("metrics".equals(root)) {
				filesPage.setMetricsFile(path);
			} else if ("xmitransformations".equals(root)) {
				filesPage.setTransformFile(path);
			} else {
				filesPage.setXmiSource(path);
			}
			taken.append(taken.length() == 0 ? "" : ", ").append(file.getName());
		}
		if (taken.length() == 0) {
			return null;
		}
		// Only the files page is saved, so the filter settings stay as stored.
		filesPage.saveSettings();
		return "Project files: " + taken;
	}

	/** Returns the name of the root element of an XML file, or null if it is none. */
	private static String rootElement(File file) {
		// A one-element array lets the anonymous handler hand the name back.
		final String[] root = new String[1];
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(file, new DefaultHandler() {
				public void startElement(String uri, String local, String qName, Attributes atts)
						throws SAXException {
					// qName is the name as written, including any prefix, so "x:metrics" does not
					// match "metrics".
					root[0] = qName;
					// Throwing here ends the parse at the first element. The catch below swallows
					// the exception, and root[0] is already set.
					throw new SAXException("root element read");
				}
			});
		} catch (Exception e) {
			// the parse ends at the root element, or the file is no XML file
		}
		return root[0];
	}
}
