package com.misazo.config;

import java.awt.Color;

/**
 * Helper class to create SVG output.
 */
public class SvgDocument {
	/**
	 * Values for the SVG text-anchor property; start is the SVG default.
	 */
	public static final String TEXT_ANCHOR_START = "start";
	public static final String TEXT_ANCHOR_MIDDLE = "middle";
	public static final String TEXT_ANCHOR_END = "end";
	
	/**
	 * Percent values for the baseline-shift property, passed as the baseline argument of drawText().
	 */
	public static final String OFFSET_NEG_100 = "-100%";
	public static final String OFFSET_NEG_33 = "-33%";
	public static final String OFFSET_ZERO = "0%";

	
	private StringBuilder buffer;
	/**
	 * Current stroke and text color; reset sets it to black.
	 */
	private Color color;
	
	
	/**
	 * Creates and initializes a new SVG writer.
	 */
	public SvgDocument() {
		// The constructor and reset share one setup: an empty buffer and black as the color.
		reset();
	}
	
	
	/**
	 * Gets the stored SVG output.
	 * @return The SVG output.
	 */
	public StringBuilder getMarkup() {
		// Returns the live buffer, not a copy, so later drawing calls keep changing what the
		// caller holds.
		return buffer;
	}
	

	/**
	 * Resets the SVG to intial state.
	 */
	public void reset() {
		// Replacing the buffer leaves any builder handed out earlier by getMarkup() untouched.
		buffer = new StringBuilder();
		setColor(Color.BLACK);
	}
	
	
	/**
	 * Adds text to the image.
	 * @param text Text message.
	 * @param x X position.
	 * @param y Y position.
	 * @param anchor Text anchor (should be one of <code>TEXT_ANCHOR_</code> constants or <code>null</code>).
	 * @param baseline Baseline shift offset (should be one of <code>OFFSET_</code> constants or <code>null</code>). 
	 * @param size Font size (or -1 for default).
	 */
	public void drawText(String text, int x, int y, String anchor, String baseline, int size) {
		// Characters special to XML in the text are written as entities.
		buffer.append("<text x=\"");
		buffer.append(x);
		buffer.append("\" y=\"");
		buffer.append(y);
		buffer.append("\" ");
		buffer.append("style=\"fill: ");
		// Text is filled with the current color, and the other style parts follow, separated by
		// semicolons.
		appendRgb(buffer, this.color);
		if (anchor != null) {
			buffer.append("; text-anchor: ");
			// Anchor and baseline are written into the style attribute exactly as given.
			buffer.append(anchor);
		}
		if (baseline != null) {
			buffer.append("; baseline-shift: ");
			buffer.append(baseline);
		}
		// Any size of 0 or below, not only -1, leaves the font size to the viewer.
		if (size > 0) {
			buffer.append("; font-size: ");
			buffer.append(size);

		}
		buffer.append("\" >");
		// Ampersands are replaced first; replacing them later would turn "&lt;" into "&amp;lt;".
		// For example "a<b" becomes "a&lt;b".
		buffer.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		buffer.append("</text>");
	}
	
	
	public void drawText(String text, int x, int y, String anchor, String baseline) {
		// A size of -1 keeps the viewer's default font size.
		drawText(text, x, y, anchor, baseline, -1);
	}
	
	
	public void drawText(String text, int x, int y, String anchor) {
		drawText(text, x, y, anchor, null, -1);
	}
	
	
	/**
	 * Adds a line to the image using the current color.
	 * @param x1 X position of first point.
	 * @param y1 Y position of first point.
	 * @param x2 X position of second point.
	 * @param y2 Y position of second point.
	 * @param width Line width (in pixels). Can be <code>0</code> to use default.
	 * @param dash Dash array (in pixels). Can be <code>0</code> to use solid line.
	 */
	public void drawLine(int x1, int y1, int x2, int y2, int width, int dash) {
		// Drawn as a path with a move and a line command rather than a line element, e.g. "M 0,0 L
		// 10,5".
		buffer.append("<path d=\"M ");
		buffer.append(x1);
		buffer.append(",");
		buffer.append(y1);
		buffer.append(" L ");
		buffer.append(x2);
		buffer.append(",");
		buffer.append(y2);
		buffer.append("\" style=\"stroke:");
		appendRgb(buffer, this.color);
		// Width and dash are only written when positive, so 0 or negative values keep the viewer
		// defaults.
		if (width > 0) {
			buffer.append("; stroke-width:");
			buffer.append(width);
		}
		if (dash > 0) {
			buffer.append("; stroke-dasharray:");
			// A single dash value gives equal dashes and gaps, e.g. 4 draws 4 pixels and then
			// leaves 4 blank.
			buffer.append(dash);
		}
		buffer.append("\" />");
	}
	
	
	public void drawLine(int x1, int y1, int x2, int y2) {
		// Width 0 and dash 0 give a solid line of default width.
		drawLine(x1, y1, x2, y2, 0, 0);
	}
	
	
	/**
	 * Adds a rectangle to the image using the current color and a	
	 * possibly different fill color.
	 * @param x The X position.
	 * @param y The Y position.
	 * @param width Rect width.
	 * @param height Rect height.
	 * @param fill Fill color for the rect, 
	 * 		or <code>null</code> for no fill.
	 */
	public void drawRect(int x, int y, int width, int height, Color fill) {
		buffer.append("<rect x=\"");
		buffer.append(x);
		buffer.append("\" y=\"");
		buffer.append(y);
		buffer.append("\" width=\"");
		// Width and height are written as given.
		buffer.append(width);
		buffer.append("\" height=\"");
		buffer.append(height);
		buffer.append("\" style=\"stroke:");
		appendRgb(buffer, this.color);
		// A null fill is written as none, since the SVG default fill is black.
		if (fill != null) {
			buffer.append("; fill:");
			appendRgb(buffer, fill);
		} else {
			buffer.append("; fill:none");
		}
		buffer.append("\" />");
	}
	
	
	/**
	 * Adds a path to the image using the current color.
	 * @param path Path whose data goes into the &lt;path&gt; SVG element.
	 * @param fill Fill color for the path, 
	 * 		or <code>null</code> for no fill.
	 */
	public void drawPath(SvgPath path, Color fill) {
		buffer.append("<path d=\"");
		// Appends the path's current content; later changes to the SvgPath do not affect text
		// already written.
		buffer.append(path.getPath());
		buffer.append("\" style=\"stroke:");
		// The outline uses the current color, and the fill follows the same rule as in drawRect.
		appendRgb(buffer, this.color);
		if (fill != null) {
			buffer.append("; fill:");
			appendRgb(buffer, fill);
		} else {
			buffer.append("; fill:none");
		}
		buffer.append("\" />");
	}
	
	
	/**
	 * Sets the current drawing color.
	 * @param color Color to use when drawing.
	 */
	public void setColor(Color color) {
		// Only affects elements drawn after this call; a null color makes the next drawing call
		// fail in appendRgb.
		this.color = color;
	}
	
	
	// ------- Utility Methods -------------------------------------------
	
	
	/**
	 * Writes a java.awt.Color as SVG color
	 * to the given string buffer.
	 * @param target Output buffer.
	 * @param rgb RGB color to write.
	 */
	private static void appendRgb(StringBuilder target, Color rgb) {
		// Writes e.g. rgb(255,0,0); the alpha component is dropped.
		target.append("rgb(");
		// The components range from 0 to 255, as java.awt.Color stores them.
		target.append(rgb.getRed());
		target.append(",");
		target.append(rgb.getGreen());
		target.append(",");
		target.append(rgb.getBlue());
		target.append(")");
	}

	
}
