package com.misazo;

import com.misazo.ui.MainFrame;
import com.misazo.cli.DesignAnalyzer;

/**
 * Main class of the application.
 */
public class MisaZo {

	/**
	 * Application entry point. Launches the GUI if no arguments
	 * were given from the command line -- otherwise runs the
	 * command line mode and exits with its status code.
     * @param args Array of command line arguments.
	 */
	public static void main(String[] args) {
		// An empty argument array selects the GUI; any argument at all, even an unknown one,
		// selects command line mode and ends the JVM with its status.
		if (args.length == 0)
			MainFrame.start();
		else 
			System.exit(new DesignAnalyzer().run(args));
	}

}
