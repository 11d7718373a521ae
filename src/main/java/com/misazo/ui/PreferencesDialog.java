/*
 * Modal dialog that edits application settings on five tab pages. openDialog and cancel both call
 * each page's load method, so edits left by Cancel or by closing the window are discarded and the
 * next opening starts from the stored values. OK and Restart call each page's save method. Restart
 * then hides the dialog and passes the owner frame to UiUtils.disposeFrame. Help, also bound to
 * F1, opens the manual page for the selected tab.
 */
package com.misazo.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import com.misazo.config.AppSettings;

/**
 * Configuration dialog for application settings.
 */
public class PreferencesDialog extends JDialog {
	private static final long serialVersionUID = -2668063559742086571L;
	ProjectFileSetPanel projectFilesPage;
	PercentilePanel percentilesPage;
	DisplayOptionsPanel appearancePage;
	GeneralSettingsPanel behaviorPage;
	FileSettingsPanel outputPage;
	JTabbedPane tabs;
	JFrame owner;
	
	public PreferencesDialog(JFrame owner) {
		super(owner);
		this.owner = owner;
		projectFilesPage = new ProjectFileSetPanel();
		percentilesPage = new PercentilePanel();
		appearancePage = new DisplayOptionsPanel();
		behaviorPage = new GeneralSettingsPanel();
		outputPage = new FileSettingsPanel();
		// Needed so processWindowEvent receives the closing event and can treat it as a cancel.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			buildLayout();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void buildLayout() {
		this.setModal(true);
		this.setTitle("Preferences");
		
		JButton OK = new JButton();
		OK.setMnemonic('O');
		OK.setText("OK");
		OK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyChanges();
			}
		});
		
		JButton Cancel = new JButton();
		Cancel.setMnemonic('C');
		Cancel.setText("Cancel");
		Cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		
		JButton help = new JButton("Help");
		help.setMnemonic('H');
		help.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showHelp();
			}
		});
		
		// F1 pressed anywhere in the dialog runs the same help action as the button.
		help.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1,0), "HELP");
		help.getActionMap().put("HELP", new AbstractAction(){
			private static final long serialVersionUID = 5237512925959880804L;
			public void actionPerformed(ActionEvent e){showHelp();}});

		JButton restart = new JButton("Restart");
		restart.setToolTipText("Restart the application with the modified preference settings.");
		restart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Saves before the owner frame is disposed, so the restart sees the new settings.
				applyChanges();
				setVisible(false);
				UiUtils.disposeFrame(owner);
			}
		});
		
		JPanel buttons = new JPanel();
		buttons.add(OK, null);
		buttons.add(help, null);
		buttons.add(Cancel, null);

		JPanel restartPanel = new JPanel();
		restartPanel.add(restart);

		JPanel buttonpanel = new JPanel(new BorderLayout());
		buttonpanel.add(restartPanel, BorderLayout.WEST);
		buttonpanel.add(buttons, BorderLayout.EAST);

		tabs = new JTabbedPane();
		tabs.addTab("Project File Sets", projectFilesPage);
		tabs.addTab("Percentiles", percentilesPage);
		tabs.addTab("Output", outputPage);
		tabs.addTab("Appearance", appearancePage);
		tabs.addTab("Behavior", behaviorPage);
		
		this.getContentPane().add(tabs, BorderLayout.CENTER);
		this.getContentPane().add(buttonpanel, BorderLayout.SOUTH);
		
		this.pack();
	}
	
	public void openDialog() {
		resetPages();
		this.setVisible(true);
	}
	
	/**
	 * Saves every page, then hides the dialog.
	 */
	void applyChanges() {
		projectFilesPage.saveEntries();
		percentilesPage.savePercentiles();
		appearancePage.save();
		behaviorPage.saveSettings();
		outputPage.saveSettings();
		this.setVisible(false);
	}
	
	void showHelp() {
		Component tab = tabs.getSelectedComponent();
		if(tab == projectFilesPage) {
			new ManualHelper().showManualPage("ProjDef.html", this);
		} else if(tab == percentilesPage) {
			new ManualHelper().showManualPage("Percentiles.html", this);
		} else if(tab == appearancePage) {
			new ManualHelper().showManualPage("Appearance.html", this);
		} else if(tab == behaviorPage) {
			// The four help and browser settings are captured first so they can be restored after
			// the manual opens; only OK stores the page's values for good.
			AppSettings app = AppSettings.getInstance();
			boolean useDefaultBrowser = app.isUseDefaultBrowser();
			String browser = app.getCustomBrowser();
			boolean useDefaultHelp = app.isUseDefaultHelpLocation();
			String helplocation = app.getCustomHelpLocation();
			behaviorPage.saveHelpSettings(app);
			// show help page with the browser settings entered on the dialog page,
			// without a parent component
			new ManualHelper().showManualPage("Behavior.html", null);
			// reset browser settings to original states
			app.setUseDefaultBrowser(useDefaultBrowser);
			app.setCustomBrowser(browser);
			app.setUseDefaultHelpLocation(useDefaultHelp);
			app.setCustomHelpLocation(helplocation);
		} else if(tab == outputPage) {
			new ManualHelper().showManualPage("Output.html", this);
		}
	}
	
	void cancel() {
		resetPages();
		this.setVisible(false);
	}
	
	private void resetPages() {
		projectFilesPage.reloadEntries();
		percentilesPage.loadPercentiles();
		appearancePage.load();
		behaviorPage.loadSettings();
		outputPage.loadSettings();
	}
	
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// Closing the window discards edits like Cancel; the event is then passed on for normal
		// handling.
		if(e.getID() == WindowEvent.WINDOW_CLOSING) {
			cancel();
		}
		super.processWindowEvent(e);
	}
	
}
