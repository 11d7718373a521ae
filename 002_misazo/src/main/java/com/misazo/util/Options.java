package com.misazo.util;

/**
 * Global options for result export and diagram creation.
 */
public class Options {
	/**
	 * Chart kinds double as indexes into CHART_TITLES, so they must stay 0-based and in the same
	 * order as the titles.
	 */
	public static final int CHART_HISTOGRAM = 0;
	public static final int CHART_CUMULATIVE = 1;
	public static final int CHART_KIVIAT = 2;
	public static final String[] CHART_TITLES = {
		"Histograms for metrics",
		"Cumulative distribution for metrics",
		"Kiviat graphs for design elements"
	};

	
	/**
	 * Format and sort codes are plain ints; nothing here checks that a stored value is one of
	 * these constants.
	 */
	public static final int FORMAT_TEXT = 0;
	public static final int FORMAT_SVG = 1;
	public static final int FORMAT_HTML = 2;
	
	public static final int SORT_NONE = 0;
	public static final int SORT_ASCENDING = 1;
	public static final int SORT_DESCENDING = 2;

	
	// diagram options
	
	private int margin = 0;
	private int offset = 0;
	private int spacing = 0;
	private boolean verbose = false;
	private boolean showLegend = false;
	private boolean sorted = false;
	private boolean overwrite = false;
	/**
	 * Only width and height start non-zero; barWidth, depth and scale default to 0 until set.
	 */
	private int width = 640;							// export image size
	private int height = 400;	
	private int barWidth;
	private int depth;
	private int scale;
	private String title = "";
	
	
	/**
	 * Creates a new options object.
	 */
	public Options() {
		// do nothing
	}
	
	
	/**
	 * Creates a new options object by copying the given one.
	 * @param options Options object to copy.
	 */
	public Options(Options options) {
		// Copies every field one by one, so a new option field must be added here too or copies
		// will silently keep its default.
		margin = options.margin();
		offset = options.offset();
		spacing = options.spacing();
		verbose = options.verbose();
		showLegend = options.showLegend();
		sorted = options.sorted();
		overwrite = options.overwrite();
		width = options.width();
		height = options.height();
		// The title string is shared with the source, which is harmless because String is
		// immutable.
		title = options.title();
		barWidth = options.barWidth();
		depth = options.depth();
		scale = options.scale();
	}
	
	
	// ------ getter/setter methods -------------------------------------
	
	
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int width() {
		return width;
	}


	public int height() {
		return height;
	}


	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}


	public int spacing() {
		return spacing;
	}


	public void setMargin(int margin) {
		this.margin = margin;
	}


	public int margin() {
		return margin;
	}


	public void setOffset(int offset) {
		this.offset = offset;
	}


	public int offset() {
		return offset;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	public String title() {
		return title;
	}


	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}


	public boolean verbose() {
		return verbose;
	}


	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}


	public boolean showLegend() {
		return showLegend;
	}


	public void setSorted(boolean sorted) {
		this.sorted = sorted;
	}


	public boolean sorted() {
		return sorted;
	}


	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}


	public boolean overwrite() {
		return overwrite;
	}


	public void setBarWidth(int barWidth) {
		this.barWidth = barWidth;
	}


	public int barWidth() {
		return barWidth;
	}


	public void setDepth(int depth) {
		this.depth = depth;
	}


	public int depth() {
		return depth;
	}


	public void setScale(int scale) {
		this.scale = scale;
	}


	public int scale() {
		return scale;
	}

	
}
