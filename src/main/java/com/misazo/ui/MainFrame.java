/*
 * Builds the application's main window, with a tabbed area of metric views, a toolbar,
 * Project/Views/Help menus and a progress bar, and acts as the ViewHost that views call back into.
 * A full or single-view metrics calculation is set up from the shown views' requests and run on a
 * worker thread by CalcListener. Its ErrorSink callbacks are moved onto the event thread to update
 * the bar, show errors and refresh views. While a run is in progress every registered control and
 * shown view is disabled, and the disabled state of the first control doubles as the busy flag.
 * Tab selection is mirrored into a HistoryNavigator through a listener whose listening flag
 * suppresses echoes when the code changes tabs itself. A second set of members (buildUi,
 * runViewCalculation, activateView, CalculationTask and the fields they use) follows the same flow
 * over its own fields; the constructor builds the window with buildLayout.
 */
package com.misazo.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.misazo.config.AppSettings;
import com.misazo.graphs.ErrorEntry;
import com.misazo.graphs.ErrorSink;
import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ResultSet;

/** 
 * The main frame provides comprehensive controls for dealing with project 
 * settings, executing the calculation, opening and closing views and 
 * browsing the manual. 
 * It relies on the common application settings that are globally available
 * through {@link com.misazo.config.AppSettings}.  
 */
public class MainFrame extends JFrame implements ViewHost {
    private static final long serialVersionUID = -6761359912523250153L;

    /** The tabs that contain the views. */
    JTabbedPane tabs; 
    
    /**  The selector for the currently opened views. */
    HistoryNavigator<View> viewSelector;
    
    /** The progress bar at the bottom of the frame. */
    JProgressBar progressBar;
    
    /** The global project settings dialog. */
    ProjectSettingsDialog settingsDialog; 
    
    /** The global preferences dialog. */
    PreferencesDialog preferencesDialog;
    
    /** The Java file chooser used for loading and saving settings. */
    JFileChooser fileChooser;

    /** This object controls the metrics calculation. */
    CalculationRunner calculation;
    
    /** Controls that must be greyed out while busy in calculation. */
    ArrayList<Component> controls = new ArrayList<Component>();

    /** The metrics views available. */
    View[] views;
    
    /** True iff the metrics calculation has been run. */
    boolean dataCalculated = false; 

    /** Set of metrics views that have been updated with the calculated data. */
    HashSet<View> calculatedViews = new HashSet<View>(); 
    
    /**
     * Mirrors tab selection into viewSelector; closeView and the selector's own show call switch
     * its listening flag off so their tab changes are not pushed back as history.
     */
    TabSelectionListener tabListener;
    
    /** Maps a metric to the view that shows it. */
    HashMap<ElementSearchOption, View> metricViews;

    //==================================================================
    // Methods of ViewHost
    //==================================================================

    public List<ElementSearchOption> findActions(int kind, View v) {
        // Collects every registered metric of the given kind whose owning view is not v, so v's
        // own metrics are left out. The order follows the HashMap's key iteration and is therefore
        // unspecified; an empty list comes back when nothing matches.
        ArrayList<ElementSearchOption> result = new ArrayList<ElementSearchOption>();
        for (ElementSearchOption metric : metricViews.keySet()) {
            View owner = metricViews.get(metric);
            if (metric.getKind() == kind && owner != v) result.add(metric);
        }
        return result;
    }

    /**
     * Handles a metric chosen in a view. For every registered metric whose name equals action, the
     * owning view is brought to front and the metric shown for type and name if that view already
     * holds results. Otherwise only that view is calculated, and ViewUpdateTask applies the metric
     * once the data arrives. Several metrics sharing the name are each handled.
     */
    public void runAction(String action, String type, String name) {
        if (isBusy()) return;  // suppress any action while calculation is in progress!
        for (ElementSearchOption m : metricViews.keySet()) {
            if (action.equals(m.getName())) {
                View view = metricViews.get(m);
                if (view != null) {
                    if (calculatedViews.contains(view)) {
                        showView(view);
                        m.show(type, name);
                    } else {
                        runCalculation(view, m, type, name);
                    }
                }
            }
        }
    }

    /**
     * The first matching metric with a registered view decides. For a view with results the metric
     * itself judges type and name; a view without results answers true because a calculation would
     * run first; no match gives false.
     */
    public boolean canRunAction(String action, String type, String name) {
        for (ElementSearchOption m : metricViews.keySet()) {
            if (action.equals(m.getName())) {
                View view = metricViews.get(m);
                if (view != null) {
                    if (calculatedViews.contains(view)) {
                        return m.canShow(type, name);
                    }
                    return true;
                }
            }
        }    
        return false;
    }

    /** Runs the calculation for a single view. */
    @Override
    public void calculateView(View view) {
        // An empty type with no action means nothing is applied after the calculation.
        runCalculation(view, null, "", null);
    }

    /** Greys out the controls while busy. */
    @Override
    public void setBusy(boolean isBusy) {
        // Inverted because the flag means busy while setViewsEnabled takes enabled, so
        // setBusy(true) greys everything out.
        setViewsEnabled(!isBusy);
    }

    /** Passes dropped files on to the project settings. */
    @Override
    public void openFiles(File[] files) {
        // The project settings dialog is built lazily and kept; it is shared with
        // showProjectSettings, and loadProjectSettings drops it so it gets rebuilt from the loaded
        // settings.
        if (settingsDialog == null) {
            settingsDialog = new ProjectSettingsDialog(this);
        }
        String message = settingsDialog.acceptFiles(files);
        if (message != null) {
            // A non-null message from acceptFiles is shown on the progress bar with a value of 0;
            // null leaves the bar untouched.
            progress.reportProgress(message, 0);
        }
    }

    //=================================================================
    // UI Code - Other methods
    //=================================================================

    // Start-up: Set look-and-feel, build user interface
    
    /** 
     * Creates and opens the main window.
     */
    public static void launch() {
        // The constructor builds, sizes and shows the window itself and registers it in
        // UiUtils.mainWindow, so the new instance needs no further handling here.
        new MainFrame();
    }
    
    private MainFrame() {
        // Window events are enabled so processWindowEvent sees WINDOW_CLOSING and can route it
        // through exit().
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        UiUtils.mainWindow = this;
        buildLayout();
        validate();
        // Centering uses the size set in buildLayout, so it must come after the layout is built.
        UiUtils.centerOnScreen(this);
        // If maximizing fails with any Throwable, the preference is switched off; exit() saves the
        // settings, so later starts no longer try it.
        if (AppSettings.getInstance().isOpenMaximized()) {
            try {
                // frame states are not supported on every platform
                if (Toolkit.getDefaultToolkit().isFrameStateSupported(JFrame.MAXIMIZED_BOTH)) {
                    setExtendedState(JFrame.MAXIMIZED_BOTH);
                }
            } catch (Throwable e) {  
                System.out.println("Open with full frame not supported, switching off this feature.");
                AppSettings.getInstance().setOpenMaximized(false);
            }
        }
        // Shown only at the end, after layout and optional maximizing, so the window appears once
        // in its final state.
        setVisible(true);
    }
    
    /**
     * Start-up stage 2: shows the splash screen, sets the look&feel and
     * font size, opens the main window and releases the splash screen.
     */
    public static void start() {
        // The splash screen is shown first so that the advanceProgress calls made while
        // buildLayout runs have something to update.
        SplashScreen.getInstance().showSplash();
        // The look and feel is set before any Swing component is created, including the JTextField
        // used below for the default font size, so every component picks it up.
        UiUtils.setLookAndFeel();
        int fontSize = AppSettings.getInstance().getFontSize();
        if (fontSize <= 0) { // no font size set: use the default text field font size
            fontSize = new JTextField().getFont().getSize(); 
        }
        UiUtils.setFontSize(fontSize);
        ImageUtil.clearIconCache();

        // Builds and shows the main window while the splash is still up; the splash closes only
        // after launch returns.
        MainFrame.launch();
        SplashScreen.getInstance().close();
    }

    private void buildLayout() {
        // Splash progress advances in named stages while the user interface is being built.
        SplashScreen.getInstance().advanceProgress("Images");
        setIconImage(ImageUtil.loadImage("logo.gif", UiUtils.savedIconSize()));
        Dimension screenSize = UiUtils.screenSize(this);
        // The frame is 100 pixels smaller than the screen in each direction, e.g. a 1920×1080
        // screen gives a 1820×980 window.
        setSize(new Dimension(screenSize.width - 100, screenSize.height - 100));

        setTitle("MisaZo V2.5"); // extended with the project name after the calculation
        
        SplashScreen.getInstance().advanceProgress("Menus");
        
        // A fresh BorderLayout panel holds the tabs in the centre, the progress bar at the bottom
        // and, added last, the toolbar at the top.
        JPanel cp = new JPanel();  setContentPane(cp);
        cp.setLayout(new BorderLayout());

        JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));

        tabs = new JTabbedPane();
        cp.add(tabs, BorderLayout.CENTER);

        progressBar = new JProgressBar();
        // Initial text until a calculation reports progress; setStringPainted makes the bar draw
        // it.
        progressBar.setString("No project data loaded.");
        progressBar.setStringPainted(true);
        cp.add(progressBar, BorderLayout.SOUTH);

        JButton editProject = new JButton(); 
        editProject.setToolTipText("Edit project file settings");
        editProject.setActionCommand("newProject");
        editProject.setIcon(ImageUtil.getIcon("settings.gif"));
        editProject.setMargin(ImageUtil.BUTTON_INSETS);
        editProject.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { showProjectSettings(); }
        });
        // Not added to controls, so project settings stay editable during a calculation.
        tools.add(editProject);

        JButton rescan = new JButton(); 
        rescan.setIcon(ImageUtil.getIcon("recalc.gif"));
        rescan.setMnemonic('C');
        rescan.setMargin(ImageUtil.BUTTON_INSETS);
        rescan.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { calculateMetrics(); }
        });
        rescan.setToolTipText("Calculate Metrics");
        // The rescan button is the first entry of controls. isBusy reads its enabled state, so it
        // must stay first.
        tools.add(rescan); controls.add(rescan);
        
        tools.add(UiUtils.spacer());
        
        // Filled below from each view's getActions. A key already registered by an earlier view is
        // reassigned to the later view by put.
        metricViews = new HashMap<ElementSearchOption, View>();
        // The array length must match the number of assignments below; adding a view needs both
        // changed.
        views = new View[11];
        int index = 0;
        views[index++] = new MetricTableView(); 
        views[index++] = new HistogramPanel(); 
        views[index++] = new KiviatPanel(); 
        views[index++] = new RuleCheckerView(); 
        views[index++] = new DesignComparisonView(); 
        views[index++] = new RelationMatrixView(); 
        views[index++] = new DescriptiveStatsView();
        views[index++] = new GraphStructView(); 
        views[index++] = new ModelDumpPanel();
        views[index++] = new CatalogView(); 
        views[index++] = new LogView();
        JMenu viewMenu = new JMenu("Views"); 
        viewMenu.setMnemonic('V');

        // Tracks mnemonics already given to Views menu items so that each item gets a distinct
        // one; see nextMnemonic.
        HashSet<Character> mnemonics = new HashSet<Character>();
        for (int i = 0; i < views.length; i++) {
            char m = nextMnemonic(mnemonics, views[i].getName());
            // Every view calls back into this frame and reports progress through the shared
            // progress sink.
            views[i].setController(this); views[i].setProgress(progress);            
            ElementSearchOption[] actions = views[i].getActions();
            for (int j = 0; j < actions.length; j++) {
                // Each action of a view becomes a key pointing to that view; runAction,
                // canRunAction and findActions search these keys by name or kind.
                metricViews.put(actions[j], views[i]);                
            }
            // Only views with an icon get a toolbar button. Buttons and menu items go into
            // controls so they are greyed out while busy.
            if (views[i].getIcon() != null) {
                ViewButton vb = new ViewButton(views[i]);
                tools.add(vb);
                controls.add(vb);
            }

            // Views with an empty manual page name get no help button.
            if (views[i].getManualPage().length() != 0) {
                views[i].createSidePanel().add(new HelpButton(views[i]));
            }
            // Every view gets a close button in its side panel, whether or not it has a manual
            // page.
            views[i].createSidePanel().add(new CloseButton(views[i]));            
            ViewMenuItem menuItem = new ViewMenuItem(views[i]);
            menuItem.setMnemonic(m);
            viewMenu.add(menuItem); 
            controls.add(menuItem);
            // Views marked as shown open as tabs now. dataCalculated is still false, so showView
            // adds them without starting a calculation, and no change listener is attached to tabs
            // yet, so the selector is not touched.
            if (views[i].isShown()) showView(views[i]);
        }

        JMenu projectMenu = new JMenu("Project");
        projectMenu.setMnemonic('P');
        JMenuItem editSettings = new JMenuItem("Edit Project Settings");
        editSettings.setIcon(ImageUtil.getIcon("settings.gif"));
        editSettings.setMnemonic('E');
        editSettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { showProjectSettings(); }
        });
        projectMenu.add(editSettings);
        JMenuItem rescanMetrics = new JMenuItem("Calculate metrics");
        rescanMetrics.setIcon(ImageUtil.getIcon("recalc.gif"));
        rescanMetrics.setMnemonic('C');
        rescanMetrics.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { calculateMetrics(); }
        });
        // Only this Calculate item of the Project menu goes into controls; load, save,
        // preferences, restart and exit stay usable during a run.
        controls.add(rescanMetrics);
        projectMenu.add(rescanMetrics);
        JMenuItem loadSettings = new JMenuItem("Load Project Settings");
        loadSettings.setIcon(ImageUtil.getIcon("open.gif"));
        loadSettings.setMnemonic('L');
        loadSettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { loadProjectSettings(); }
        });
        projectMenu.add(loadSettings);
        JMenuItem saveSettings = new JMenuItem("Save Project Settings");
        saveSettings.setIcon(ImageUtil.getIcon("save.gif"));
        saveSettings.setMnemonic('S');
        saveSettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { saveProjectSettings(); }
        });
        projectMenu.add(saveSettings);
        JMenuItem prefs = new JMenuItem("Preferences");
        prefs.setIcon(ImageUtil.getIcon("prefs.gif"));
        prefs.setMnemonic('P');
        prefs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { showPreferences(); }
        });
        projectMenu.add(prefs);
        
        JMenuItem restart = new JMenuItem("Restart");
        restart.setMnemonic('R');
        restart.addActionListener(new ActionListener() {
            // Restart hands the frame to UiUtils.disposeFrame instead of calling exit(), so the
            // process is not ended here.
            public void actionPerformed(ActionEvent e) { UiUtils.disposeFrame(MainFrame.this); }
        });
        projectMenu.add(restart);
        
        JMenuItem exit = new JMenuItem("Exit");
        exit.setMnemonic('X');
        exit.setIcon(ImageUtil.getIcon("closeview.gif"));
        exit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { exit(); }
        });
        projectMenu.add(exit);
        
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic('H');
        JMenuItem contents = new JMenuItem("User Manual Table of Contents");
        // F1 opens the manual index from anywhere in the window through this accelerator.
        contents.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false));
        contents.setIcon(ImageUtil.getIcon("help.gif"));
        contents.setMnemonic('H');
        contents.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { new ManualHelper().showManualPage("index.html", MainFrame.this); }
        });
        helpMenu.add(contents); 

        JMenuItem intro = new JMenuItem("Getting started");
        intro.setMnemonic('G');
        intro.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { new ManualHelper().showManualPage("GetStart.html", MainFrame.this); }
        });
        helpMenu.add(intro);

        JMenuItem about = new JMenuItem("About");
        about.setMnemonic('A');
        about.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { showAbout(); }
        });
        helpMenu.add(about);
        
        JMenuBar mb = new JMenuBar();
        mb.add(projectMenu);
        mb.add(viewMenu);
        mb.add(helpMenu);
        setJMenuBar(mb);

        // If showing the default views left a later tab selected, the first tab is selected
        // instead.
        if (tabs.getSelectedIndex() > 0) tabs.setSelectedIndex(0);
        tabs.addMouseListener(new TabMouseHandler());
        tools.add(UiUtils.spacer());
        tabListener = new TabSelectionListener(); 
        // The navigator gets tabListener as its history listener, so choosing an entry there calls
        // tabListener.show.
        viewSelector = new HistoryNavigator<View>(tabListener);
        tools.add(viewSelector.getPanel());
        tabs.addChangeListener(tabListener);
        // Called once by hand after registering, so the tab selected at start-up is pushed as the
        // first history entry.
        tabListener.stateChanged(null);
        
        JButton preferences = new JButton(ImageUtil.getIcon("prefs.gif"));
        preferences.setMargin(ImageUtil.BUTTON_INSETS);
        preferences.setToolTipText("Set your preferences");
        preferences.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { showPreferences(); }
        });
        tools.add(UiUtils.spacer());
        tools.add(preferences);
        
        cp.add(tools, BorderLayout.NORTH);
        
        // Any Exception or Error while creating the drop targets switches the preference off;
        // exit() saves it, so later starts skip drag and drop.
        if (AppSettings.getInstance().isEnableDnD()) {
            boolean success = true;
            try { 
                // first install the handler on the main frame, then on all views
                new FileDropTarget(this,this);
                for (int i = 0; i < views.length; i++) {
                    Component panel = views[i].createMainPanel();
                    new FileDropTarget(panel,views[i]);
                }
            } catch (Exception | Error e) {  // Errors are caught, too
                success = false;
            }
            if (!success) {
                System.out.println("File drag and drop not supported, switching this feature off.");
                AppSettings.getInstance().setEnableDnD(false);
            }
        }
    }
    
    protected void processWindowEvent(WindowEvent e) { 
        // exit() ends the process, so for WINDOW_CLOSING the call to super is never reached; other
        // window events pass straight through.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            exit();
        }        
        super.processWindowEvent(e);
    }

    void exit() {
        // Settings are saved before the frame is disposed and the VM stops, so changes made during
        // the session, including switched-off features, persist.
        AppSettings.getInstance().save();
        dispose();
        System.exit(0);
    }

    void showProjectSettings() {
        // Clears any message left on the progress bar before the dialog opens.
        progress.reportProgress("", 0);
        if (settingsDialog == null) {
            settingsDialog = new ProjectSettingsDialog(this);
        }
        UiUtils.centerOver(settingsDialog, this);
        // reload refreshes the reused dialog from the current settings before each showing.
        settingsDialog.reload();
        settingsDialog.setVisible(true);
    }

    
    
    //======================================================================
    // Main functionality on top
    //======================================================================

    void calculateMetrics() {
        // A null view means every shown view adds its requests; no action runs afterwards.
        runCalculation(null, null, "", null);
    }

    boolean isBusy() {
        // Busy is read from the first control, the rescan button, which setViewsEnabled disables
        // for the whole run. controls must be non-empty, so this holds only after buildLayout has
        // run.
        return !controls.get(0).isEnabled();
    }
    
    private void runCalculation(View override, ElementSearchOption action, String type,
            String name) {
        // The runner is created on first use with the progress sink and reused by later runs; each
        // run's start installs that run's CalcListener as logger and progress listener.
        if (calculation == null) calculation = new CalculationRunner(progress, AppSettings.getInstance());
        // Settings start from the current application settings with all requests cleared. Only the
        // views to be calculated then add theirs, so a single-view run asks only for that view's
        // data.
        ResultSet settings = new ResultSet(AppSettings.getInstance());
        settings.clearRequests();
        if (override == null) {
            for (int i = 0; i < views.length; i++) {
                if (views[i].isShown()) views[i].prepareSettings(settings);
            }
        } else {
            override.prepareSettings(settings);
        }
        // Disables the controls and starts the worker thread; this method returns at once.
        new CalcListener(calculation, settings, override, action, type, name).start();
    }

    
    
    /**
     * Drives one calculation run. It is the runner's logger and progress listener, runs the
     * calculation on its own thread and, through event-thread tasks, updates the bar, shows errors
     * or refreshes views. view is null for a full run; action, targetType and targetName are
     * applied after a single-view run.
     */
    class CalcListener extends ErrorSink implements Runnable {
        CalculationRunner calculator; 
        ResultSet settings; 
        View view;
        ElementSearchOption action;
        String targetType; 
        String targetName;
        
        CalcListener(CalculationRunner calculator, ResultSet settings, View override, ElementSearchOption action, String type,
                String name) {
            this.calculator = calculator; 
            this.settings = settings; 
            view = override;
            this.action = action;
            targetType = type; 
            targetName = name;
        }
        
        void start() {
            // Greyed out first, so isBusy is already true before the worker starts and no second
            // run can be triggered from the controls.
            setViewsEnabled(false);
            // The listener replaces the calculator's logger and progress listener of the previous
            // run; the calculator reports progress, errors and completion back to this object.
            calculator.initLogger(this);
            calculator.setProgressListener(this);
            // The calculation runs on its own thread so the event thread stays free; the controls
            // stay disabled until printErrors or finish re-enables them.
            new Thread(this).start();
        }
        
        // Called on thread
        public void run() {
            // Blocks this worker thread until the runner is done; the outcome comes back through
            // finish or printErrors.
            calculator.runCalculation(settings);
        }
        
        // Updates the progress bar on the event thread
        public void printMessage(final String msg, final int value) {
            // Both values are applied on the event thread. A null msg keeps the current text and a
            // negative value keeps the bar position, so callers can pass -1 to change only the
            // text.
            UiUtils.runOnEventThread(new Runnable() { public void run() {  
                if (msg != null) progressBar.setString(msg);
                if (value >= 0) progressBar.setValue(value);
            } } ); 
        }

        public void printErrors(final List<ErrorEntry> errors) {
            UiUtils.runOnEventThread(new Runnable() {
                public void run() {
                    // Failed run: the bar text is cleared, the errors are shown in a dialog and
                    // the log is published. dataCalculated and calculatedViews are left as they
                    // were, so views keep their earlier results.
                    reportProgress("", 0);
                    ErrorDialogs.show(MainFrame.this, errors);
                    LogRegistry.getInstance().reportProgress(calculation.getLog());
                    setViewsEnabled(true);
                }
            });
        }
         

        public void finish() {
            // Set before the view update, so from then on showView calculates any view that is
            // opened without results.
            dataCalculated = true;            
            reportProgress("Data calculation completed, updating views...", -1);
            // Refreshing views touches Swing components, so it is queued on the event thread; the
            // controls stay disabled until it has run.
            UiUtils.runOnEventThread(new ViewUpdateTask());
        }

        class ViewUpdateTask implements Runnable {  // on event thread
            public void run() {  
                // Full run: calculatedViews is rebuilt to hold exactly the shown views, so a view
                // that was hidden during the run gets calculated on its own when showView opens it
                // later.
                if (view == null) {
                    calculatedViews.clear();
                    for (int i = 0; i < views.length; i++) if (views[i].isShown()) {
                        views[i].refreshWithResults(calculation);
                        calculatedViews.add(views[i]);
                    }
                } else { // refresh only single view:
                    // The view is marked calculated before showView. Otherwise showView, seeing
                    // dataCalculated true and no results, would start yet another single-view
                    // calculation instead of opening the tab.
                    calculatedViews.add(view); showView(view);
                    view.refreshWithResults(calculation);
                    view.createMainPanel().validate();
                    // Applies the metric selection that triggered this single-view calculation
                    // through show, now that the view holds data.
                    if (action != null) {
                        action.show(targetType, targetName);
                    }
                }
                // The window title gains the project file set name after each successful run, e.g.
                // a set named Demo gives "Demo - MisaZo V2.5".
                setTitle(settings.getProjectFileSetName() + " - " + "MisaZo V2.5");
                LogRegistry.getInstance().reportProgress(calculation.getLog());
                // Controls come back only after every view has been refreshed, which ends the busy
                // state.
                setViewsEnabled(true);
            }
        }
    }
    
    public void setViewsEnabled(boolean enabled) {
        // Toggles every registered control, each shown view and the history navigator; views that
        // are not shown are skipped.
        for (Component c : controls) c.setEnabled(enabled);
        for (int i = 0; i < views.length; i++) if (views[i].isShown()) views[i].setEnabled(enabled);
        viewSelector.setNavigationEnabled(enabled);
    }
    
    //============================================================
    // Handling tab display
    //============================================================
    
    void showView(View view) {
        // Looks the view's panel up among the tabs by identity, which relies on createMainPanel
        // returning the same component on every call; a view that is already open is just
        // selected.
        int index = tabs.indexOfComponent(view.createMainPanel()); 
        if (index >= 0) {
            tabs.setSelectedIndex(index);
            return;
        }
        // After a calculation has run, a view without results is calculated first; ViewUpdateTask
        // marks it calculated and calls showView again, which then adds the tab. Before the first
        // calculation, views open empty.
        if (dataCalculated && !calculatedViews.contains(view)) {
            // first open of this view since last calculation:
            runCalculation( view, null, "", null);
            return;
        }
        tabs.addTab(view.getName(), view.createMainPanel());
        // The new tab is last, so its index is the component count minus one.
        tabs.setSelectedIndex(tabs.getComponentCount() - 1);
        // Marking it shown makes later full runs include its requests and refresh it.
        view.setShown(true);
    }

    void closeView(View view) {
        // calculatedViews keeps the view after closing, so reopening it shows the earlier results
        // without recalculating.
        if (view.isShown()) {
            // stateChanged acts only while the listening flag is true. Setting it
            // false here keeps the tab change caused by the removal from touching the selector,
            // and the explicit stateChanged call afterwards syncs the selector once with whatever
            // tab remains selected.
            tabListener.listening = false;
            tabs.remove(view.createMainPanel());
            view.setShown(false);
            tabListener.listening = true;
            tabListener.stateChanged(null);
        }
    }

    

    /**
     * Views menu entry that opens or selects its view; its icon is the view's icon when there is
     * one.
     */
    class ViewMenuItem extends JMenuItem {
        private static final long serialVersionUID = 6479972762306105147L;
        View view; 
        ViewMenuItem(View view) {
            super(view.getName());
            this.view = view;
            if (this.view.getIcon() != null) setIcon(this.view.getIcon());
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) { showView(ViewMenuItem.this.view); }
            });
        }
    }

    /**
     * Toolbar button for a view with an icon; the tooltip comes from the view.
     */
    class ViewButton extends JButton {
        private static final long serialVersionUID = -882433435502513484L;
        View view; 
        ViewButton(View view) {
            super(view.getIcon());
            this.view = view;
            setToolTipText(view.getTooltip());
            setMargin(ImageUtil.BUTTON_INSETS);
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {   showView(ViewButton.this.view); }
            });
        }
    }

    /**
     * Button in a view's side panel that removes that view's tab.
     */
    class CloseButton extends JButton {
        private static final long serialVersionUID = -8661346882082353300L;
        View view; 
        CloseButton(View view) {
            super(ImageUtil.getIcon("closeview.gif"));
            this.view = view; 
            setToolTipText("Close this view.");
            setMargin(ImageUtil.BUTTON_INSETS);
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    closeView(CloseButton.this.view);
                }
            });
        }
    }

    /**
     * The manual page name is copied once at construction; the button opens that page over this
     * frame.
     */
    class HelpButton extends JButton {
        private static final long serialVersionUID = 6836555917351367048L;
        String helpPage; 
        HelpButton(View view) {
            super(ImageUtil.getIcon("help.gif"));
            this.helpPage = view.getManualPage();
            setToolTipText("Open view description in the user manual."); 
            setMargin(ImageUtil.BUTTON_INSETS);
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    new ManualHelper().showManualPage(helpPage, MainFrame.this);
                }
            });
        }
    }
    
    //===========================
    // Tab handling
    //===========================

    class TabMouseHandler extends MouseAdapter {
        /**
         * Popup triggers arrive on press on some platforms and on release on others, so both
         * events are checked.
         */
        public void mousePressed(MouseEvent e) { handlePress(e, false); }
        public void mouseReleased(MouseEvent e) { handlePress(e, true); }
        
        private void handlePress(MouseEvent e, boolean released) {
            if (e.isPopupTrigger()) {
                JPopupMenu pop = new JPopupMenu();
                JMenuItem one = new JMenuItem("Close this view");
                one.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e) { closeTabs(true); };
                });
                JMenuItem others = new JMenuItem("Close all other views");
                others.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e) { closeTabs(false); }
                });
                pop.add(one);
                pop.add(others);
                // The menu appears where the mouse was clicked over the tab area and acts on the
                // currently selected tab.
                pop.show(tabs, e.getX(), e.getY());
                return;
            }
            if (SwingUtilities.isMiddleMouseButton(e)) {
                // A middle click closes the selected tab, but only on release, so one click closes
                // one view.
                if (released) closeTabs(true);
            }
        }

        public void closeTabs(boolean selectedOnly) {
            Component selected = tabs.getSelectedComponent();
            for (int i = 0; i < views.length; i++) {
                // With selectedOnly true, only the view behind the selected tab is closed; with false,
                // every other view is closed. Closing a view that is not shown does nothing.
                if ((selected == views[i].createMainPanel() && selectedOnly) 
                || (selected != views[i].createMainPanel() && !selectedOnly) ) {
                    closeView(views[i]);
                } 
            }
        }
    }

    
    /**
     * Keeps the HistoryNavigator in step with the tabs: tab changes made by the user are pushed as
     * history entries, and history choices come back through show.
     */
    class TabSelectionListener implements ChangeListener, HistoryNavigator.HistoryListener<View> {
        boolean listening = true;

        public void show(View view) {
            // Turns off the change listener while the selector itself opens a view, so the
            // resulting tab change does not call back into viewSelector.push; it is turned back
            // on afterwards.
            listening = false;
            showView(view);
            listening = true;
        }
        
        public void stateChanged(ChangeEvent e) {
            if (!listening) return;
            // No view is found when the tab pane is empty, e.g. after every view has been closed;
            // then nothing is pushed.
            View v = currentView();
            if (v != null) {
                viewSelector.push(v);
            }
        }
        
        View currentView() {
            // Matched by identity against each view's main panel; null when nothing is selected or
            // the selected component belongs to no view.
            for (int i = 0; i < views.length; i++) {
                if (views[i].createMainPanel() == tabs.getSelectedComponent()) return views[i];
            }
            return null;
        }
    }
    
    //==========================================================
    // Project settings
    //==========================================================
    
    void saveProjectSettings() {
        // The save dialog reappears after a declined overwrite or a failed write; only a
        // successful save or cancelling the dialog ends the loop.
        JFileChooser fc = getFileChooser();
        boolean done = false;
        while (!done) {
            if (fc.showSaveDialog(MainFrame.this) == JFileChooser.APPROVE_OPTION) {
                String filepath = fc.getSelectedFile().getAbsolutePath();
                OverwriteConfirm confirmer = new OverwriteConfirm(this);
                if (confirmer.confirmOverwrite(filepath, true)) {
                    try {
                    	// The file content comes from a ResultSet built on the current application
                    	// settings; the remembered path is updated only after the write succeeded.
                    	new ResultSet(AppSettings.getInstance()).saveSettings(filepath);
                        AppSettings.getInstance().setProjSettingsDialogPath(filepath);
                        progress.reportProgress("Saved project settings: " + filepath, 0);
                        done = true;
                    } catch (Exception ex) {  
                        JOptionPane.showMessageDialog(MainFrame.this, 
                        	"Could not save to file:\n" + filepath + "\nCheck path.",
                        	"Error",JOptionPane.ERROR_MESSAGE);
                    }
                }
            } else {
                done = true;
            }
        }
    }

    void loadProjectSettings() {
        JFileChooser fc = getFileChooser();
        // A single attempt: on failure an error dialog is shown and the remembered dialog path
        // stays unchanged.
        if (fc.showOpenDialog(MainFrame.this) == JFileChooser.APPROVE_OPTION) {
            String filepath = fc.getSelectedFile().getAbsolutePath();
            try {  
                ResultSet settings = new ResultSet();
                settings.loadSettings(filepath);
                // The loaded values are copied into the application settings, which the next
                // calculation and the settings dialog read.
                settings.applyTo(AppSettings.getInstance());
                AppSettings.getInstance().setProjSettingsDialogPath(filepath);
                progress.reportProgress("Loaded project settings: " + filepath, 0);
                settingsDialog = null;  // recreates UI lazily...
            } catch (Exception ex) {  
                JOptionPane.showMessageDialog(MainFrame.this, 
                	"Could not open file\n" + filepath + "\nFile not found or corrupt.",
                	"Error",JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * A CalcListener with no runner or settings, used only as a status sink for reportProgress
     * calls. As a field initializer it exists before the constructor body runs buildLayout and
     * hands it to the views.
     */
    ErrorSink progress = new CalcListener(null,null, null, null, "", null); 
    
    private JFileChooser getFileChooser() {
        if (fileChooser == null) {
            // Built once and kept, so later open and save dialogs start from the file chosen last
            // time; the first dialog starts from the stored project settings path.
            fileChooser = new JFileChooser();
            fileChooser.setSelectedFile(new File(AppSettings.getInstance().getProjSettingsDialogPath()));
        }
        return fileChooser;
    }
    
    //====================================================
    // Miscellaneous
    //====================================================

    void showPreferences() {
        // Clears the status text; the preferences dialog is built once and reused through
        // openDialog.
        progress.reportProgress("", 0);
        if (preferencesDialog == null) preferencesDialog = new PreferencesDialog(this);
        UiUtils.centerOver(preferencesDialog, this);
        preferencesDialog.openDialog();
    }

    void showAbout() {
        // A new About dialog is built for every request.
        AboutDialog dialog = new AboutDialog(this);  
        UiUtils.centerOver(dialog, this);
        dialog.setVisible(true);
    }

    /**
     * Picks the first uppercase letter of the label that is not yet taken, else the first
     * non-whitespace character not yet taken, and records it; 0 comes back when every character is
     * taken. Matching is case-sensitive: once "Log" has taken 'L', a label "List" gets 'i'.
     */
    private char nextMnemonic(HashSet<Character> mnemonics, String label) {
        for (int i = 0; i < label.length(); i++) {
            Character c = label.charAt(i);
            if (Character.isUpperCase(c) && !mnemonics.contains(c)) {
                mnemonics.add(c);
                return c;
            }
        }
        for (int i = 0; i < label.length(); i++) {
            Character c = label.charAt(i);
            if (!Character.isWhitespace(c) && !mnemonics.contains(c)) {
                mnemonics.add(c);
                return c;
            }
        }
        return (char) 0;        
    }

    // widgets accessed from anywhere
    JTabbedPane viewTabs;
    /**
     * The fields from here on are used by buildUi, activateView, runViewCalculation, the ViewTab
     * classes and CalculationTask; the members above do not read them.
     */
    HistoryNavigator<View> toolbar;

    ProjectSettingsDialog projectDialog;

    // calculator instance
    CalculationRunner calculator;
    ArrayList enabledControls = new ArrayList();

    boolean calculated = false;
    /**
     * Views holding results from the latest run, read by activateView, setMetricValue and
     * validateMetricValue.
     */
    HashSet activeViews = new HashSet();
    ViewTabChangeListener tabChangeListener;
    /**
     * Raw map from each ElementSearchOption to the view offering it, filled in buildUi; values are
     * cast back to View on read.
     */
    HashMap viewsByMetric;
    /**
     * Used only for its updateProgress callback, which writes status text to the progress bar. Its
     * calculator and settings are null, so start or run must never be called on it.
     */
    ErrorSink statusLog = 
        new CalculationTask(null,null,null,null,"",null);
    

    // callback from view triggered by user action to display a new
    // or modified metric value
    public void setMetricValue(String metric,String param,String val)  {

        // Same flow as runAction over viewsByMetric and activeViews: a view with results is
        // brought forward and the metric shown; otherwise that view alone is calculated and the
        // metric applied afterwards.
        if(isBusy()) {
            return;
        }
        
        // find the views of the metric
        Iterator names = viewsByMetric.keySet().iterator();
        while(names.hasNext()) {
            ElementSearchOption type = (ElementSearchOption) names.next();
            if(metric.equals(type.getName())) {
                View presenter = (View) viewsByMetric.get(type);
                if(presenter == null ) {
                    continue;                
                }
                if(activeViews.contains(presenter)) {
                    activateView(presenter);
                    type.show(param,val);
                }
                else {
                    runViewCalculation(presenter,type,param,val);
                }
            }
        }
    }

    // callback to validate the value of a metric
    public boolean validateMetricValue(String metric,
            String param,String val)  {

        // Returns on the first metric whose name matches and that has a registered view, as
        // canRunAction does; no match gives false.
        Iterator names = viewsByMetric.keySet().iterator();
        while(names.hasNext()) {
            ElementSearchOption type = (ElementSearchOption) names.next();
            if(metric.equals(type.getName())) {
                View presenter = (View) viewsByMetric.get(type);
                if(presenter == null ) {
                    continue;     
                }
                if(activeViews.contains(presenter)) {
                    return type.canShow(param,val);
                }
                else {
                    return true;
                }
            }
        }
        return false;
    }

    public void  recalculateView(View view) {
        // Recalculates just this view, with no metric applied afterwards.
        runViewCalculation(view, null, "",null);
    }

    /**
     * @see ViewHost
     */ 
    public void openProjectFiles(File[] files) {
        
        // The dialog is built lazily and shared with editProjectSettings; an error text from
        // acceptFiles goes to the progress bar through statusLog.
        if(projectDialog == null) {
            projectDialog = new ProjectSettingsDialog(this);
        }
        
        String error = projectDialog.acceptFiles(files);
        if(error != null) {
            statusLog.updateProgress(error, 0);
            return;
        }
    }

    /**
     * @see ViewHost
     */
    public List findMetricsNotIn(int kind,View view) {
        
        // Same selection as findActions, over viewsByMetric, returned as a raw list.
        ArrayList res = new ArrayList();
        
        Iterator i = viewsByMetric.keySet().iterator();
        while(i.hasNext()) {
            ElementSearchOption type = (ElementSearchOption) i.next();
            View host = (View) viewsByMetric.get(type);
            if(type.getKind() == kind && host != view) {
                res.add(type);
            }
        }
        return res;
    }

    ///////////
    // private helpers
    ///////////
    
    // builds the entire UI
    private void buildUi() {
        
        // app image
        SplashScreen.getInstance().advanceProgress("Images");
        // Builds the same kind of window as buildLayout, but stores tabs, navigator, listener and
        // controls in viewTabs, toolbar, tabChangeListener and enabledControls and titles the
        // frame "MisaZo V2.3".
        setIconImage(ImageUtil.loadImage("logo.gif", UiUtils.savedIconSize()));

        // main window
        Dimension screenSize = this.getToolkit().getScreenSize();
        // Size comes straight from the Toolkit's screen size, 100 pixels smaller each way.
        this.setSize(new Dimension(screenSize.width-100, screenSize.height-100));
        this.setTitle("MisaZo V2.3");
       
        // menus
        SplashScreen.getInstance().advanceProgress("Menus");
        JPanel content = new JPanel();
        content.setLayout(new BorderLayout());
        this.setContentPane(content);
        
        
        // main components
        JPanel toolbars = new JPanel(new FlowLayout(FlowLayout.LEFT));
        viewTabs = new JTabbedPane();
        content.add(viewTabs,BorderLayout.CENTER);
        progressBar = new JProgressBar();
        progressBar.setString("No project data loaded.");
        progressBar.setStringPainted(true);
        
        // status bar
        content.add(progressBar, BorderLayout.SOUTH);
        
        // TOOLBAR
        
        // project settings
        JButton b;
        b = new JButton();
        b.setToolTipText("Edit project file settings");
        b.setActionCommand("newProject");
        b.setIcon(ImageUtil.getIcon(ImageUtil.SETTINGS_ICON));
        b.setMargin(ImageUtil.BUTTON_INSETS);
        b.addActionListener(new ActionListener(){ 
            public void actionPerformed(ActionEvent a) {
                editProjectSettings();
            }
        });
        toolbars.add(b);
        
        // recalculate metrics
        b = new JButton();
        b.setIcon(ImageUtil.getIcon(ImageUtil.RECALC_ICON));
        b.setMnemonic('C');
        b.setMargin(ImageUtil.BUTTON_INSETS);
        b.addActionListener(new ActionListener(){ 
            public void actionPerformed(ActionEvent a) {
                calculateMetrics();
            }
        });  
        b.setToolTipText("Calculate Metrics");
        // The rescan button is the first entry of enabledControls, added before the view buttons.
        enabledControls.add(b);
        toolbars.add(b);
        
        toolbars.add(UiUtils.spacer());

        // VIEWS
        
        // create all views, register a menu item for each one
        viewsByMetric = new HashMap();
        // Eleven slots for the eleven views assigned below; both must change together.
        views = new View[11];
        int i=0;
        views[i++] = new MetricTableView();
        views[i++] = new MetricDistributionView();
        views[i++] = new KiviatDiagramView();
        views[i++] = new RuleCheckerView();
        views[i++] = new DesignComparisonView();
        views[i++] = new RelationMatrixView();
        views[i++] = new StatisticsTableView();
        views[i++] = new CyclesAndComponentsView();
        views[i++] = new ModelTablesView();
        views[i++] = new CatalogView();
        views[i++] = new LogView();
        
        // menu
        JMenu viewMenu = new JMenu("Views");
        viewMenu.setMnemonic('V');
    
        // create all menu items and listeners, create help pages
        HashSet mnemonics = new HashSet(); 
        for(i=0;i<this.views.length;i++) {
            char mnem = nextMnemonic(mnemonics,this.views[i].getName());
            this.views[i].setController(this);
            // Views built here report progress through statusLog rather than progress.
            this.views[i].setProgress(statusLog);
            
            ElementSearchOption[] list = this.views[i].getActions();

            for(int j=0;j<list.length;j++) {
                viewsByMetric.put(list[j],this.views[i]);
            }
            
            
            // create toolbar button
            if(this.views[i].getIcon() != null) {
                ViewSelectButton a = new ViewSelectButton(this.views[i]);
                toolbars.add(a);
                enabledControls.add(a);
            }
            
            // add help button
            if(this.views[i].getManualPage().length() != 0 ) {
                this.views[i].createSidePanel().add(new TabHelpButton(this.views[i]));
            }
            
            // add close button
            this.views[i].createSidePanel().add(new CloseViewButton(this.views[i]));

            // create menu item
            TabMenuItem menuI = new TabMenuItem(this.views[i]);
            menuI.setMnemonic(mnem);
            viewMenu.add(menuI);
            enabledControls.add(menuI);
            
            // add default active views to panel
            if(this.views[i].isShown()) {
                // Opens the default views. calculated is false at this point, so activateView adds
                // the tab without starting a calculation.
                activateView(this.views[i]);
            }
        }

        // project settings menu
        JMenu project = new JMenu("Project");
        project.setMnemonic('P');
        JMenuItem j = new JMenuItem("Edit Project Settings");
        j.setIcon(ImageUtil.getIcon(ImageUtil.SETTINGS_ICON));
        j.setMnemonic('E');
        j.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                editProjectSettings();
            }
        });
        project.add(j);
        j = new JMenuItem("Calculate metrics");
        j.setIcon(ImageUtil.getIcon(ImageUtil.RECALC_ICON));
        j.setMnemonic('C');
        j.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                calculateMetrics();
            }
        });
        enabledControls.add(j);
        project.add(j);
        j = new JMenuItem("Load Project Settings");
        j.setIcon(ImageUtil.getIcon(ImageUtil.OPEN_ICON));
        j.setMnemonic('L');
        j.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                loadProjectSettings();
            }
        });
        project.add(j);
        j = new JMenuItem("Save Project Settings");
        j.setIcon(ImageUtil.getIcon(ImageUtil.SAVE_ICON));
        j.setMnemonic('S');
        j.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                saveProjectSettings();
            }
        });
        project.add(j);
        j = new JMenuItem("Preferences");
        j.setIcon(ImageUtil.getIcon(ImageUtil.PREFS_ICON));
        j.setMnemonic('P');
        j.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                showPreferences();
            }
        });
        project.add(j);

        j = new JMenuItem("Restart");
        j.setMnemonic('R');
        j.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                UiUtils.disposeFrame(MainFrame.this);
            }
        });
        project.add(j);
        j = new JMenuItem("Exit");
        j.setMnemonic('X');
        j.setIcon(ImageUtil.getIcon(ImageUtil.CLOSE_VIEW_ICON));
        j.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                exitApp();
            }
        });
        project.add(j);
        
        // help menu 
        JMenu help = new JMenu("Help");
        help.setMnemonic('H');
        j = new JMenuItem("User Manual Table of Contents");
        j.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false));
        j.setIcon(ImageUtil.getIcon(ImageUtil.HELP_ICON));
        j.setMnemonic('H');
        j.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                (new ManualHelper()).showManualPage("index.html",MainFrame.this);
            }
        });
        help.add(j);
        j = new JMenuItem("Getting started");
        j.setMnemonic('G');
        j.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                (new ManualHelper()).showManualPage("GetStart.html",MainFrame.this);
            }
        });
        help.add(j);
        j = new JMenuItem("About");
        j.setMnemonic('A');
        j.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                showAbout();
            }
        });
        help.add(j);

        // create menu
        JMenuBar bar = new JMenuBar();
        bar.add(project);
        bar.add(viewMenu);
        bar.add(help);
        setJMenuBar(bar);

        if(viewTabs.getSelectedIndex() > 0) {
            viewTabs.setSelectedIndex(0);
        }
        
        // add tab popup menu
        viewTabs.addMouseListener(new ViewTabPopupHandler());
        
        // add catalog list for view selections 
        toolbars.add(UiUtils.spacer());
        this.tabChangeListener = new ViewTabChangeListener();
        // History selections come back through tabChangeListener.show, which calls activateView.
        this.toolbar = new HistoryNavigator<View>(tabChangeListener);
        toolbars.add(toolbar.getPanel());


        // default view
        viewTabs.addChangeListener(tabChangeListener);
        // Pushes the tab selected at build time as the first history entry.
        tabChangeListener.stateChanged(null);
        
        // add preferences to toolbar
        JButton pref = new JButton(ImageUtil.getIcon(
            ImageUtil.PREFS_ICON));
        pref.setMargin(ImageUtil.BUTTON_INSETS);
        pref.setToolTipText("Set your preferences");
        pref.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showPreferences();
            }
        });
        toolbars.add(UiUtils.spacer());
        toolbars.add(pref);
        
        // add toolbar
        content.add(toolbars,BorderLayout.NORTH);
        
        // enable file drop
        if(AppSettings.getInstance().isEnableDnD()) {
            boolean success = true;
            // Exceptions and Errors are caught in separate blocks with the same result: the
            // preference is switched off and later saved.
            try {
                new FileDropTarget(MainFrame.this,MainFrame.this);
                for(i=0;i<this.views.length;i++) {
                    new FileDropTarget(this.views[i].createMainPanel(),
                        this.views[i]);
                }
            }
            catch(Exception ex) {
                success = false;
            }
            catch(Error ex) {
                success = false;
            }
            if(!success) {
                System.out.println("File drag and drop not supported, "+
                    "switching this feature off.");
                AppSettings.getInstance().setEnableDnD(false);
            }
        }
    
    }

    void exitApp() {
        // Saves the settings before disposing the frame and stopping the VM.
        AppSettings.getInstance().save();
        dispose();
        System.exit(0);
    }

    void editProjectSettings() {

        // Clears the status text through statusLog before the dialog opens.
        statusLog.updateProgress("",0);
        
        if(projectDialog == null) {
        	projectDialog = new ProjectSettingsDialog(this);
        }
        UiUtils.centerOver(projectDialog,this);
        projectDialog.reload();
        projectDialog.setVisible(true);
    }

    // view==null => calculate all metrics
    private void runViewCalculation(View view,ElementSearchOption metric,String param, 
        String value) {
       
        if(calculator == null) {
            // Created once and kept; the runner reports through statusLog until a CalculationTask
            // takes over as its listener and logger.
            calculator = new CalculationRunner(statusLog,AppSettings.getInstance());
        }

        // create settings from UI
        ResultSet st = new ResultSet(AppSettings.getInstance());
        // Requests are cleared so that only the views being calculated add theirs.
        st.clearRequests();
        if(view == null) {
	        for(int i=0;i<views.length;i++) {
	            if(views[i].isShown()) {
	                views[i].prepareSettings(st);
	            }
	        }
        }
        else {
        	view.prepareSettings(st);
        }

        //	Do calculation in background.
        (new CalculationTask(calculator,st,view,metric,param,value)).start();
    }

    void activateView(View view ) {
   
        // activate if not yet active
        int i = viewTabs.indexOfComponent(view.createMainPanel());
        // Not yet a tab: after any calculation, a view without results is calculated first and
        // ViewRefreshTask opens it; otherwise the tab is added and selected.
        if(i < 0) {
        	
        	// view has no results yet
        	if(calculated && !activeViews.contains(view)) {
        		 runViewCalculation(view,null,"",null);
        		 return;
        	}
        	
            viewTabs.addTab(view.getName(),view.createMainPanel());
            viewTabs.setSelectedIndex(viewTabs.getComponentCount()-1);
            view.setShown(true);
            
        }
        else {
            viewTabs.setSelectedIndex(i);
        }
    }

	void closeViewTab(View view) {
	    
	    if(view.isShown()) {
	        // Listening is off around the removal so the resulting tab change is not pushed to the
	        // navigator; one explicit stateChanged call then pushes the tab left selected.
	        tabChangeListener.listening=false;
	        viewTabs.remove(view.createMainPanel());
	        view.setShown(false);
	        tabChangeListener.listening=true;
	        tabChangeListener.stateChanged(null);
	    }
	} 

    // INTERNAL CLASSES 

    // tool button that activates a view
    class ViewSelectButton extends JButton {
        View view;
        /**
         * Toolbar button that opens or selects its view through activateView.
         */
        ViewSelectButton(View view) {
            super(view.getIcon());
            this.view = view;
            setToolTipText(view.getTooltip());
            setMargin(ImageUtil.BUTTON_INSETS);
            addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    activateView(ViewSelectButton.this.view);    
                }
            });
        }
    }
    
    class CloseViewButton extends JButton {
        View view;
        /**
         * Close button for a view's side panel; it removes the view's tab through closeViewTab.
         */
        CloseViewButton(View view) {
            super(ImageUtil.getIcon(ImageUtil.CLOSE_VIEW_ICON));
            this.view = view;
            setToolTipText("Close this view.");
            setMargin(ImageUtil.BUTTON_INSETS);
            addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    closeViewTab(CloseViewButton.this.view);    
                }
            });
        }
    }

    class TabHelpButton extends JButton {
        String helpPath;
        /**
         * Copies the view's manual page name at construction and opens that page on click.
         */
        TabHelpButton(View view) {
            super(ImageUtil.getIcon(ImageUtil.HELP_ICON));
            helpPath = view.getManualPage();
            setToolTipText("Open view description in the user manual.");
            setMargin(ImageUtil.BUTTON_INSETS);
            addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    (new ManualHelper()).showManualPage(helpPath, MainFrame.this);    
                }
            });
        }
    }
    
    class TabMenuItem extends JMenuItem {
        View view;
        /**
         * Views menu entry that calls activateView; it uses the view's icon when there is one.
         */
        TabMenuItem(View view) {
            super(view.getName());
            this.view = view;
            if(this.view.getIcon() != null) {
                setIcon(this.view.getIcon());
            }
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    activateView(TabMenuItem.this.view);
                }
            });
        }
    }
    
    // Responds to view changes by view selection buttons and changes
    // to other components that decide the active view.
    class ViewTabChangeListener implements ChangeListener,
        HistoryNavigator.HistoryListener<View> {
        
        /**
         * While false, stateChanged ignores tab changes; show and closeViewTab turn it off around
         * their own tab changes.
         */
        boolean listening = true;
        
        // change to a view selected in the catalog
        public void show(View data) {
            // Without this, the tab change caused by activateView would push the chosen view back
            // onto the navigator's history.
            listening = false;
            activateView(data);
            listening = true;
        }
      
        // change selected view within TabbedPane
        public void stateChanged(ChangeEvent e) {
            
            if(!listening) {
                return;
            }
            // Nothing is pushed when no view's panel is selected.
            View a = getSelectedView();
            if(a != null) {
                toolbar.push(a);
            }
        }
        
        View getSelectedView() {
            for(int i=0;i<views.length;i++) {
                if( views[i].createMainPanel() == 
                        viewTabs.getSelectedComponent()){
                    return views[i];
                }
            }
            return null;
        }
    }
    
    class ViewTabPopupHandler extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            // Press is forwarded to the release handler, so the popup is offered on whichever of
            // the two events the platform treats as the popup trigger.
            mouseReleased(e);
        }
        public void mouseReleased(MouseEvent e) {
            if(e.isPopupTrigger()) {
                JPopupMenu menu = new JPopupMenu();
                JMenuItem item = new JMenuItem("Close this view");
                item.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e) {
                        closeViews(true);
                    }
                });
                JMenuItem item2 = new JMenuItem("Close all other views");
                item2.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e) {
                        closeViews(false);
                    }
                });
                menu.add(item);
                menu.add(item2);
                menu.show(viewTabs,e.getX(),e.getY());
            }
        }
        // close the selected views or all others
        public void closeViews(boolean close) {
            // With close true only the view of the selected tab is closed; with false every other
            // view is, and closeViewTab ignores views that are not shown.
            Component tab = viewTabs.getSelectedComponent();
            for(int i=0;i<views.length;i++) {
                if(   (   tab == views[i].createMainPanel() && 
                          close) ||
                      (  tab != views[i].createMainPanel() && 
                         !close)) {
                          closeViewTab(views[i]);
                }
            }
        }
    }
    
    // A calculation task to be performed in background.
    class CalculationTask extends ErrorSink
        implements Runnable {
        
        /**
         * Runs one calculation on a worker thread and reports back on the event thread, like
         * CalcListener. view is null for a full run; metric is applied with metricName and
         * metricValue after a single-view run.
         */
        CalculationRunner calculator;
        ResultSet settings;
        View view;
        ElementSearchOption metric;
        String metricName;
        String metricValue;
        
        CalculationTask(CalculationRunner calculator,
            ResultSet st,View view,
            ElementSearchOption metric,
            String param, String value) {
            this.calculator = calculator;
            this.settings = st;
            this.view = view;
            this.metric = metric;
            this.metricName = param;
            this.metricValue = value;
        }
        
        // Starts calculation task
        void start() {
        	// Controls are disabled before the runner gets this task as listener and logger and
        	// before the thread starts.
        	MainFrame.this.setViewsEnabled(false);
            calculator.setProgressListener(this);
            calculator.initLogger(this);
            (new Thread(this)).start();
        }

        public void run() {
            // Runs on the worker thread; completion arrives in finish and failure in printErrors.
            this.calculator.runCalculation(this.settings);
        }

        @Override
        public void printMessage(final String taskName,final int progress) {
            UiUtils.runOnEventThread(new Runnable() {
                public void run() {
            		// Null text keeps the current text; a negative progress keeps the bar
            		// position.
            		if(taskName != null) {
            		    progressBar.setString(taskName);
            		}
            		if(progress >= 0) {
            		    progressBar.setValue(progress);
            		}
                }
            });
        }

        @Override
        public void printErrors(final List<ErrorEntry> result) {
            
            UiUtils.runOnEventThread(new Runnable() {
                public void run() {
            	    // done!
                    updateProgress("",0);
            	    // Errors are shown in a dialog and the runner's log is published; calculated
            	    // and activeViews stay unchanged, so views keep their earlier results.
            	    ErrorDialogs.show(MainFrame.this,result);
                    LogRegistry.getInstance().reportProgress(
                        MainFrame.this.calculator.getLog());
                    MainFrame.this.setViewsEnabled(true);
                }
            });
        }

        @Override
        public void finish() {

        	// Set before the refresh task is queued, so activateView calculates any view opened
        	// later without results.
        	MainFrame.this.calculated = true;
        	
		    updateProgress("Data calculation completed, updating views...", -1);
		    UiUtils.runOnEventThread(new ViewRefreshTask());
        }
        
        class ViewRefreshTask implements Runnable{
        	
        	public void run() {
                
                if(view == null) {
                    
                    // Full run: activeViews is rebuilt from the shown views, so views that were
                    // hidden during the run get calculated when they are next opened.
                    activeViews.clear();
                    
                    // we made a global calculation
                    for(int i=0;i<views.length;i++) {
                        if(views[i].isShown()) {
                            views[i].refreshWithResults(MainFrame.this.calculator);
                            activeViews.add(views[i]);
                        }
                    }
                }
                else {
                    
                    // Added before activateView, so activateView opens the tab instead of starting
                    // another calculation for the same view.
                    activeViews.add(view);
                    activateView(view);
                    // show result
                    view.refreshWithResults(MainFrame.this.calculator);
                    view.createMainPanel().validate();
                    if(metric != null) {
                        metric.show(metricName,metricValue);
                    }
                }
                // The log is published and the controls re-enabled only after every view has been
                // refreshed.
                LogRegistry.getInstance().reportProgress(
                    MainFrame.this.calculator.getLog());                            					            
                MainFrame.this.setViewsEnabled(true);
        	}
        } 
    }
}
