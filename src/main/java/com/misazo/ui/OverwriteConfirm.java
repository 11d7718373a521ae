package com.misazo.ui;

import java.awt.Component;
import java.io.File;

import javax.swing.JOptionPane;

import com.misazo.config.AppSettings;
import com.misazo.export.OverwritePolicy;

/**
 * A confirmation dialog for a potential file overwrite.
 */
class OverwriteConfirm extends OverwritePolicy {
	//true once the user chose "Yes to all"
	private boolean overwriteAll = false;
	//parent component for confirmation dialog
	private Component parent;
	
	//the constructor sets up the component parent for confirmation dialogs
	OverwriteConfirm(Component frame) {
		parent = frame;
	}
	
	@Override
	public boolean confirmOverwrite(String fileName, boolean single) {
		//confirmed before
		if (overwriteAll)
			return true;
		
		//don't warn
		if (!AppSettings.getInstance().isWarnOverwrite())
			return true;
		
		//if file exists, requires confirmation
		if (new File(fileName).exists()) {
			int res;
			String opts[] = 
				single ? new String[] { "Yes", "No" } : 
					new String[] {"Yes", "Yes to all", "No" };
			//create confirmation dialog
			res = JOptionPane.showOptionDialog(parent, 
					"File " + fileName + "\nalready exists. OK to overwrite it?", 
					"Confirm file overwrite", JOptionPane.DEFAULT_OPTION, 
					JOptionPane.QUESTION_MESSAGE, null, opts, "No");
			// Option index 0 is always Yes; index 1 is "Yes to all" only in the three-option form,
			// while in the single form it is No. Closing the dialog counts as No.
			if (res == JOptionPane.YES_OPTION)
				return true;
			//second option: yes to all
			if (!single && res == 1) {
				// This persists for the lifetime of this instance, so later files are overwritten
				// without asking.
				overwriteAll = true;
				return true;
			}
			//no answer or cancel
			return false;
		}
		
		return true;
	}
}
