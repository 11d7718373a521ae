package com.misazo.graphs;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the progress messages, the errors and the successful end of a long
 * operation (calculation run, export, ...).
 * <p>
 * Subclasses override the three hooks {@link #printMessage(String, int)},
 * {@link #printErrors(List)} and {@link #finish()}. All other methods are
 * fixed forms of these hooks under the names their callers use; a single
 * error is passed on as a list of one entry, so that it always reaches
 * {@link #printErrors(List)}.
 */
public abstract class ErrorSink {

	/**
	 * Reports progress. Does nothing by default.
	 * @param message The progress message; null for none.
	 * @param percent The progress in percent; negative if unspecified.
	 */
	public void printMessage(String message, int percent) {
	}

	/**
	 * Reports that the operation failed. Does nothing by default.
	 * @param errors The errors that occurred.
	 */
	public void printErrors(List<ErrorEntry> errors) {
	}

	/**
	 * Reports that the operation ended successfully. Does nothing by default.
	 */
	public void finish() {
	}

	/** Reports progress, see {@link #printMessage(String, int)}. */
	public final void report(String message, int percent) {
		// The aliases are final, so a subclass cannot make one of them behave differently from its
		// hook.
		printMessage(message, percent);
	}

	/** Reports progress, see {@link #printMessage(String, int)}. */
	public final void reportProgress(String message, int percent) {
		printMessage(message, percent);
	}

	/** Reports progress, see {@link #printMessage(String, int)}. */
	public final void updateProgress(String message, int percent) {
		printMessage(message, percent);
	}

	/** Reports progress, see {@link #printMessage(String, int)}. */
	public final void showStatus(String message, int percent) {
		printMessage(message, percent);
	}

	/** Reports progress, see {@link #printMessage(String, int)}. */
	public final void reportStatus(String message, int percent) {
		printMessage(message, percent);
	}

	/** Reports a message without a progress value. */
	public final void reportMessage(String message) {
		// -1 follows the rule that a negative percent means unspecified.
		printMessage(message, -1);
	}

	/** Reports that the operation failed, see {@link #printErrors(List)}. */
	public final void reportErrors(List<ErrorEntry> errors) {
		printErrors(errors);
	}

	/** Reports a single error. */
	public final void error(String message) {
		error(message, null);
	}

	/** Reports a single error and its cause. */
	public final void error(String message, Throwable cause) {
		// Each call builds a new list, so a hook may keep or change it without affecting later
		// calls.
		List<ErrorEntry> errors = new ArrayList<ErrorEntry>();
		errors.add(new ErrorEntry(message, cause));
		printErrors(errors);
	}

	/** Reports a single error. */
	public final void report(String message) {
		// With one String argument, or a String and a Throwable, report passes an error. Only
		// report(String, int) reports progress.
		error(message, null);
	}

	/** Reports a single error and its cause. */
	public final void report(String message, Throwable cause) {
		error(message, cause);
	}

	/** Reports a single error and its cause. */
	public final void reportError(String message, Throwable cause) {
		error(message, cause);
	}

	/** Reports the successful end, see {@link #finish()}. */
	public final void finished() {
		finish();
	}

	/** Reports the successful end, see {@link #finish()}. */
	public final void reportSuccess() {
		finish();
	}
}
