package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * Splash window with a progress bar shown during program start.
 */
public class TaskTracker extends JWindow
{
    /**
     * Created eagerly when the class loads, so the window is built only once.
     */
    private static TaskTracker INSTANCE = new TaskTracker();

    private JPanel contentPanel = new JPanel();
    private BorderLayout layout = new BorderLayout();
    private JProgressBar progressBar = new JProgressBar();
    private JLabel iconLabel = new JLabel();
    private JPanel statusPanel = new JPanel();
    private GridLayout gridLayout = new GridLayout();
    private JLabel titleLabel = new JLabel();
    private JLabel messageLabel = new JLabel();
    private  int loadedCount = 0;

    public static TaskTracker getInstance()
    {
        return INSTANCE;
    }

    private TaskTracker()
    {
        initComponents();
        pack();
    }

    private void initComponents()
    {
        Color cream = new Color(234,230,221);
        Color brown = new Color(68,41,0);
        contentPanel.setLayout(layout);
        iconLabel.setIcon(ImageUtil.getIcon(ImageUtil.SPLASH_IMAGE));
        statusPanel.setLayout(gridLayout);
        gridLayout.setColumns(1);
        gridLayout.setHgap(5);
        gridLayout.setRows(2);
        gridLayout.setVgap(5);
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel.setText("Software Design Measurement for the UML");
        messageLabel.setText(" ");
        titleLabel.setForeground(brown);
        messageLabel.setForeground(brown);
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        progressBar.setString("Starting up ...");
        progressBar.setStringPainted(true);
        progressBar.setBorderPainted(true);
        contentPanel.setBackground(cream);
        statusPanel.setBackground(cream);
        layout.setHgap(5);
        layout.setVgap(5);
        statusPanel.add(messageLabel, null);
        statusPanel.add(progressBar, null);
        contentPanel.add(statusPanel, BorderLayout.SOUTH);
        contentPanel.add(iconLabel,  BorderLayout.NORTH);
        contentPanel.add(titleLabel, BorderLayout.CENTER);
        getContentPane().add(contentPanel);

        // A click hides the splash window.
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                setVisible(false);
            }
        });
    }

    public void showSplash()
    {
        // only shown before loading has started
        if (loadedCount > 0) return;

        // center the window on the screen
        Dimension winsize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension tasksize = getPreferredSize();
        // Example: on a 1920x1080 screen, a 400x300 window is placed at (760, 390).
        setLocation(winsize.width/2 - tasksize.width/2,
                winsize.height/2 - tasksize.height/2);
        setVisible(true);

        progressBar.setMinimum(0);
        // The bar value is loadedCount, so the bar is full after 13 showLoading calls.
        progressBar.setMaximum(12+1);
        // show the version number
        messageLabel.setText("V2.3   \u00a9 2002-2012 by Jane Example");
    }

    public void hideSplash()
    {
        // Disposes only a visible window. A window hidden by a click is not disposed here.
        if (isVisible()) dispose();
    }
    /**
     * Increase the progress bar indicator.
     *
     * @param message Description of task to be shown
     */
    public void showLoading(String message)
    {
        // Counts even when the splash was never shown, which also blocks a later showSplash.
        loadedCount++;
        progressBar.setString("Loading " + message + "...");
        progressBar.setValue(loadedCount);
    }
}
