package com.misazo.graphs;

/**
 * One error of a long operation: a message and, optionally, the exception
 * that caused it.
 */
public class ErrorEntry {

	private final String message;
	private final Throwable cause;

	/**
	 * Creates an error entry without a cause.
	 * @param message The error message.
	 */
	public ErrorEntry(String message) {
		this(message, null);
	}

	/**
	 * Creates an error entry.
	 * @param message The error message (may be null or empty).
	 * @param cause The exception that caused the error (may be null).
	 */
	public ErrorEntry(String message, Throwable cause) {
		// Both values are kept as given, null included. ConsoleErrorSink prints the cause's
		// message when the message is null or empty.
		this.message = message;
		this.cause = cause;
	}

	/**
	 * @return The error message; may be null or empty.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return The exception that caused the error, null if none.
	 */
	public Throwable getCause() {
		return cause;
	}
}
