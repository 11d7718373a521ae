package com.misazo.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.misazo.config.AppSettings;
import com.misazo.output.CalculationListener;
import com.misazo.output.MappingFileIO;

/**
 * Modal editor for pairs of element names. firstNames, secondNames and listModel are parallel:
 * index j in each refers to the same mapping, so every change must touch all three at the same
 * index.
 */
public class ElementMappingDialog extends JDialog 
{
  //
  // Construction.
  //
  
  public ElementMappingDialog(Frame owner, CalculationListener listener)
  {
    super(owner);
    statusBar = listener;
    // Window events must be enabled, or processWindowEvent never sees WINDOW_CLOSING and closing
    // the window would not act as Cancel.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try
    {
      // updateButtonStates reads addButton, deleteButton and mappingList, so it must run only
      // after buildUi has created them.
      buildUi(); 
      pack();
      updateButtonStates();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  //
  // UI components and containers.
  //
  
  // buttons
  JButton addButton;
  JButton deleteButton;  
  JButton clearAllButton;
  
  // text fields for the two element names
  JTextField firstDesignField = new JTextField();
  JTextField secondDesignField = new JTextField();
  
  // list component for mappings
  JList mappingList;
  DefaultListModel listModel;
  
  // mapping lists that map one element to another
  ArrayList firstNames = new ArrayList();
  ArrayList secondNames = new ArrayList();
 
  // file chooser used with load/save buttons
  JFileChooser fileChooser;
  
  // Application settings
  private AppSettings settings = AppSettings.getInstance();
  
  // Listener used to report informational messages.
  private CalculationListener statusBar;
  
  private void buildUi()
    throws Exception
  { 
    this.setModal(true);
    this.setTitle("Element Mappings");
    
    // OK, Cancel, and Help buttons
    JButton commitButton = new JButton("OK");
    commitButton.setToolTipText("Commit changes and close dialog.");
    commitButton.setMnemonic('O');
    commitButton.addActionListener(new java.awt.event.ActionListener() 
    {
      public void actionPerformed(ActionEvent e)
      {
        commitMappings();
      }
    });
    
    JButton helpButton = new JButton("Help");
    helpButton.setMnemonic('H');
    helpButton.addActionListener( new ActionListener() 
    {
      public void actionPerformed(ActionEvent e)
      {
        showHelp();
      }
    });
    // Bound for the whole focused window, so F1 opens help whichever component has focus.
    InputMap inMap = helpButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "HELP");
    helpButton.getActionMap().put("HELP", new AbstractAction() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        showHelp();
      }
    });
    
    JButton cancelButton = new JButton("Cancel");
    cancelButton.setToolTipText("Discard changes and close dialog.");
    cancelButton.setMnemonic('C');
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelDialog();
      }
    });

    // Mapping file load/save buttons
    JButton loadFileButton = new JButton();
    loadFileButton.setToolTipText("Load mappings from a file.");
    loadFileButton.setIcon(ResourceIcons.getIcon(ResourceIcons.openIcon));
    loadFileButton.setMargin(ResourceIcons.buttonMargin);
    loadFileButton.setMnemonic('L');
    loadFileButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        chooseAndLoadFile();
      }
    });
       
    JButton saveFileButton = new JButton();
    saveFileButton.setMinimumSize(new Dimension(15, 9));
    saveFileButton.setToolTipText("Save mappings to a file.");
    saveFileButton.setIcon(ResourceIcons.getIcon(ResourceIcons.saveIcon));
    saveFileButton.setMargin(ResourceIcons.buttonMargin);
    saveFileButton.setMnemonic('S');
    saveFileButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        chooseAndSaveFile();
      }
    });
    
    // Labels for input fields
    JLabel label1 = new JLabel("2nd Design:");
    label1.setDisplayedMnemonic('2');
    label1.setLabelFor(secondDesignField);
    
    JLabel label2 = new JLabel("1st Design:");
    label2.setDisplayedMnemonic('1');
    label2.setLabelFor(firstDesignField);
    
    // "Add" and "Delete" buttons
    addButton = new JButton("Add");
    addButton.setToolTipText("Add new mapping to the list.");
    addButton.setMnemonic('A');
    addButton.setText("Add");
    addButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        addMapping();
      }
    });
    
    deleteButton = new JButton("Delete");
    deleteButton.setToolTipText("Delete selected mapping from list.");
    deleteButton.setMnemonic('D');
    deleteButton.setText("Delete");
    deleteButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        deleteMapping();
      }
    });
    
    // "Mappings" List
    TitledBorder mappingsBorder = new TitledBorder(
        BorderFactory.createEtchedBorder(Color.white,new Color(178, 178, 178)),
        "Mappings");
    JScrollPane listScrollPane = new JScrollPane();
    listScrollPane.setBorder(mappingsBorder);
    listScrollPane.setPreferredSize( new Dimension(360,140));  
    
    listModel = new DefaultListModel();
    mappingList = new JList(listModel);    
    mappingList.setModel(listModel);
    mappingList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    mappingList.addListSelectionListener(new ListSelectionListener() 
    {
      public void valueChanged(ListSelectionEvent e)
      {
        // The index is -1 when the selection is cleared, and then the fields keep their text. Row
        // indices equal list indices, so the row index can be used directly.
        int selectedIndex = mappingList.getSelectedIndex();
        if (selectedIndex >= 0)
        {
          firstDesignField.setText((String)firstNames.get(selectedIndex));
          secondDesignField.setText((String)secondNames.get(selectedIndex));
        }
        updateButtonStates();
      }
    });
    
    // "Clear All" buttons
    clearAllButton = new JButton("Clear all");
    clearAllButton.setToolTipText("Delete all mappings from the list.");
    clearAllButton.setMnemonic('R');
    clearAllButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        clearAllMappings();
      }
    });

    // Input fields
    secondDesignField.addKeyListener(new MappingKeyListener());
    secondDesignField.setToolTipText("Enter corresponding qualified element name in second design.");
    secondDesignField.addActionListener(new java.awt.event.ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        // ENTER key pressed when this fields has focus.
        // This is the shortcut to add another mapping.
        if (addButton.isEnabled())
        {
          addMapping();
          selectAllText(firstDesignField);
        }
      }
    });

    firstDesignField.addKeyListener(new MappingKeyListener());
    firstDesignField.setToolTipText("Enter qualified element name to map for first design.");
    firstDesignField.addActionListener(new java.awt.event.ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        secondDesignField.requestFocus();
        selectAllText(secondDesignField);
      }
    });
    
    // Layout grid for two data elements, both captioned with a label
    GridLayout elementLayout = new GridLayout(); 
    elementLayout.setColumns(2);
    elementLayout.setHgap(0);
    elementLayout.setRows(2);
    JPanel elementPanel = new JPanel(elementLayout);  
    elementPanel.add(label2, null);
    elementPanel.add(label1, null);
    elementPanel.add(firstDesignField, null);
    elementPanel.add(secondDesignField, null);
    listScrollPane.getViewport().add(mappingList, null);
    
    JPanel addDeletePanel = new JPanel();
    addDeletePanel.add(addButton, null);
    addDeletePanel.add(deleteButton, null);
    addDeletePanel.add(clearAllButton, null);
    
    JPanel okPanel = new JPanel();
    okPanel.add(commitButton, null);      
    okPanel.add(helpButton, null);      
    okPanel.add(cancelButton, null);
    
    JPanel filePanel = new JPanel();
    filePanel.add(loadFileButton, null);
    filePanel.add(saveFileButton, null);

    // Assemble upper component and lower components, stretch
    // each horizontally as they will to fill the dialog's horizontal space.
    Box upperBox = Box.createVerticalBox();
    upperBox.add(elementPanel);      
    upperBox.add(addDeletePanel);      

    JPanel rootPanel = new JPanel(new BorderLayout());
    rootPanel.add(upperBox, BorderLayout.NORTH);  
    
    JPanel ctrlPanel = new JPanel(new BorderLayout());
    ctrlPanel.add(filePanel, BorderLayout.WEST);  
    ctrlPanel.add(okPanel, BorderLayout.EAST);

    this.getContentPane().add(rootPanel);     
    rootPanel.add(ctrlPanel, BorderLayout.SOUTH);
    rootPanel.add(listScrollPane, BorderLayout.CENTER);      
  }
  
  /**
   * Show this dialog and display the mappings stored in the settings.
   * The mappings are stored in two lists (the first design names,
   * and the second design names), where elements at the same index
   * in these lists are mapped to each other.
   */
  public void showWithMappings()
  {
    ArrayList nameList1 = settings.getFirstMappings();
    ArrayList nameList2 = settings.getSecondMappings();

    listModel.clear();
    // Fresh lists reload the settings each time the dialog opens, so edits from an earlier
    // cancelled session are gone. nameList2 must be at least as long as nameList1.
    firstNames = new ArrayList(nameList1.size());
    secondNames = new ArrayList(nameList1.size());
    for (int j = 0; j < nameList1.size(); j++)
    {
      insertMapping((String) nameList1.get(j), (String) nameList2.get(j));
    }
    updateButtonStates();
    
    // The dialog is modal, so this blocks until OK, Cancel or closing the window hides it.
    setVisible(true);
  }
  
  /**
   * Select the text stored in the given text field.
   */
  private void selectAllText(JTextField field)
  {
    int len = field.getText().length();
    if (len > 0)
    {
      field.setSelectionStart(0);
      field.setSelectionEnd(len);
    }
  }

  /**
   * Closing the window has the same effect as cancelling the dialog.
   */
  protected void processWindowEvent(WindowEvent e)
  {
    // Closing the window discards edits, exactly like Cancel.
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
      cancelDialog();
    super.processWindowEvent(e);    
  }
  
  private void updateButtonStates()
  {
    // Add needs both names. The key listener calls this on every key event to keep the buttons
    // current while typing.
    addButton.setEnabled((firstDesignField.getText().length() > 0) 
                      && (secondDesignField.getText().length() > 0));
    deleteButton.setEnabled(mappingList.getSelectedIndex() >= 0);
    clearAllButton.setEnabled(firstNames.size() > 0);
  }
  
  //
  // Element mapping manipulation
  //   
  private class MappingKeyListener extends KeyAdapter
  {
    public void keyPressed(KeyEvent e)
    {
      updateButtonStates();
    }
    public void keyReleased(KeyEvent e)
    {
      updateButtonStates();
    }
    public void keyTyped(KeyEvent e)
    {
      updateButtonStates();
    }
  }
  
  /**
   * For example, "A::x" and "B::y" give "A::x <-> B::y".
   */
  private String formatMapping(String e1, String e2)
  {
    return e1 + " <-> " + e2;
  }

  /**
   * Add currently entered mapping to list.
   */
  void addMapping()
  {
    // The selection is cleared before the insert shifts rows, so no row stays selected and Delete
    // is disabled until the user picks one.
    mappingList.clearSelection();
    insertMapping(firstDesignField.getText(), secondDesignField.getText());
    firstDesignField.requestFocus();
    updateButtonStates();
  }
  
  /** 
   * Insert the given mapping into the list. The list is kept
   * ordered by the first name.
   */
  void insertMapping(String name1, String name2)
  {
    // The new entry goes after every entry whose first name is less than or equal to it, using
    // case-sensitive String.compareTo. For example, with ["a","c"], "b" goes in at index 1 and a
    // second "c" at index 2. Duplicates are kept in the order they were added.
    int atIndex = 0; 
    while ((atIndex < firstNames.size()) && (name1.compareTo((String)firstNames.get(atIndex)) >= 0))
    {
      atIndex++;
    }
    firstNames.add(atIndex, name1);
    secondNames.add(atIndex, name2);
    listModel.add(atIndex, formatMapping(name1, name2));
  }
  
  /**
   * Delete selected mapping in list.
   */
  void deleteMapping()
  {
    // Delete is enabled only with a selection, so rowIndex is at least 0 here.
    int rowIndex = mappingList.getSelectedIndex();
    listModel.remove(rowIndex);
    firstNames.remove(rowIndex);
    secondNames.remove(rowIndex);
    // The selection stays at the same row, or moves to the last row if the deleted row was last.
    // Selecting fires the listener, which fills the text fields.
    if (listModel.size() > 0)
    {
      if (rowIndex >= listModel.size()) 
        rowIndex = listModel.size()-1;
      mappingList.setSelectedIndex(rowIndex);
    }
    updateButtonStates();
  }

  /**
   * Commit modifications to the settings and close the dialog.
   */
  void commitMappings()
  {    
    // Passes the dialog's working lists. Nothing is written to the settings on Cancel.
    settings.setMappings(firstNames, secondNames);    
    this.setVisible(false);
  }
  
  /**
   * Cancel dialog and discard changes.
   */
  void cancelDialog()
  {
    this.setVisible(false);
  }

  /**
   * Remove all mappings from the list.
   */
  void clearAllMappings()
  {
    firstNames.clear();
    secondNames.clear();
    listModel.clear();
    // Emptying the fields also disables Add.
    firstDesignField.setText("");
    secondDesignField.setText("");
    updateButtonStates();
  }
  
  //
  // File Operations
  //
    
  /**
   * Show a "Select Mappings File" dialog and load
   * the selected mappings file.
   */
  void chooseAndLoadFile()
  {
    // The chooser is created once and reused, so it remembers the last directory between load and
    // save.
    if (fileChooser == null)
    {
      fileChooser = new JFileChooser();
    }
    if (settings.getMappingDialogPath() != null)
    {
      fileChooser.setSelectedFile(new File(settings.getMappingDialogPath()));
    }
    fileChooser.setDialogTitle("Load Element Mappings File");
    if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
    {
      String selectedFilePath = fileChooser.getSelectedFile().getAbsolutePath();
      try
      {
        // The path is remembered only after a successful load. Any exception, not only
        // IOException, produces the error box.
        loadFile(selectedFilePath);
        settings.setMappingDialogPath(selectedFilePath);
        statusBar.reportProgress("Loaded mappings: " + selectedFilePath, 0); 
      }
      catch (Exception ex)
      {
        JOptionPane.showMessageDialog(
          this, "Could not open file\n" + selectedFilePath + "\nFile not found or corrupt", 
          "Error", JOptionPane.ERROR_MESSAGE);
      }
    } 
  }
  
  /**
   * Read the mappings from the given file and replace the
   * current mappings with the mappings read.
   * If the dialog is not visible, the mappings read are
   * committed to the settings immediately.
   */
  public void loadFile(String fileNameOrUrl)
    throws IOException
  {
    // These locals shadow the fields. Reading into temporary lists means a failed read throws
    // before clearAllMappings, so the current mappings stay unchanged.
    ArrayList firstNames = new ArrayList();
    ArrayList secondNames = new ArrayList();
    MappingFileIO.readMappings(fileNameOrUrl, firstNames, secondNames);
    clearAllMappings();
    for (int j = 0; j < firstNames.size(); j++)
    {
      // insertMapping sorts the entries by first name regardless of the file order.
      insertMapping((String) firstNames.get(j), (String) secondNames.get(j));
    }
    // When no dialog is showing, the loaded mappings take effect at once. When it is showing, OK
    // or Cancel still decides.
    if (!this.isVisible())
      commitMappings();
  }

  /**
   * Show a save file dialog and write the mappings to
   * the selected file.
   */
  void chooseAndSaveFile()
  {
    if (fileChooser == null)
    {
      fileChooser = new JFileChooser();
    }
    if (settings.getMappingDialogPath() != null)
      fileChooser.setSelectedFile(new File(settings.getMappingDialogPath()));
    fileChooser.setDialogTitle("Save Element Mappings File");
    boolean isDone = false;
    // The chooser reopens after a declined overwrite or a failed write. Only a successful save or
    // cancelling the chooser ends the loop.
    while (!isDone)
    {
      if(fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
      {
        String selectedFilePath = fileChooser.getSelectedFile().getAbsolutePath();
        FileSaveChecker checker = new FileSaveChecker(this);
        if (checker.confirmSave(selectedFilePath, true))
        {
          try
          {
            // Writes the working lists, including edits not yet committed with OK.
            MappingFileIO.writeMappings(selectedFilePath, firstNames, secondNames);
            settings.setMappingDialogPath(selectedFilePath);
            statusBar.reportProgress("Saved mappings: " + selectedFilePath, 0); 
            isDone = true;
          }
          catch (Exception ex)
          {
            JOptionPane.showMessageDialog(this, "Could not save to file:\n" 
              + selectedFilePath + "\nCheck path.", "Error", 
              JOptionPane.ERROR_MESSAGE);
          }
        }
        // Go on with dialog if the file already exists and 
        // the user did not confirm overwriting.
      }
      else
      {
        isDone = true;
      }
    }  
  }  
  
  void showHelp()
  {
    HelpViewer helpViewer = new HelpViewer();
    helpViewer.showPage("CompMap.html",this);
  }
}
