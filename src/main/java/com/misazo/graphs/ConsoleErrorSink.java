package com.misazo.graphs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/** Error sink that outputs results on the console. */
public class ConsoleErrorSink extends ErrorSink {

	protected PrintStream out;
	protected PrintStream err;
	protected boolean verbose = false;

	/** Creates a new error sink that writes to the standard
	 *  output and error streams  */
	public ConsoleErrorSink() {
		this(System.out, System.err);
	}

	public ConsoleErrorSink(PrintStream out) {
		this(out, out);
	}

	public ConsoleErrorSink(PrintStream out, PrintStream err) {
		this.out = out;
		this.err = err;
	}

	/** Sets the verbose flag.  */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	/** Writes the given text line to the output stream.
	 *  This method is invoked periodically to report progress to the user.  */
	@Override
	public void printMessage(String text, int percent) {
		if (isNotEmpty(text)) {
			out.println(text);
		}
	}

	/** Writes the list of errors to the error output stream.  */
	@Override
	public void printErrors(List<ErrorEntry> errors) {
		// Blank lines go only between entries, never before the first or after the last one.
		boolean first = true;
		for (ErrorEntry entry : errors) {
			if (!first) {
				err.println();
			}
			String desc = entry.getMessage();
			String causeMessage = null;
			Throwable cause = entry.getCause();
			if (cause != null) {
				causeMessage = cause.getMessage();
			}
			// An entry without its own message falls back to the cause's message, so the cause
			// text then counts as already shown.
			if (!isNotEmpty(desc)) {
				desc = causeMessage;
			}
			// With no cause message there is nothing extra to print; otherwise it is printed only
			// when the description does not already contain it.
			boolean descrContainsMsg = !isNotEmpty(causeMessage);
			if (desc != null && isNotEmpty(desc) && isNotEmpty(causeMessage)) {
				descrContainsMsg = desc.contains(causeMessage);
			}
			if (isNotEmpty(desc)) {
				err.println(desc);
			}
			// In verbose mode the stack trace follows, and it carries the cause message, so the
			// separate line is skipped.
			if (!verbose && !descrContainsMsg) {
				err.println(causeMessage);
			}
			if (verbose && cause != null) {
				cause.printStackTrace(err);
			}
			first = false;
		}
	}

	/** Returns the entire contents of the given list of error entries
	 *  as text.  */
	public static String formatErrors(List<ErrorEntry> errors, boolean verbose) {
	    String output = null;
		try {
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			// UTF-16 is used for both writing and decoding, so any character round-trips into the
			// returned string.
			PrintStream resultStream = new PrintStream(result, false, "UTF-16");
			ConsoleErrorSink sink = new ConsoleErrorSink(resultStream);
			sink.setVerbose(verbose);
			sink.printErrors(errors);
			// Closing flushes the stream; the buffer is read only after this.
			resultStream.close();
			output = result.toString("UTF-16");
		} catch (UnsupportedEncodingException e) {
			// can't do much here... just return 'null' and hope for the best
		}
		return output;
	}

	/**
	 * Null and "" both count as empty.
	 */
	private static boolean isNotEmpty(String str) {
		return str != null && str.length() != 0;
	}
	
}
