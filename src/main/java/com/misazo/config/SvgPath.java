package com.misazo.config;

/**
 * Simple path builder (for SVG and other output formats).
 */
public class SvgPath {
	private StringBuilder path;
	
	
	/**
	 * Creates a new empty path object.
	 */
	public SvgPath() {
		path = new StringBuilder();
	}
	

	/**
	 * Moves the "pen" to a new position.
	 * @param x X position in pixels.
	 * @param y Y position in pixels.
	 */
	public void moveTo(int x, int y) {
		// Each command starts with a space, so the string always has a leading blank, e.g. " M 0,0
		// L 5,5 Z".
		path.append(" M ");
		appendPoint(x, y);
	}
	
	
   /**
    * Draws a line to a new position.
    * @param x Target X position in pixels.
    * @param y Target Y position in pixels.
    */
	public void lineTo(int x, int y) {
		path.append(" L ");
		appendPoint(x, y);
	}
	
	
   /**
	* Closes the path by connecting the current
	* point with the starting point.
	*/
	public void close() {
		path.append(" Z");
	}
	
	
	/**
	 * Gets the path in standard string format.
	 * @return Path definition string.
	 */
	@Override
	public String toString() {
		return path.toString();
	}
	

	/**
	 * Gets the path in string builder format.
	 * @return StringBuilder containing the path.
	 */
	public StringBuilder getPath() {
		// Returns the live builder, so changes made through it alter this path.
		return path;
	}

	
	// ----- Utility Methods ------------------------------------------------
	
	
	/**
	 * Appends an X/Y coordinate pair to the buffer.
	 * @param x X position.
	 * @param y Y position.
	 */
	private void appendPoint(int x, int y) {
		path.append(x);
		path.append(",");
		path.append(y);
	}

	
}
