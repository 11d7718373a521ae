package com.misazo.graphs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.UIManager;

/** Base class for the components that can create SVG.  */
abstract class SvgCanvas extends JPanel {
	
	private static final long serialVersionUID = 7632216976849441069L;
	
	/**
	 * The canvas is ready only when both loaded and valid are set.
	 */
	protected boolean loaded = false;
	protected boolean valid  = false;
	/**
	 * Rendering is true only while renderTo paints into a bitmap, so paint code can tell an image
	 * export from screen painting.
	 */
	protected boolean rendering = false;
	
	/** The standard foreground color for SVG drawings.   */
	protected Color  foreground;

	/** The selection background color for SVG drawings.   */
	protected Color selectionBackground;

	/** The standard font size of SVG drawings.   */
	protected static final int DEFAULT_SIZE = 12;
	
	/** Creates a new canvas with default colors from the UIManager.  */
	public SvgCanvas() {
		super();
		// Colors come from the current look and feel's text area, so drawings match the
		// surrounding text widgets.
		setBackground(UIManager.getColor("TextArea.background"));
		foreground =  UIManager.getColor("TextArea.foreground");
		selectionBackground = UIManager.getColor("TextArea.selectionBackground");
	}

	/** @return true if this canvas is valid and loaded.  */
	public boolean hasValues() {
		return loaded && valid;
	}
	
	/** Returns a string representing valid SVG markup for the
	 *  digram image painted on this canvas, with the given image size.
	 *  If the canvas is scaled to the image size, the result will look like
	 *  this component.  */
	public String svgMarkup(int imageWidth, int imageHeight) {
		StringBuffer result = new StringBuffer();
		// The width and height attributes take the requested image size, not the component size.
		result.append("<svg xmlns=\"http://www.w3.org/2000/svg\"\r\n" +
				"     xmlns:xlink=\"http://www.w3.org/1999/xlink\"\r\n" +
				"     version=\"1.1\"\r\n" +
				"     baseProfile=\"full\" width=\"" + imageWidth + "\" " +
				"height=\"" + imageHeight + "\">");
		result.append(contentMarkup(imageWidth, imageHeight));
		result.append("</svg>");
		return result.toString();
	}

	protected abstract StringBuffer contentMarkup(int imageWidth, int imageHeight);

	/** Renders the image of this panel into the given bitmap graphics.  */
	public void renderTo(BufferedImage image) {
		rendering = true;
		int width  = image.getWidth();
		int height = image.getHeight();
		// The component is resized to the bitmap first, so paintComponent lays out for the image
		// dimensions.
		setSize(width, height);
		Graphics2D g2D = image.createGraphics();
		paintComponent(g2D);
		// The graphics context from createGraphics is disposed here because this method created
		// it.
		g2D.dispose();
		rendering = false;
	}
}
