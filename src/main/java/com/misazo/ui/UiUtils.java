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
import javax.swing.JSplitPane;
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
 * Reusable functionality for UI classes.
 */
public class UiUtils {

	/** The default font size for the currently running application. */
	static int fontScale;
	/** The frame that is the top-level window of the application. */
	static MainFrame mainWindow;

	/**
	 * Set the configured option as the application look and feel.
	 */
	public static void setLookAndFeel() {
		String appearance = AppSettings.getInstance().getAppearance();

		String plaf = UIManager.getSystemLookAndFeelClassName();
		// Any other appearance value, including unknown ones, falls back to the system look and
		// feel.
		if (appearance.equals("METAL")) {
			plaf = UIManager.getCrossPlatformLookAndFeelClassName();
		}
		else if (appearance.equals("CUSTOM")) {
			plaf = AppSettings.getInstance().getCustomPlaf();
		}
		try {
			UIManager.setLookAndFeel(plaf);
		}
		catch (Exception ex) {  // deal with UnsupportedLookAndFeelException and others
			System.err.println("Could not install look and feel: " + plaf);
		}
		catch (Error err) {  // deal with linkage errors and others
			System.err.println("Could not install look and feel: " + plaf);
			System.err.println(err.getMessage());
			System.exit(-1);  // no point continuing without LAF, exit
		}
	}

	/**
	 * Adjust the GUI parameters for the specified font size that is to be applied.
	 *
	 * @param fontSize the default font size
	 */
	public static void setFontSize(int fontSize) {
		// fontScale keeps the raw point size; applyRowHeight later uses it as pixels, for example
		// 16 gives row height 20.
		fontScale = fontSize;
		float scaled = fontSize;
		UIDefaults defaults = UIManager.getLookAndFeelDefaults();

		Enumeration keys = defaults.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = defaults.get(key);
			// FontUIResource is checked before Font because it is a subclass; rewrapping it keeps
			// the value marked as a UI resource so a later look and feel change can replace it.
			if (value instanceof FontUIResource) {
				FontUIResource resource = (FontUIResource) value;
				Font font = resource.deriveFont(scaled);
				defaults.put(key, (new FontUIResource(font)));
			}
			else if (value instanceof Font) {
				Font font = (Font) value;
				defaults.put(key, font.deriveFont(scaled));
			}
		}
	}

	static void applyRowHeight(JTable table) {
		table.setRowHeight(fontScale + 4);
	}

	static void applyRowHeight(JTree tree) {
		tree.setRowHeight(fontScale + 4);
	}

	/**
	 * Center a component on screen.
	 *
	 * If the component is larger than the screen, it is placed at the
	 * top left corner of the screen.
	 *
	 * @param c the component to center on the screen.
	 */
	public static void centerOnScreen(java.awt.Component c) {
		java.awt.Dimension screenSize = c.getToolkit().getScreenSize();
		java.awt.Dimension size = c.getSize();
		// The size is capped, so a component bigger than the screen gets location 0 rather than a
		// negative one.
		if (size.height > screenSize.height) {
			size.height = screenSize.height;
		}
		if (size.width > screenSize.width) {
			size.width = screenSize.width;
		}
		c.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
	}

	/**
	 * Center a component over another component.
	 *
	 * This method centers a popup window over a component, typically this
	 * would be a dialog over the main window. If the dialog would be off
	 * the screen, try to cap it within the screen. If the base component
	 * is not currently showing on screen, the component is centered on
	 * the screen.
	 *
	 * @param popup the popup window to position.
	 * @param base the base component to center the popup over.
	 */
	public static void centerOver(java.awt.Component popup, java.awt.Component base) {
		java.awt.Container baseWindow = null;
		// if base is a window use it itself
		if ((base instanceof java.awt.Window)) {
			baseWindow = (java.awt.Container) base;
		} // if the base is part of a window (maybe a sub-panel), take that window
		else {
			java.awt.Container p = base.getParent();
			while (p != null) {
				if (p instanceof java.awt.Window) {
					baseWindow = p;
					break;
				}
				p = p.getParent();
			}
		}
		if (base.isShowing() && baseWindow != null && baseWindow.isShowing()) {
			// offset of the base relative to its window
			java.awt.Dimension baseSize = base.getSize();
			java.awt.Point offset = new java.awt.Point(0, 0);
			java.awt.Component c = base;
			// Adds up the locations of base and each parent up to and including its window.
			// Because the window's own location is screen-relative, the sum gives base's screen
			// position.
			while (c != null) {
				java.awt.Point p = c.getLocation();
				offset.x += p.x;
				offset.y += p.y;
				if (c == baseWindow) {
					break;
				}
				c = c.getParent();
			}
			// compute the position to center the popup over the base
			java.awt.Rectangle bounds = popup.getBounds();
			// The popup's centre is set on the base's centre: base width 400 and popup width 200
			// give x = offset.x + 100.
			int x = offset.x + ((baseSize.width - bounds.width) >> 1);
			int y = offset.y + ((baseSize.height - bounds.height) >> 1);
			// make sure we are not off the screen
			java.awt.Dimension screen = popup.getToolkit().getScreenSize();
			// If the popup would go below the screen, it is lifted to the bottom edge and moved
			// beside the base instead, to the right when the base starts in the left half of the
			// screen.
			if (y + bounds.height > screen.height) {
				y = screen.height - bounds.height;
				if (offset.x < (screen.width >> 1)) {
					x = offset.x + baseSize.width;
				}
				else // more x space on the left
				{
					x = offset.x - bounds.width;
				}
			}
			// make sure we are not off the right edge
			if (x + bounds.width > screen.width) {
				x = screen.width - bounds.width;
			}
			// Checked last, so a popup wider or taller than the screen ends up at the top or left
			// edge.
			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}
			popup.setLocation(x, y);
		} // base is not showing, center on the screen
		else {
			java.awt.Dimension size = popup.getSize();
			java.awt.Dimension screen = popup.getToolkit().getScreenSize();
			popup.setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
		}
	}

	/**
	 * Execute a task on the Swing event dispatch thread.
	 */
	static void runOnEventThread(Runnable task) {
		// invokeAndWait must not be called on the event dispatch thread
		if (SwingUtilities.isEventDispatchThread()) task.run();
		else {
			try {
				SwingUtilities.invokeAndWait(task);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Set preferred UI width of a component.
	 */
	public static void setPreferredWidth(javax.swing.JComponent c, int preferredWidth) {
		c.setPreferredSize(new Dimension(preferredWidth, c.getPreferredSize().height));
	}

	public static void setScaledWidth(javax.swing.JComponent c, int preferredWidth) {
		setPreferredWidth(c, scale(c, preferredWidth));
	}

	public static Dimension scaledSize(javax.swing.JComponent c, int preferredWidth, int preferredHeight) {
		// The result never drops below the requested size, so fonts below 13 do not shrink it.
		int w = Math.max(preferredWidth, scale(c, preferredWidth));
		int h = Math.max(preferredHeight, scale(c, preferredHeight));
		return new Dimension(w, h);
	}

	/**
	 * Scale dimension based on the font size ratio between 13 and the font size used
	 * for the component.
	 */
	private static int scale(javax.swing.JComponent c, int w) {
		// Integer arithmetic, multiplying before dividing: width 220 with a 16 point font gives
		// 220*16/13 = 270.
		return w * c.getFont().getSize() / 13;
	}

	/**
	 * Return the Frame that contains a component, traverse the component tree upward.
	 * If the component is not in a Frame, null is returned.
	 */
	public static java.awt.Frame getParentFrame(javax.swing.JComponent c) {
		Component awtc = c;
		// A Frame passed in is returned as it is; a component with no Frame ancestor yields null.
		while (!(awtc instanceof Frame)) {
			awtc = awtc.getParent();
			if (awtc == null) return null;
		}
		return (Frame) awtc;
	}

	/**
	 * Spacer to stretch a button panel to the desired size.
	 */
	public static javax.swing.JComponent spacer() {
		javax.swing.JPanel spacer = new javax.swing.JPanel();
		spacer.setPreferredSize(new java.awt.Dimension(10, 1));
		return spacer;
	}

	/**
	 * Return the Dialog that contains a component, traverse the component tree upward.
	 * If the component is not in a Dialog, null is returned.
	 */
	public static Dialog getParentDialog(javax.swing.JComponent c) {
		Component awtc = c;
		while (!(awtc instanceof Dialog)) {
			awtc = awtc.getParent();
			if (awtc == null) return null;
		}
		return (Dialog) awtc;
	}

	/**
	 * Expand a tree recursively to a specified cutoff level.
	 * A negative value for maxLevel leads to the expansion of the whole tree.
	 */
	public static void expandTree(JTree tree, int maxLevel) {
		expandNode(tree, (DefaultMutableTreeNode) tree.getModel().getRoot(), maxLevel);
	}

	/**
	 * Open the URL or file path in the configured browser.
	 * @param locationStr a URL or file path
	 * @param parent a parent component for displaying an error dialog (or null)
	 */
	public static void openInBrowser(final String locationStr, final Component parent) {
		AppSettings o = AppSettings.getInstance();
		try {
			if (!o.isUseDefaultBrowser()) {
				// A custom browser is started as a separate process and not waited for; a failure
				// to start shows the error dialog below.
				Runtime.getRuntime().exec(new String[]{o.getCustomBrowser(), locationStr});
			}
			else {
				// open existing local files directly, otherwise browse the URI
				java.io.File f = new java.io.File(locationStr);
				// An existing local path is opened as a file; anything else must parse as a URI,
				// or a URISyntaxException leads to the error dialog.
				if (f.exists()) {
					Desktop.getDesktop().open(f);
				} else {
					Desktop.getDesktop().browse(new java.net.URI(locationStr));
				}
			}
		}
		catch (Throwable ex) {
			JOptionPane.showMessageDialog(parent, "Could not open the web browser for URL:\n"
					+ locationStr + "\n. Reason: " + ex.getLocalizedMessage(),
					"Error launching the web browser", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Recursively expand a tree, using the specified level cutoff.
	 */
	private static void expandNode(JTree tree, DefaultMutableTreeNode root, int maxLevel) {
		// Assumes every node is a DefaultMutableTreeNode. The root is at level 0, so maxLevel 1
		// expands the root and its children but not their children.
		tree.expandPath(new TreePath(root.getPath()));
		int curLevel = root.getLevel();
		if (maxLevel < 0 || curLevel < maxLevel) {
			for (Enumeration subNodes = root.children(); subNodes.hasMoreElements(); ) {
				DefaultMutableTreeNode subNode = (DefaultMutableTreeNode) subNodes.nextElement();
				expandNode(tree, subNode, maxLevel);
			}
		}
	}

	/**
	 * Dispose of the frame and let the main frame update its state.
	 */
	static void disposeFrame(final JFrame frame) {
		frame.dispose();
		MainFrame.start();
	}

	/**
	 * Compute the default font size.
	 * @return 24 for screens higher than 1200 pixels on JVMs with a class
	 * file version below 53, else 16
	 */
	static int defaultFontSize(Component component) {
		Dimension d = screenSize(component);
		boolean new_jvm;
		// check the class file version of the running JVM
		try {
			// Class file version 53 corresponds to Java 9. A missing or non-numeric property
			// counts as an older JVM.
			new_jvm = Float.parseFloat(System.getProperty("java.class.version")) >= 53;
		}
		catch (NullPointerException | NumberFormatException e) {
			new_jvm = false;
		}
		// 24 only for an older JVM on a screen taller than 1200 pixels.
		return (new_jvm || d.height <= 1200) ? 16 : 24;
	}

	/**
	 * Get screen size from a component's underlying toolkit.
	 * @param component the component to use for window and desktop defaults
	 */
	static Dimension screenSize(Component component)
	{
		return component.getToolkit().getScreenSize();
	}

	/**
	 * Read the saved font size, or return a default based on screen info.
	 * @return the saved font size
	 */
	static int savedIconSize() {
		int specSize = AppSettings.getInstance().getIconSize();
		// A non-positive stored size counts as unset. The computed default is saved back, so it is
		// only worked out once.
		if (specSize <= 0) {
			specSize = UiUtils.defaultFontSize(UiUtils.mainWindow);
			AppSettings.getInstance().setIconSize(specSize);
		}
		return specSize;
	}

	/** Set one of the splitter locations; a non-positive location uses a font-scaled default. */
	static void setDividerLocation(JSplitPane splitPane, int location, int defaultLocation) {
		int effectiveLocation = location;
		if(location <= 0) {
			// The default is scaled by the font of the main window's progress bar, so mainWindow
			// must be set before this is called.
			effectiveLocation = scale(mainWindow.progressBar, defaultLocation);
		}
		splitPane.setDividerLocation(effectiveLocation);
	}

  /**
   * Written only by setFontSize and read by the row height helpers. It is 0 until setFontSize
   * runs, which gives 4-pixel rows.
   */
  static int fontSize;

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
   * Disposes the given window, then calls the main frame launcher.
   */
  static void closeWindow(JFrame window)
  {
    // The window is disposed before MainFrame.start is called.
    window.dispose();
    MainFrame.start();
  }
}
