package com.misazo.ui;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.net.URI;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import com.misazo.config.AppSettings;

/**
 * This class provides some static utility functions used to 
 * work with Swing components. 
 */
public class SwingHelper
{
  /**
   * Written only by setFontSize and read by the row height helpers. It is 0 until setFontSize
   * runs, which gives 4-pixel rows.
   */
  static int fontSize;

  /**
   * Updates the L&F of the application based on the settings.
   */
  public static void setLookAndFeel()
  {    
    // "METAL" selects the cross-platform look and feel, "CUSTOM" uses the configured class name,
    // and any other value uses the system one. appearance must not be null.
    String appearance = AppSettings.getInstance().getAppearance();
    String lafName = UIManager.getSystemLookAndFeelClassName();
    if (appearance.equals("METAL"))
    {
      lafName = UIManager.getCrossPlatformLookAndFeelClassName();
    }
    else if (appearance.equals("CUSTOM"))
    {
      lafName = AppSettings.getInstance().getCustomPlaf();
    }
    try
    {
      UIManager.setLookAndFeel(lafName);
    }
    catch (Exception ex)
    {
      // Just use the default L&F used by UIManager.
      System.err.println("Could not install look and feel: " + lafName);
    }
    catch (java.lang.Error ex)
    {
      // An Exception keeps the current look and feel, but an Error ends the process with status
      // -1.
      System.err.println("Could not install look and feel: " + lafName);
      System.err.println(ex.getMessage());
      System.exit(-1);        
    }
  }

  /**
   * Updates the font size for the UI.
   */
  public static void setFontSize(int size)
  {
    fontSize = size;
    float fSize = size;
	    
    // Rewrites every font in the current look and feel's defaults, so call this after
    // setLookAndFeel.
    UIDefaults defaults = UIManager.getLookAndFeelDefaults();

    Enumeration enumeration = defaults.keys();
    while (enumeration.hasMoreElements())
    {
      Object key = enumeration.nextElement();
      Object value = defaults.get(key);
      // FontUIResource is tested first because it is a Font subclass. Re-wrapping the result keeps
      // it marked as a look-and-feel resource.
      if (value instanceof FontUIResource)
      {
        Font f = ((FontUIResource) value).deriveFont(fSize);
        defaults.put(key, new FontUIResource(f));
      }
      else if (value instanceof java.awt.Font)
      {
        Font f = ((Font) value).deriveFont(fSize);
        defaults.put(key, f);
      }
    }
  }

  /**
   * Sets the height which is optimal to render text in a table 
   * row. This depends on the font size.
   */
  static void applyTableRowHeight(JTable table)
  {
    // Four pixels of padding, so a font size of 12 gives 16-pixel rows.
    table.setRowHeight(fontSize+4);
  }

  /**
   * Sets the height which is optimal to render text in a tree node
   * row. This depends on the font size.
   */
  static void applyTreeRowHeight(JTree tree)
  {
    tree.setRowHeight(fontSize+4);
  }
  
  /**
   * Positions the component such that it is placed at the center of
   * the screen  
   * @param component the component to position.
   */
  public static void centerOnScreen(Component component)
  {
  	 
    Dimension screenSize = component.getToolkit().getScreenSize();
    Dimension dialogSize = component.getSize();
    // Clamping keeps the computed position from going negative for a component larger than the
    // screen. It then lands at 0.
    if (dialogSize.height > screenSize.height)
      dialogSize.height = screenSize.height;
    if (dialogSize.width > screenSize.width)
      dialogSize.width = screenSize.width;
    component.setLocation((screenSize.width - dialogSize.width) / 2,
      (screenSize.height - dialogSize.height) / 2);
  }
  
  /**
   * Positions a dialog so it is centered over the given control, given that
   * the dialog is small enough to fit on the screen.
   * @param dialog the dialog to be positioned
   * @param relativeTo the control to position the dialog relative to. This 
   * component can either be an Window or Applet instance or it can have
   * a parent which is a window or applet instance.
   */
  public static void positionRelativeTo(
    Component dialog, Component relativeTo)
  {
    Container relativeToWindow = null;
  
    // Finds the nearest Window or Applet, either relativeTo itself or one of its ancestors.
    if ((relativeTo instanceof Window) || (relativeTo instanceof Applet))
    {
      relativeToWindow = (Container) relativeTo;
    }
    else
    {
      Container c = relativeTo.getParent();
      while (c != null)
      {
        if ((c instanceof Window) || (c instanceof Applet))
        {
          relativeToWindow = c;
          break;
        }
        c = c.getParent();
      }
    }
    // With no showing window to center on, the dialog is centered on the screen. A dialog larger
    // than the screen then gets negative coordinates.
    if (!relativeTo.isShowing() || (relativeToWindow == null) ||
        !relativeToWindow.isShowing())
    {
      // Center on the screen without limiting the dialog size.
      Dimension dialogSize = dialog.getSize();
      Dimension screenSize = dialog.getToolkit().getScreenSize();
      dialog.setLocation((screenSize.width - dialogSize.width) / 2,
        (screenSize.height - dialogSize.height) / 2);
    }
    else
    {
      Dimension size = relativeTo.getSize();
      Point dialogLocation = new Point(0, 0);
      // Adds up the locations up to and including the window, giving relativeTo's position on
      // screen.
      Component c = relativeTo;
      while (c != null)
      {
        Point p = c.getLocation();
        dialogLocation.x += p.x;
        dialogLocation.y += p.y;
        if (c == relativeToWindow)
          break;
        c = c.getParent();
      }
      Rectangle rectangle = dialog.getBounds();
      // Place dialog such that it
      //    - shares the center point with the window part of 
      //      the given relativeTo component, unless ...
      //    - is positioned on the edge of the visible screen, if the 
      //      first step would leave the dialog partly off screen. 
      int x = dialogLocation.x + ((size.width - rectangle.width) >> 1);
      int y = dialogLocation.y + ((size.height - rectangle.height) >> 1);
      Dimension screenSize = dialog.getToolkit().getScreenSize();
      // If the dialog would overflow the bottom, it is pinned to the bottom edge and moved beside
      // relativeTo. It goes to the right when relativeTo starts in the left half of the screen,
      // otherwise to the left.
      if ((y + rectangle.height) > screenSize.height)
      {
        y = screenSize.height - rectangle.height;
        if (dialogLocation.x < screenSize.width >> 1)
        {
          x = dialogLocation.x + size.width;
        }
        else
        {
          x = dialogLocation.x - rectangle.width;
        }
      }
      if ((x + rectangle.width) > screenSize.width)
      {
        x = screenSize.width - rectangle.width;
      }
      // These clamps come last, so for a dialog larger than the screen the top-left corner stays
      // visible.
      if (x < 0)
        x = 0;
      if (y < 0)
        y = 0;
      dialog.setLocation(x, y);
    }
  }

  /**
   * Execute the given Runnable in the Swing event handling thread
   * of the application. If the caller is already on the event thread,
   * the Runnable is executed directly.
   * Otherwise a invokeAndWait is performed.
   */
  static void runOnEventThread(Runnable runnable)
  {
    // Runs directly on the event thread because invokeAndWait throws an Error when called from
    // that thread. Exceptions from the runnable are only printed.
    if (SwingUtilities.isEventDispatchThread())
      runnable.run();
    else
      try
      {
        SwingUtilities.invokeAndWait(runnable);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
  }
  
  /**
   * Set the preferred width of the given component.
   * This method does not change the preferred height.
   */
  public static void setPreferredWidth(JComponent c, int w)
  {
    c.setPreferredSize(new Dimension(w, c.getPreferredSize().height));
  }

  /**
   * Return the frame that contains the given component, or
   * null.
   */
  public static Frame getParentFrame(JComponent component)
  {
    // The component itself counts if it is a Frame.
    Component c = component;
    while (!(c instanceof Frame))
    {
      c = c.getParent();
      if (c == null)
        return null;
    }
    return (Frame) c;
  }

  /**
   * Return a component with a fixed small width that can be
   * used as a spacer in Swing layouts.
   */
  public static JComponent createSpacer()
  {
    JPanel jPanel = new JPanel();
    jPanel.setPreferredSize(new Dimension(10, 1));
    return jPanel;
  }

  /**
   * Return the dialog that contains the given component, or null.
   */
  public static Dialog getParentDialog(JComponent component)
  {
    Component c = component;
    while (!(c instanceof Dialog))
    {
      c = c.getParent();
      if (c == null)
        return null;
    }
    return (Dialog) c;
  }

  /**
   * Expands the tree to the given level. Level 0 is just the root
   * node, level one is all direct children of the root node.
   * A negative level expands the whole tree.
   */
  public static void expandTreeToLevel(JTree tree, int levelLimit)
  {
    // The tree model's root must be a DefaultMutableTreeNode, or the cast fails.
    DefaultMutableTreeNode root =
        (DefaultMutableTreeNode) tree.getModel().getRoot();
    expandNode(tree, root, levelLimit);    
  }

  /**
   * Starts the web browser to open the given URL.
   * @param url the URL to open
   */
  public static void openUrl(String url, Component popupParent)
  {
    AppSettings settings = AppSettings.getInstance();
    try
    {
      if (!settings.isUseDefaultBrowser())
      {
        // Passing an array makes the URL a single argument to the custom browser, with no
        // splitting on spaces.
        String[] args = new String[2];
        args[0] = settings.getCustomBrowser();
        args[1] = url;
        Runtime.getRuntime().exec(args);
      }
      else
      {
        File f = new File(url);
        // An existing local file opens in its associated application. Any other string must parse
        // as a URI.
        if (f.exists())
        {
          Desktop.getDesktop().open(f);
        }
        else
        {
          Desktop.getDesktop().browse(new URI(url));
        }
      }
    }
    catch (Throwable t)
    {
      JOptionPane.showMessageDialog(popupParent,
        "Could not open the web browser for URL:\n" + url + "\n. " +
        "Reason: " + t.getLocalizedMessage(),
        "Error launching the web browser",
        JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Helper for expanding default mutable tree nodes recursively.
   */
  private static void expandNode(
    JTree tree, DefaultMutableTreeNode node, int levelLimit)
  {
    tree.expandPath(new TreePath(node.getPath()));  
    int nodeLevel = node.getLevel();
    // Nodes at levels 0 through levelLimit are expanded. For example, a limit of 1 expands the
    // root and its direct children, and a negative limit recurses to every node.
    if ((levelLimit < 0) || (nodeLevel < levelLimit))
    {
      Enumeration e = node.children();
      while (e.hasMoreElements())
        expandNode(tree, (DefaultMutableTreeNode) e.nextElement(), levelLimit);
    }
  }

  /**
   * Disposes the given window, then calls the main frame launcher.
   */
  static void closeWindow(JFrame window)
  {
    // The window is disposed before MainFrame.launch is called.
    window.dispose();
    MainFrame.launch();
  }

}
