/*
 * Builds one shared splash window with an image, a title, a status line and a progress bar, and
 * centers it on the screen when shown. The window is created once when the class loads and is
 * reached through getInstance. Each call to advanceProgress or showLoading raises a counter that
 * is also the bar's value; once it is above zero, showSplash no longer shows the window. A mouse
 * press only hides the window, while close and hideSplash dispose of it. initTrackerComponents
 * builds a similar layout over a second set of fields.
 */
package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * This class shows the application's splash screen. It disappears when it is
 * closed or when the user clicks on it.
 */
public class SplashScreen extends JWindow {

    private static final long serialVersionUID = -280883441316646641L;
    /**
     * Created when the class is first used, so the window already exists before showSplash is
     * called.
     */
    private static SplashScreen instance=new SplashScreen();
    
    private JPanel contentPanel = new JPanel();
    private BorderLayout contentLayout = new BorderLayout();
    private JProgressBar progressBar = new JProgressBar();
    private JLabel imageLabel = new JLabel();
    private JPanel bottomPanel = new JPanel();
    private GridLayout bottomLayout = new GridLayout();
    private JLabel titleLabel = new JLabel();
    private JLabel statusLabel = new JLabel();
    /**
     * Number of progress calls so far; it is the bar's value and, once above zero, blocks
     * showSplash.
     */
    private int loadedCount=0;
    
	/**
	 * Get the single instance of the splash screen.
	 * @return the splash screen
	 */
	public static SplashScreen getInstance() {
		return instance;
	}
	
	private SplashScreen() {
		super();
		initComponents();
        // Sizes the window to its preferred size, which showSplash uses for centering.
        pack();
	}

	private void initComponents() {
		Color backColor=new Color(234,230,221);
		Color foreColor=new Color(68,41,0);
		
    	contentPanel.setLayout(contentLayout);
        imageLabel.setIcon(ImageUtil.getCachedIcon(ImageUtil.SPLASH_IMAGE, 16));
        bottomPanel.setLayout(bottomLayout);
        // One column of two rows: the status label above the progress bar.
        bottomLayout.setColumns(1);
        bottomLayout.setHgap(5);
        bottomLayout.setRows(2);
        bottomLayout.setVgap(5);
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel.setText("Software Design Measurement for the UML");
        titleLabel.setForeground(foreColor);
        statusLabel.setText(" ");
        statusLabel.setForeground(foreColor);
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        progressBar.setString("Starting up ...");
        progressBar.setStringPainted(true);
        progressBar.setBorderPainted(true);
        contentPanel.setBackground(backColor);
        bottomPanel.setBackground(backColor);
        contentLayout.setHgap(5);
        contentLayout.setVgap(5);
        bottomPanel.add(statusLabel, null);
        bottomPanel.add(progressBar, null);
        // Image at the top, title in the middle, status and progress at the bottom.
        contentPanel.add(bottomPanel, BorderLayout.SOUTH);
        contentPanel.add(imageLabel, BorderLayout.NORTH);
        contentPanel.add(titleLabel, BorderLayout.CENTER);
        this.getContentPane().add(contentPanel);
        // A mouse press only hides the window; it stays undisposed until close is called.
        addMouseListener(new MouseAdapter() {
    		@Override
    		public void mousePressed(MouseEvent e) {
    			setVisible(false);
    		}}
        );
	}
	
	/**
     * Show the splash screen, unless loading has already started.
     */
    void showSplash() {
    	if(loadedCount>0)
    		return;
    	Dimension screen = UiUtils.screenSize(this);
        Dimension splashSize = getPreferredSize();
    	// Centers the window. Example: a 1920x1080 screen and a 400x300 window give the location
    	// 760, 390.
    	setLocation(screen.width/2-splashSize.width/2,screen.height/2-splashSize.height/2);
        setVisible(true);
        progressBar.setMinimum(0);
        // The bar runs from 0 to 13; the bounded range model keeps values above 13 at the maximum,
        // so further loads show a full bar.
        progressBar.setMaximum(13);
        statusLabel.setText("V2.5   \u00a9 2002-2021 by Alex Example");
    }

    /**
     * Dispose of the splash screen, also when a click has hidden it already.
     */
    void close() {
    	// Disposes even when the window is already hidden by a click.
    	dispose();
    }
    
    /**
     * Update the progress bar.
     * @param component the name of the newly loaded component
     */
    public void advanceProgress(String component) {
    	// The counter moves first and the bar shows its new value with the component name.
    	loadedCount++;
    	progressBar.setString("Loading " + component + "...");
    	progressBar.setValue(loadedCount);
    }

    private BorderLayout layout = new BorderLayout();

    private JLabel iconLabel = new JLabel();
    private JPanel statusPanel = new JPanel();
    private GridLayout gridLayout = new GridLayout();

    private JLabel messageLabel = new JLabel();

    /**
     * Builds the same splash layout as initComponents over the second set of layout fields.
     */
    private void initTrackerComponents()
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

        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                setVisible(false);
            }
        });
    }

    public void hideSplash()
    {
        // Disposes only a visible window; one hidden by a mouse press stays undisposed.
        if (isVisible()) dispose();
    }
    /**
     * Increase the progress bar indicator.
     *
     * @param message Description of task to be shown
     */
    public void showLoading(String message)
    {
        // Same steps as advanceProgress: count, label, bar value.
        loadedCount++;
        progressBar.setString("Loading " + message + "...");
        progressBar.setValue(loadedCount);
    }
}
