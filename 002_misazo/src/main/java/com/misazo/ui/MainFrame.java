package com.misazo.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.misazo.calc.AnalysisResult;
import com.misazo.calc.Calculation;
import com.misazo.calc.CalculationListener;
import com.misazo.calc.MetricResult;
import com.misazo.config.AppSettings;

/**
 * Main window with menu bar and all view presenters.
 */
public class MainFrame extends JFrame implements ViewHost {

    // widgets accessed from anywhere
    JTabbedPane viewTabs;
    CatalogPresenter toolbar;
    JProgressBar progressBar;
    ProjectSettingsDialog projectDialog;
    PreferencesDialog preferencesDialog;
    JFileChooser fileChooser;
    
    // calculator instance
    AnalysisResult calculator;
    /**
     * Controls that are disabled while a calculation runs. Element 0 doubles as the busy flag in
     * isBusy, so it must be added first and must always be toggled with the rest.
     */
    ArrayList enabledControls = new ArrayList();

    TabBase[] views;
    boolean calculated = false;
    /**
     * Views that hold results from the current calculator. A view here takes metric edits
     * directly; any other view must be recalculated first.
     */
    HashSet activeViews = new HashSet();
    ViewTabChangeListener tabListener;
    /**
     * Keyed by metric type, with the owning view as value. setMetricValue and validateMetricValue
     * match keys by getName, so one name may map to several types.
     */
    HashMap viewsByMetric;
    /**
     * Used only for its updateProgress callback, which writes status text to the progress bar. Its
     * calculator and settings are null, so start2 or run must never be called on it.
     */
    CalculationListener statusLog = 
        new CalculationTask(null,null,null,null,"",null);
    
    /** 
     * Constructs the top level MisaZo UI component 
     * and shows it.
     */
    public MainFrame() {
    	// Without this mask processWindowEvent would not receive WINDOW_CLOSING, and exitApp would
    	// not run on close.
    	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        buildUi();
        validate();
        
        SwingHelper.prepareWindow(this);
        if(AppSettings.getInstance().isOpenMaximized()) {
            // Any Throwable, including errors raised by the windowing toolkit, turns the setting
            // off, so later starts do not try to maximize again.
            try {
                if(java.awt.Toolkit.getDefaultToolkit().
                    isFrameStateSupported(java.awt.Frame.MAXIMIZED_BOTH)) {
                    setExtendedState(java.awt.Frame.MAXIMIZED_BOTH);
                }
            }
            catch(Throwable ex) {
                System.out.println("Open with full frame not supported, "+
                    "switching off this feature.");
                AppSettings.getInstance().setOpenMaximized(false);
            }
            
        }

        setVisible(true);
    }
    
    public static void launch() {
        
        // init main window
        TaskTracker.getInstance().start();
        SwingHelper.initLookAndFeel();
        int fontSize = AppSettings.getInstance().getFontSize();
        // A font size of zero or less means no saved size, so the default text field font size is
        // used instead.
        if(fontSize <= 0) {
            fontSize = (new JTextField()).getFont().getSize();
        }
        SwingHelper.setFontSize(fontSize);
        
        new MainFrame();
        TaskTracker.getInstance().finish();
    }

    // callback from view triggered by user action to display a new
    // or modified metric value
    public void setMetricValue(String metric,String param,String val)  {

        // Edits made while a calculation runs are dropped without notice rather than queued.
        if(isBusy()) {
            return;
        }
        
        // find the views of the metric
        Iterator names = viewsByMetric.keySet().iterator();
        while(names.hasNext()) {
            DefinitionMode type = (DefinitionMode) names.next();
            // Every type with a matching name is handled, not only the first one.
            if(metric.equals(type.getName())) {
                TabBase presenter = (TabBase) viewsByMetric.get(type);
                if(presenter == null ) {
                    continue;                
                }
                if(activeViews.contains(presenter)) {
                    activateView(presenter);
                    type.setValue(param,val);
                }
                else {
                    // An inactive view gets a calculation first. The edit is applied afterwards by
                    // ViewRefreshTask through the stored metric, parameter and value.
                    runCalculation(presenter,type,param,val);
                }
            }
        }
    }
    
    // callback to validate the value of a metric
    public boolean validateMetricValue(String metric,
            String param,String val)  {

        Iterator names = viewsByMetric.keySet().iterator();
        while(names.hasNext()) {
            DefinitionMode type = (DefinitionMode) names.next();
            if(metric.equals(type.getName())) {
                TabBase presenter = (TabBase) viewsByMetric.get(type);
                if(presenter == null ) {
                    continue;     
                }
                if(activeViews.contains(presenter)) {
                    return type.isValid(param,val);
                }
                else {
                    return true;
                }
            }
        }
        return false;
    }

    public void  showView(TabBase view) {
        runCalculation(view, null, "",null);
    }

    public void  setViewsEnabled(boolean enable) {

        for(int i=0;i<enabledControls.size();i++) {
            ((Component)enabledControls.get(i)).setEnabled(enable);    
        }
        
        // enable controls on active views only
        for(int i=0;i<views.length;i++) {
            if(views[i].isVisibleByDefault()) {
                views[i].setButtonsEnabled(enable);
            }
        }
        
        toolbar.setControlsEnabled(enable);
    }
    
    /**
     * @see ViewHost
     */ 
    public void openFiles(File[] files) {
        
        if(projectDialog == null) {
            projectDialog = new ProjectSettingsDialog(this);
        }
        
        String error = projectDialog.handleFiles(files);
        // A non-null result is an error text. It is shown in the status bar, not in a dialog.
        if(error != null) {
            statusLog.updateProgress(error, 0);
            return;
        }
    }
    
    /**
     * @see ViewHost
     */
    public List findMetricsNotIn(int kind,TabBase view) {
        
        ArrayList res = new ArrayList();
        
        Iterator i = viewsByMetric.keySet().iterator();
        while(i.hasNext()) {
            DefinitionMode type = (DefinitionMode) i.next();
            TabBase host = (TabBase) viewsByMetric.get(type);
            // Compares view identity, so types owned by the given view are left out. Passing null
            // keeps types of every view.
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
        TaskTracker.getInstance().setStep("Images");
        setIconImage(ResourceIcons.loadImage("logo.gif"));

        // main window
        Dimension app = this.getToolkit().getScreenSize();
        this.setSize(new Dimension(app.width-100, app.height-100));
        this.setTitle("MisaZo V2.3");
       
        // menus
        TaskTracker.getInstance().setStep("Menus");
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
        b.setIcon(ResourceIcons.getIcon(ResourceIcons.settingsIcon));
        b.setMargin(ResourceIcons.buttonMargin);
        b.addActionListener(new ActionListener(){ 
            public void actionPerformed(ActionEvent a) {
                editProjectSettings();
            }
        });
        toolbars.add(b);
        
        // recalculate metrics
        b = new JButton();
        b.setIcon(ResourceIcons.getIcon(ResourceIcons.recalcIcon));
        b.setMnemonic('C');
        b.setMargin(ResourceIcons.buttonMargin);
        b.addActionListener(new ActionListener(){ 
            public void actionPerformed(ActionEvent a) {
                calculateMetrics();
            }
        });  
        b.setToolTipText("Calculate Metrics");
        // Must stay the first entry added to enabledControls, because isBusy reads element 0.
        enabledControls.add(b);
        toolbars.add(b);
        
        toolbars.add(SwingHelper.createSeparator());

        // VIEWS
        
        // create all views, register a menu item for each one
        viewsByMetric = new HashMap();
        // The array size must equal the number of views assigned below. One fewer leaves a null
        // entry that later loops would dereference; one more throws an index error.
        views = new TabBase[11];
        int i=0;
        views[i++] = new MetricTableView();
        views[i++] = new MetricsViewTwo();
        views[i++] = new MetricsViewThree();
        views[i++] = new RuleCheckerView();
        views[i++] = new MetricsViewFive();
        views[i++] = new MetricsViewSix();
        views[i++] = new MetricsViewSeven();
        views[i++] = new MetricsViewEight();
        views[i++] = new MetricsViewNine();
        views[i++] = new CatalogView();
        views[i++] = new LogView();
        
        // menu
        JMenu views = new JMenu("Views");
        views.setMnemonic('V');
    
        // create all menu items and listeners, create help pages
        HashSet mnemonics = new HashSet(); 
        for(i=0;i<this.views.length;i++) {
            // Mnemonics are picked in view order, so views earlier in the array get first claim on
            // their letters.
            char mnem = nextMnemonic(mnemonics,this.views[i].getTitle());
            this.views[i].setHost(this);
            this.views[i].setListener(statusLog);
            
            DefinitionMode[] list = this.views[i].createTypes();

            for(int j=0;j<list.length;j++) {
                // A type returned by more than one view keeps only the last view as its value.
                viewsByMetric.put(list[j],this.views[i]);
            }
            
            
            // create toolbar button
            if(this.views[i].getIcon() != null) {
                ViewSelectButton a = new ViewSelectButton(this.views[i]);
                toolbars.add(a);
                enabledControls.add(a);
            }
            
            // add help button
            if(this.views[i].getHelpPage().length() != 0 ) {
                this.views[i].getControlPanel().add(new HelpButton(this.views[i]));
            }
            
            // add close button
            this.views[i].getControlPanel().add(new CloseViewButton(this.views[i]));

            // create menu item
            ViewMenuItem menuI = new ViewMenuItem(this.views[i]);
            menuI.setMnemonic((int) mnem);
            views.add(menuI);
            enabledControls.add(menuI);
            
            // add default active views to panel
            if(this.views[i].isVisibleByDefault()) {
                // Runs during construction while calculated is false, so the tab is added directly
                // and no calculation starts.
                activateView(this.views[i]);
            }
        }

        // project settings menu
        JMenu project = new JMenu("Project");
        project.setMnemonic('P');
        JMenuItem j = new JMenuItem("Edit Project Settings");
        j.setIcon(ResourceIcons.getIcon(ResourceIcons.settingsIcon));
        j.setMnemonic('E');
        j.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                editProjectSettings();
            }
        });
        project.add(j);
        j = new JMenuItem("Calculate metrics");
        j.setIcon(ResourceIcons.getIcon(ResourceIcons.recalcIcon));
        j.setMnemonic('C');
        j.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                calculateMetrics();
            }
        });
        enabledControls.add(j);
        project.add(j);
        j = new JMenuItem("Load Project Settings");
        j.setIcon(ResourceIcons.getIcon(ResourceIcons.openIcon));
        j.setMnemonic('L');
        j.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                loadProjectSettings();
            }
        });
        project.add(j);
        j = new JMenuItem("Save Project Settings");
        j.setIcon(ResourceIcons.getIcon(ResourceIcons.saveIcon));
        j.setMnemonic('S');
        j.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                saveProjectSettings();
            }
        });
        project.add(j);
        j = new JMenuItem("Preferences");
        j.setIcon(ResourceIcons.getIcon(ResourceIcons.prefsIcon));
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
                SwingHelper.restartApplication(MainFrame.this);
            }
        });
        project.add(j);
        j = new JMenuItem("Exit");
        j.setMnemonic('X');
        j.setIcon(ResourceIcons.getIcon(ResourceIcons.closeViewIcon));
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
        j.setIcon(ResourceIcons.getIcon(ResourceIcons.helpIcon));
        j.setMnemonic('H');
        j.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                (new HelpViewer()).showPage("index.html",MainFrame.this);
            }
        });
        help.add(j);
        j = new JMenuItem("Getting started");
        j.setMnemonic('G');
        j.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                (new HelpViewer()).showPage("GetStart.html",MainFrame.this);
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
        bar.add(views);
        bar.add(help);
        setJMenuBar(bar);

        // Only reselects when a later tab ended up selected. Index -1, meaning no tabs, is left
        // unchanged.
        if(viewTabs.getSelectedIndex() > 0) {
            viewTabs.setSelectedIndex(0);
        }
        
        // add tab popup menu
        viewTabs.addMouseListener(new ViewTabPopupHandler());
        
        // add catalog list for view selections 
        toolbars.add(SwingHelper.createSeparator());
        this.tabListener = new ViewTabChangeListener();
        this.toolbar = new CatalogPresenter(tabListener);
        toolbars.add(toolbar.getComponent());


        // default view
        viewTabs.addChangeListener(tabListener);
        // Called once by hand so the catalog matches the tab selected at startup. The null event
        // is never read.
        tabListener.stateChanged(null);
        
        // add preferences to toolbar
        JButton pref = new JButton(ResourceIcons.getIcon(
            ResourceIcons.prefsIcon));
        pref.setMargin(ResourceIcons.buttonMargin);
        pref.setToolTipText("Set your preferences");
        pref.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showPreferences();
            }
        });
        toolbars.add(SwingHelper.createSeparator());
        toolbars.add(pref);
        
        // add toolbar
        content.add(toolbars,BorderLayout.NORTH);
        
        // enable file drop
        if(AppSettings.getInstance().isEnableDnD()) {
            // Both Exception and Error turn the feature off and store that setting, so later
            // starts skip drop target setup.
            boolean success = true;
            try {
                new FileDropTarget(MainFrame.this,MainFrame.this);
                for(i=0;i<this.views.length;i++) {
                    new FileDropTarget(this.views[i].getContentPanel(),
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
     
    protected void processWindowEvent(WindowEvent e) {  
    	// exitApp ends the process, so the call to super below is not reached for a closing event.
    	if(e.getID() == WindowEvent.WINDOW_CLOSING) {
    		exitApp();
    	}
    	super.processWindowEvent(e);
    }

    void exitApp() {
        AppSettings.getInstance().save();
        dispose();
        System.exit(0);
    }

    void editProjectSettings() {

        statusLog.updateProgress("",0);
        
        if(projectDialog == null) {
        	projectDialog = new ProjectSettingsDialog(this);
        }
        SwingHelper.showDialog(projectDialog,this);
        // reset runs before setVisible, so the dialog shows the current settings each time it
        // opens.
        projectDialog.reset();
        projectDialog.setVisible(true);
    }

    void calculateMetrics() {
        runCalculation(null,null,"",null);
    }
    
    boolean isBusy() {
        // Busy is read from the enabled state of the first control in enabledControls, the
        // recalculate toolbar button added in buildUi. setViewsEnabled toggles all of these
        // controls together, so disabled means a calculation is running. Adding another control to
        // the front of the list changes what this test reads.
        return !((Component)enabledControls.get(0)).isEnabled();
    }
    
    // view==null => calculate all metrics
    private void runCalculation(TabBase view,DefinitionMode metric,String param, 
        String value) {
       
        if(calculator == null) {
            calculator = new AnalysisResult(statusLog,AppSettings.getInstance());
        }

        // create settings from UI
        Calculation st = new Calculation(AppSettings.getInstance());
        st.reset();
        if(view == null) {
	        for(int i=0;i<views.length;i++) {
	            if(views[i].isVisibleByDefault()) {
	                views[i].configure(st);
	            }
	        }
        }
        else {
        	view.configure(st);
        }

        //	Do calculation in background.
        (new CalculationTask(calculator,st,view,metric,param,value)).start2();
    }
    
    
    void activateView(TabBase view ) {
   
        // activate if not yet active
        int i = viewTabs.indexOfComponent(view.getContentPanel());
        // A negative index means the view has no tab.
        if(i < 0) {
        	
        	// view has no results yet
        	if(calculated && !activeViews.contains(view)) {
        		 runCalculation(view,null,"",null);
        		 return;
        	}
        	
            viewTabs.addTab(view.getTitle(),view.getContentPanel());
            // The new tab is always the last one, so its index is the component count minus one.
            viewTabs.setSelectedIndex(viewTabs.getComponentCount()-1);
            view.setShown(true);
            
        }
        else {
            viewTabs.setSelectedIndex(i);
        }
    }
    
	void closeView(TabBase view) {
	    
	    // Views not visible by default are never removed by this method, including from the popup
	    // menu.
	    if(view.isVisibleByDefault()) {
	        // The listener is muted while the tab is removed, so the catalog is not synced to a
	        // transient selection. The manual call afterwards syncs it once.
	        tabListener.listening=false;
	        viewTabs.remove(view.getContentPanel());
	        view.setShown(false);
	        tabListener.listening=true;
	        tabListener.stateChanged(null);
	    }
	} 
    
	void saveProjectSettings() {
        JFileChooser fc = getFileChooser();
        int userAction;
        boolean done = false;
        // The dialog repeats after a failed write or a declined overwrite, until a save succeeds
        // or the user cancels.
        while(!done) {
            userAction = fc.showSaveDialog(this);
            if(userAction == JFileChooser.APPROVE_OPTION) {
                String fileName = fc.getSelectedFile().getAbsolutePath();
                if(new FileSaveChecker(this).confirm(fileName, true)) {
                    try {
                        // save settings
                        (new Calculation(AppSettings.getInstance())).
                                save(fileName);
                        AppSettings.getInstance().setProjSettingsDialogPath(fileName);
                        statusLog.updateProgress("Saved project settings: "+fileName,
                            0);
                        done = true;
                    }
                    catch(Exception x) {
                        JOptionPane.showMessageDialog(this,
                            "Could not save to file:\n"+
                            fileName+"\nCheck path.",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                    }
                    
                }
            }
            else {
                done = true;
            }
        }
    }
    void loadProjectSettings() {
        JFileChooser fc = getFileChooser();
        int userAction; 
        userAction = fc.showOpenDialog(this);
        if(userAction == JFileChooser.APPROVE_OPTION) {
            
            String fileName = fc.getSelectedFile().getAbsolutePath();

            try {
                Calculation settings = new Calculation();
                settings.load(fileName);
                settings.applyTo(AppSettings.getInstance());
                AppSettings.getInstance().setProjSettingsDialogPath(fileName);
                statusLog.updateProgress("Loaded project settings: "+fileName,
                	0);
                
                // project dialog is recreated with the loaded settings
                projectDialog = null;
            }
            catch(Exception x) {
                JOptionPane.showMessageDialog(this,
                    "Could not open file\n"+fileName+
                    "\nFile not found or corrupt.",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    void showPreferences() {
        
        statusLog.updateProgress("",0);
        
	    if(preferencesDialog == null) {
	        preferencesDialog = new PreferencesDialog(this);
	    }
        SwingHelper.showDialog(preferencesDialog,this);
	    preferencesDialog.refresh();
    }
    
    void showAbout() {
        AboutDialog dialog = new AboutDialog(this);
        SwingHelper.showDialog(dialog,this);
        dialog.setVisible(true);
    }

    /**
     * The chooser is created once, so later dialogs keep the last folder the user browsed.
     */
    private JFileChooser getFileChooser() {
        if(fileChooser == null) {
            fileChooser = new JFileChooser();   
            fileChooser.setSelectedFile(new File(
                AppSettings.getInstance().getProjSettingsDialogPath()));
        }
        return fileChooser;
    }

    /**
     * Prefers the first unused uppercase letter, then any unused non-space character. Returns NUL
     * when none is left, for example when every letter of the title is already used. The chosen
     * character is added to the set.
     */
    private char nextMnemonic(HashSet mnemonics,String m) {
        // pick first big letter
        for(int i=0;i<m.length();i++) {
            Character aC = new Character(m.charAt(i));
            if(Character.isUpperCase(aC.charValue()) &&
                !mnemonics.contains(aC)) {
                mnemonics.add(aC);
                return aC.charValue();
            }
        }
        // pick first other letter
        for (int i=0;i<m.length();i++) {
            Character aC = new Character(m.charAt(i));
            if(!Character.isWhitespace(aC.charValue()) &&
                !mnemonics.contains(aC)) {
                mnemonics.add(aC);
                return aC.charValue();
            }
        }
        return '\0';        
    }
    
    // INTERNAL CLASSES 

    // tool button that activates a view
    class ViewSelectButton extends JButton {
        TabBase view;
        ViewSelectButton(TabBase view) {
            super(view.getIcon());
            this.view = view;
            setToolTipText(view.getDescription());
            setMargin(ResourceIcons.buttonMargin);
            addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    activateView(ViewSelectButton.this.view);    
                }
            });
        }
    }
    
    class CloseViewButton extends JButton {
        TabBase view;
        CloseViewButton(TabBase view) {
            super(ResourceIcons.getIcon(ResourceIcons.closeViewIcon));
            this.view = view;
            setToolTipText("Close this view.");
            setMargin(ResourceIcons.buttonMargin);
            addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    closeView(CloseViewButton.this.view);    
                }
            });
        }
    }

    class HelpButton extends JButton {
        String helpPath;
        HelpButton(TabBase view) {
            super(ResourceIcons.getIcon(ResourceIcons.helpIcon));
            helpPath = view.getHelpPage();
            setToolTipText("Open view description in the user manual.");
            setMargin(ResourceIcons.buttonMargin);
            addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    (new HelpViewer()).showPage(helpPath, MainFrame.this);    
                }
            });
        }
    }
    
    class ViewMenuItem extends JMenuItem {
        TabBase view;
        ViewMenuItem(TabBase view) {
            super(view.getTitle());
            this.view = view;
            if(this.view.getIcon() != null) {
                setIcon(this.view.getIcon());
            }
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    activateView(ViewMenuItem.this.view);
                }
            });
        }
    }
    
    // Responds to view changes by view selection buttons and changes
    // to other components that decide the active view.
    class ViewTabChangeListener implements ChangeListener,
        CatalogPresenter.SelectionListener {
        
        boolean listening = true;
        
        // change to a view selected in the catalog
        public void selectEntry(Object data) {
            // Muted while activating, so the tab change this causes does not feed back into the
            // catalog selection.
            listening = false;
            activateView((TabBase) data);
            listening = true;
        }
      
        // change selected view within TabbedPane
        public void stateChanged(ChangeEvent e) {
            
            if(!listening) {
                return;
            }
            TabBase a = getSelectedView();
            if(a != null) {
                toolbar.selectView(a);
            }
        }
        
        TabBase getSelectedView() {
            for(int i=0;i<views.length;i++) {
                if( views[i].getContentPanel() == 
                        viewTabs.getSelectedComponent()){
                    return views[i];
                }
            }
            return null;
        }
    }
    
    class ViewTabPopupHandler extends MouseAdapter {
        /**
         * Popup triggers come on press on some platforms and on release on others, so both events
         * are checked.
         */
        public void mousePressed(MouseEvent e) {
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
            Component tab = viewTabs.getSelectedComponent();
            for(int i=0;i<views.length;i++) {
                if(   (   tab == views[i].getContentPanel() && 
                          close) ||
                      (  tab != views[i].getContentPanel() && 
                         !close)) {
                          closeView(views[i]);
                }
            }
        }
    }
    
    // A calculation task to be performed in background.
    class CalculationTask extends CalculationListener
        implements Runnable {
        
        AnalysisResult calculator;
        Calculation settings;
        TabBase view;
        DefinitionMode metric;
        String metricName;
        String metricValue;
        
        CalculationTask(AnalysisResult ton,
            Calculation st,TabBase view,
            DefinitionMode metric,
            String param, String value) {
            this.calculator = ton;
            this.settings = st;
            this.view = view;
            this.metric = metric;
            this.metricName = param;
            this.metricValue = value;
        }
        
        // Starts calculation task
        void start2() {
        	// Controls are disabled before the thread starts, so isBusy reports true for the whole
        	// run and setMetricValue ignores edits. They are enabled again only by
        	// calculationAborted or by ViewRefreshTask.
        	MainFrame.this.setViewsEnabled(false);
            // The task is registered both as the listener and as an added listener before the
            // thread starts, so progress and completion callbacks reach this task.
            calculator.setListener(this);
            calculator.addListener(this);
            (new Thread(this)).start();
        }

        /**
         * Runs on a background thread. The callbacks below switch back to the event thread before
         * they touch any Swing component.
         */
        public void run() {
            this.calculator.calculate(this.settings);
        }

        /**
         * A null task name keeps the current text. A negative progress keeps the current bar
         * value; for example, -1 changes only the text, as the completion message does.
         */
        @Override
        public void updateProgress(final String taskName,final int progress) {
            SwingHelper.runOnEdt(new Runnable() {
                public void run() {
            		if(taskName != null) {
            		    progressBar.setString(taskName);
            		}
            		if(progress >= 0) {
            		    progressBar.setValue(progress);
            		}
                }
            });
        }

        /**
         * On abort the controls are still enabled again and the partial result list is shown, so
         * the UI never stays locked.
         */
        @Override
        public void calculationAborted(final List<MetricResult> result) {
            
            SwingHelper.runOnEdt(new Runnable() {
                public void run() {
            	    // done!
                    updateProgress("",0);
            	    ResultsPresenter.showResults(MainFrame.this,result);
                    LogRegistry.getInstance().record(
                        MainFrame.this.calculator.getResults());
                    MainFrame.this.setViewsEnabled(true);
                }
            });
        }

        @Override
        public void calculationCompleted() {

        	// Set before the view refresh is queued. From now on, activating a view with no
        	// results starts a calculation for it instead of showing an empty tab.
        	MainFrame.this.calculated = true;
        	
		    updateProgress("Data calculation completed, updating views...", -1);
		    SwingHelper.runOnEdt(new ViewRefreshTask());
        }
        
        class ViewRefreshTask implements Runnable{
        	
        	public void run() {
                
                // view is null only for a global calculation. That case rebuilds activeViews from
                // scratch, so a view calculated on its own earlier drops out unless it is visible
                // by default.
                if(view == null) {
                    
                    // Clearing first means activeViews afterwards holds exactly the default views
                    // that got the new results.
                    activeViews.clear();
                    
                    // we made a global calculation
                    for(int i=0;i<views.length;i++) {
                        if(views[i].isVisibleByDefault()) {
                            views[i].showResult(MainFrame.this.calculator);
                            activeViews.add(views[i]);
                        }
                    }
                }
                else {
                    
                    // The view is marked active before activateView is called. Otherwise
                    // activateView, seeing calculated set and the view inactive, would start a
                    // fresh calculation instead of adding the tab.
                    activeViews.add(view);
                    activateView(view);
                    // show result
                    view.showResult(MainFrame.this.calculator);
                    view.getContentPanel().validate();
                    // A deferred metric edit from setMetricValue is applied only after the view
                    // has been given results to attach it to.
                    if(metric != null) {
                        metric.setValue(metricName,metricValue);
                    }
                }
                // Runs on the event thread through runOnEdt, so Swing components and activeViews
                // are only touched from that thread.
                LogRegistry.getInstance().record(
                    MainFrame.this.calculator.getResults());                            					            
                MainFrame.this.setViewsEnabled(true);
        	}
        } 
    }
}
