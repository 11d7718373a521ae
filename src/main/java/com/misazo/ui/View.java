package com.misazo.ui;

import java.io.File;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import com.misazo.config.AppSettings;
import com.misazo.export.DataExporter;
import com.misazo.export.ExportOptions;
import com.misazo.graphs.ErrorSink;
import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ReportModel;
import com.misazo.graphs.ResultSet;

/**
 * An abstract superclass for views.
 * 
 * <p>Generic logic for a view is part of this class (e.g. file dropping).
 */
public abstract class View implements FileDropTarget.FileDropListener
{
	/** Our controller. */
	protected ViewHost controller;
	
	/** Our progress indicator. */
	protected ErrorSink errorSink;

	/**
	 * Reference to this view for use where this would mean an inner object.
	 */
	protected View selfRef = this;

	/** The export dialog, created on first use. */
	private ExportOptionsPanel exportDialog;
	
	/** Constructor. */
	View ()
	{
		// Each view moves the splash screen on by one step as it is constructed.
		SplashScreen.getInstance().advanceProgress (getName ());
	}
	
	/**
	 * Returns the name of the view.
	 * The name is also used as the key for the view's settings.
	 */
	abstract String getName();

	/** Returns a description of the functionality of the view. */
	String getTooltip()
	{
		return "Open the view '" + getName() + "'";
	}

	/** Returns the file name of the view's page in the user manual. */
	abstract String getManualPage();

	/** Returns an icon for the view. */
	ImageIcon getIcon()
	{
		return null;
	}
	
	/** Creates the main panel, the content area. */
	abstract JPanel createMainPanel();

	/** Creates the side panel. */
	abstract JPanel createSidePanel();

	/**
	 * Requests in the settings of a calculation run the results the view shows.
	 * @param settings the settings of the run.
	 */
	abstract void prepareSettings (ResultSet settings);

	/**
	 * Updates the view with the results of the given calculation run.
	 * @param model the calculation run whose results to show.
	 */
	abstract void refreshWithResults (CalculationRunner model);

	/** Did the user ask for the view to be shown? */
	boolean isShown()
	{
		// Only a stored 1 counts as shown; a missing entry defaults to 0, hidden.
		return AppSettings.getInstance ().getViewStateInt (getName(), 0) == 1;
	}

	/** Specify whether the user wants the view to be shown. */
	void setShown(boolean shown)
	{
		AppSettings.getInstance ().setViewState (getName (), shown ? 1 : 0);
	}

	/** Returns the action available for the view. Overwrite if needed. */
	ElementSearchOption[] getActions()
	{
		return new ElementSearchOption[0];
	}

	/** Set the controller. */
	void setController(ViewHost controller)
	{
		this.controller = controller;
	}

	void setProgress(ErrorSink prog)
	{
		this.errorSink = prog;
	}

	public void setEnabled(boolean flag)
	{
	}

	public String toString()
	{
		return "View " + getName();
	}

	/** Forwards dropped files to the controller. */
	@Override
	public void openFiles(File[] files)
	{
		controller.openFiles (files);
	}

	/**
	 * Add menu items to the popup menu for the given target element. Called
	 * before the popup menu is shown. Only the actions that the controller
	 * accepts for the target are added.
	 * @param menu
	 *            the popup menu to add the items to.
	 * @param context
	 *            defines the context in which the actions are evaluated.
	 * @param type
	 *            the model element for which the menu is invoked.
	 * @param name
	 *            the label of the tree.
	 */
	protected void addMenuItems(JPopupMenu menu, int context, String type,
			String name)
	{
		// The controller gives the actions for this view and context, then filters each by type
		// and name.
		List<ElementSearchOption> acts = controller.findActions (context, this);
		for (int i = 0; i < acts.size(); i++)
		{
			ElementSearchOption act = acts.get(i);
			if (controller.canRunAction (act.getName(), type, name))
			{
				JMenuItem mnuItem = new JMenuItem ();
				mnuItem.setText (act.getDescription (name));
				mnuItem.addActionListener (new ExportActionListener (act, controller,
						type, name));
				menu.add (mnuItem);
			}
		}
	}

	/**
	 * Export the view.
	 * @param title used in the title of the export dialog.
	 * @param model the model containing the metrics. Metrics will be exported
	 * for the elements that are actually in the view.
	 * @param sanitizeAllowed whether the output may be sanitized (element names left out)
	 */
	protected void exportView (String title, ReportModel model, boolean sanitizeAllowed)
	{
		errorSink.reportStatus ("", 0);
		if (exportDialog == null)
			exportDialog = new ExportOptionsPanel (UiUtils.getParentFrame (createMainPanel ()));
		boolean cont = false;
		// Loops while the exporter returns false, reopening the dialog so the user can choose
		// again; cancelling the dialog ends the loop.
		while (!cont)
		{
			cont = true;
			if (exportDialog.confirmSave ("Export " + title, sanitizeAllowed))
			{
				ExportOptions wo = new ExportOptions ();
				wo.setEncoding (AppSettings.getInstance ().getFileEncoding ());
				wo.setSeparator (AppSettings.getInstance ().getCsvColumnSeparator ());
				ExportOptions.QuoteMode qm = ExportOptions.QuoteMode.AS_NEEDED;
				try
				{
					// The stored setting must match a QuoteMode constant name exactly; otherwise
					// AS_NEEDED stays.
					qm = ExportOptions.QuoteMode.valueOf (AppSettings.getInstance ()
							.getQuoteOutput ());
				} catch (Exception e)
				{
					// Illegal value -- use quote as needed as default.
				}
				wo.setQuoteMode (qm);
				wo.setSingleFile (exportDialog.isOneFile());
				// Names can be hidden only where the view allows sanitized output.
				wo.setNamesHidden (sanitizeAllowed ? exportDialog.isSanitized() : false);
				// Asks before a file is overwritten, with the view's panel as the dialog parent.
				wo.setOverwritePolicy (new OverwriteConfirm (createMainPanel ()));
				cont = new DataExporter (errorSink, wo).export (model, exportDialog.getSelectedPath(),
						exportDialog.getSelectedFormat());
			}
		}
	}
}
