package com.misazo.cli;

import com.misazo.graphs.ErrorSink;

/**
 * A command line argument list that can be searched for different arguments or
 * argument combinations. The validity of the arguments is checked.
 */
class ArgumentList {

    /**
     * Argument list.
     */
    private final String[] arguments;
    
    /**
     * Listener for error messages when validating the arguments.
     */
    private final ErrorSink reporter;
    
    /**
     * Create new argument list.
     * 
     * @param args the actual command line arguments
     * @param sink error message listener
     */
    public ArgumentList(String[] args, ErrorSink sink) {
        // The array is not copied, so consumed entries are nulled in the caller's array as well.
        arguments = args;
        reporter = sink;
    }

    /**
     * Checks if the given switch is contained in the argument list. If yes, the
     * switch is removed from the argument list (i.e. blanked out).
     * 
     * @param name 
     *            the name of the switch to look for, including the preceding
     *            '-'
     * @return true if the switch is present.
     */
    public boolean removeSwitch(String name) {
        int i = indexOfSwitch(name);
        if (i >= 0) {
            // Null marks an entry as consumed. checkNoUnknownArgs reports every entry that is
            // still non-null.
            arguments[i] = null;
        }

        return (i >= 0);
    }

    /**
     * Checks if the given switch is contained in the argument list and if yes,
     * retrieves and returns the argument to that switch. Both the switch and
     * the argument are removed from the argument list if found. Will report
     * malformed switches to the error listener.
     * 
     * @param name the name of the switch
     * @return the switch's argument value, <code>null</code> if not present.
     */
    public String getSwitchValue(String name) {
        int i = indexOfSwitch(name);
        if (i < 0) {
            return null;
        }

        // blank out the switch itself
        arguments[i] = null;

        // check if there is an argument & retrieve it
        if (i == arguments.length - 1) {
            // The switch stays consumed even when its value is missing, so it is not reported a
            // second time as unknown.
            reporter.error("Switch " + name
                    + " requires argument following the switch.");
            return null;
        }

        // A value starting with "-" counts as a switch, so "-gwidth -5" is rejected. Null means
        // the next entry was already consumed by an earlier call.
        if ((arguments[i + 1] == null) || arguments[i + 1].startsWith("-")) {
            reporter.error("Switch " + name
                    + " requires one argument and must not be"
                    + " followed by a switch.");
            return null;
        }

        String value = arguments[i + 1];
        arguments[i + 1] = null; // blank out the switch's argument
        return value;
    }

    /**
     * Extracts the option for the output file name. The output file name
     * argument is assumed to be a single non-switch argument. Removes the
     * argument from the list. Will report any malformed output file arguments
     * to the error listener.
     * 
     * @return the name of the output file, or <code>null</code> if none is
     *         specified.
     */
    public String getOutputFileName() {
        String name = null;

        for (int i = 0; i < arguments.length; i++) {
            // Takes every remaining entry that is not a switch. All switch values must be consumed
            // before this is called.
            if (arguments[i] != null && !arguments[i].startsWith("-")) {
                if (name != null) {
                    // A second candidate clears the name and stays in the list, where
                    // checkNoUnknownArgs reports it again.
                    name = null;
                    reporter.error("Too many output file names: " 
                            + arguments[i]);
                }
                else {
                    name = arguments[i];
                    arguments[i] = null;
                }
            }
        }

        return name;
    }

    /**
     * Checks the argument list for unknown switches or arguments. Reports 
     * unknown arguments to the error listener.
     * 
     * @return true if no unknown switches have been found
     */
    public boolean checkNoUnknownArgs() {
        boolean ok = true;

        for (String arg : arguments) {
            if (arg != null) {
                reporter.error("Ignored unknown or duplicate argument: " + arg);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Finds the first occurrence of the given switch.
     * 
     * @param name name of the switch to search for
     * @return index of the switch's occurrence, or -1 if not present.
     */
    private int indexOfSwitch(String name) {
        for (int i = 0; i < this.arguments.length; i++) {
            // The match ignores case, so "-gHisto" from the usage text matches "-ghisto". Only the
            // first occurrence is found, so a repeated switch needs repeated calls.
            if (this.arguments[i] != null && this.arguments[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
