package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.misazo.config.AppSettings;
import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ResultSet;

/**
 * This view displays the calculation log.
 */
public class LogView extends View implements ViewTab {

    /** Top-level panel for this view. */
    JPanel mainPanel;
    
    /** Button panel for this view. */
    JPanel buttonPanel;
    
    /** The save button. */
    JButton saveButton;
    
    /** Text area in which to display log messages. */
    JTextArea logArea;

    /** Checkbox indicating whether log should be appended. */
    JCheckBox appendCheckBox;

    /** 
     * File chooser to be used for saving the log, or null,
     * if it hasn't been initialized yet.
     */
    JFileChooser fileChooser;
    
    
    /**
     * Instantiates and initializes a new log view.
     */
    LogView() {
        buildUi();
    }

    /**
     * Refresh this view. This method does nothing.
     * 
     * @param w    The currently selected model
     */
    @Override
    public void refreshWithResults(CalculationRunner w) {
        // null-op
    }

    /**
     * Return the button panel for this view. 
     * 
     * @return The button panel.
     */
    @Override
    public JPanel createSidePanel() {
        return buttonPanel;
    }

    /**
     * Return the main panel for this view. 
     * 
     * @return The main panel.
     */
    @Override
    public JPanel createMainPanel() {
        return mainPanel;
    }

    /**
     * Refresh this view for the given result set by reloading it.
     * 
     * @param l    The selected result set
     */
    @Override
    public void prepareSettings(ResultSet settings) {
        settings.requestMetrics();
    }
    
    /**
     * Return a name for use in presentation or messages.
     * 
     * @return The view's name.
     */
    @Override
    public String getName() {
        return "Log";
    }

    /**
     * Return the help file name of the view.
     * 
     * @return The view's help file name.
     */
    @Override
    public String getManualPage() {
        return "LogView.html";
    }

    /**
     * Updates the log in this view.
     *  
     * @param s    The new log text.
     */
    @Override
    public void setLogText(String s) {
        // With append selected, each new run's text is added after the existing log; otherwise it
        // replaces it.
        if (appendCheckBox.isSelected()) {
            logArea.append(s);
        } else {
            logArea.setText(s);
        }
        // The save button tracks whether the area now holds any text, so an append of an empty
        // string to an empty log leaves saving disabled.
        saveButton.setEnabled(logArea.getText().length() > 0);
    }
    
    /**
     * Build the entire Swing GUI for this view.
     */
    private void buildUi() {
        // The view registers itself before any component exists, so registry callbacks must not
        // touch fields during this call.
        LogRegistry.getInstance().setListener(this);
        logArea = new JTextArea();
        logArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(logArea);
        JButton copyButton = new JButton("Copy");
        copyButton.setToolTipText("Copy the current log to the clipboard.");
        copyButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               copyLog();
           }
        });
        JButton clearButton = new JButton("Clear");
        clearButton.setToolTipText("Clear the log messages.");
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clearing also blanks the status bar and disables saving, keeping the save button
                // in step with the now empty log.
                errorSink.reportStatus("", 0);
                logArea.setText("");
                saveButton.setEnabled(false);
            }
         });
        appendCheckBox = new JCheckBox("Append");
        appendCheckBox.setToolTipText(
                "Uncheck to clear log window "
                + "for each calculation run, check to append to current log.");
        // The checkbox starts from the stored setting, and every toggle writes back to it, so the
        // choice persists across sessions.
        appendCheckBox.setSelected(AppSettings.getInstance().isAppendLog());
        appendCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AppSettings.getInstance().setAppendLog(
                        appendCheckBox.isSelected());
            }
        });
        JPanel actionPanel = new JPanel();
        actionPanel.add(copyButton);
        actionPanel.add(clearButton);
        actionPanel.add(appendCheckBox);
        saveButton = new JButton();
        saveButton.setIcon(ImageUtil.getIcon(ImageUtil.SAVE_ICON));
        // Saving starts disabled because the log is empty until the first call to setLogText.
        saveButton.setEnabled(false);
        saveButton.setMargin(ImageUtil.BUTTON_INSETS);
        saveButton.setToolTipText("Save log messages to a file.");
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveLog();
            }
         });
        buttonPanel = new JPanel();
        buttonPanel.add(saveButton);  
        JPanel topPanel = new JPanel(new BorderLayout());
        // The save button sits on its own panel so createSidePanel can hand it out separately from
        // the copy, clear and append controls.
        topPanel.add(buttonPanel, BorderLayout.EAST);
        topPanel.add(actionPanel, BorderLayout.WEST);
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(scrollPane, BorderLayout.CENTER);        
    }
 
    /**
     * Copy the log to the clipboard.
     */
    private void copyLog() {
        String text = logArea.getText();
        // An empty log is reported instead of replacing the clipboard contents with an empty
        // string.
        if (text.length() == 0) {
            errorSink.reportStatus("Log is empty.", 0);
        } else {
            Toolkit tk = Toolkit.getDefaultToolkit();
            tk.getSystemClipboard().setContents(
                    new StringSelection(text),
                    new StringSelection("MisaZo"));
            errorSink.reportStatus("Copied log to clipboard.", 0);
        }
    }
    
    /**
     * Open "Save log file" dialog and save to selected file.
     */    
    private void saveLog() {
        // Guards against an empty log even though the button is normally disabled then.
        if (logArea.getText().length() == 0) {
            errorSink.reportStatus("Log is empty.", 0);
            return;
        }
        // The chooser is created lazily on first save and then reused, so later dialogs reopen at
        // the last chosen directory and filter.
        if (fileChooser == null) {
            // initialize
            fileChooser = new JFileChooser();
            fileChooser.setSelectedFile(new File(
                    AppSettings.getInstance().getExportDialogPath()));
            fileChooser.addChoosableFileFilter(new FileExtensionFilter("Log files", ".log"));
            fileChooser.addChoosableFileFilter(new FileExtensionFilter("Text files", ".txt"));
        }
        boolean done = false;
        // The dialog is shown again after a declined overwrite or a failed write; only a
        // successful save or cancelling the dialog ends the loop.
        while (! done) {
            int button = fileChooser.showSaveDialog(UiUtils.getParentFrame(mainPanel));
            if (button == JFileChooser.APPROVE_OPTION) {
                String filePath = fileChooser.getSelectedFile().getAbsolutePath();
                if (! new OverwriteConfirm(createMainPanel()).confirmOverwrite(filePath, true)) {
                    continue;
                }
                try (FileOutputStream stream = new FileOutputStream(filePath)) {
                    // The text is written in the configured file encoding, not the platform
                    // default; an unknown encoding name surfaces as UnsupportedEncodingException.
                    PrintWriter out = new PrintWriter(
                            new BufferedWriter(new OutputStreamWriter(
                                    stream,
                                    AppSettings.getInstance().getFileEncoding())));
                    // println adds a line separator after the log text.
                    out.println(logArea.getText());
                    out.close();
                    // The print writer keeps write errors to itself until asked.
                    if (out.checkError()) {
                        throw new IOException("The log file could not be written completely.");
                    }
                    errorSink.reportStatus("Saved log file: " + filePath,
                            0);
                    done = true;
                } catch (FileNotFoundException e) {
                    JOptionPane.showMessageDialog(UiUtils.getParentFrame(mainPanel),
                            "Could not save to file:\n"
                                    + filePath +"\nCheck path.",
                            "I/O Error", JOptionPane.ERROR_MESSAGE);
                } catch (UnsupportedEncodingException e) {
                    JOptionPane.showMessageDialog(UiUtils.getParentFrame(mainPanel),
                            "The encoding " + AppSettings.getInstance().getFileEncoding() + " appears not be\n"
                            + "supported on this system.",
                            "Encoding Error", JOptionPane.ERROR_MESSAGE);  
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(UiUtils.getParentFrame(mainPanel),
                            "Could not save to file:\n" + filePath + "\n" + e.getMessage(),
                            "I/O Error", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                done = true;
            }
        }
    }

}
