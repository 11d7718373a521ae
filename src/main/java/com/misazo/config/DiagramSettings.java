package com.misazo.config;

/**
 * Settings for the export of diagrams (histograms, cumulative distributions, kiviat graphs).
 */
public class DiagramSettings {
	/**
	 * Chart kinds double as indexes into GRAPH_TYPES, so they must stay 0-based and in the same
	 * order as the titles.
	 */
	public static final int CHART_HISTOGRAM = 0;
	public static final int CHART_CUMULATIVE = 1;
	public static final int CHART_KIVIAT = 2;
	public static final String[] GRAPH_TYPES = {
		"Histograms for metrics",
		"Cumulative distribution for metrics",
		"Kiviat graphs for design elements"
	};

	
	/**
	 * Format and sort codes are plain ints; nothing here checks that a stored value is one of
	 * these constants.
	 */
	public static final int FORMAT_SVG = 0;
	public static final int FORMAT_PNG = 1;
	public static final int FORMAT_JPEG = 2;
	
	public static final int SORT_NONE = 0;
	public static final int SORT_ASCENDING = 1;
	public static final int SORT_DESCENDING = 2;

	
	// diagram options
	
	private int exportScope = 0;						// 0 current graph, 1 all graphs of the type, 2 all graphs
	/**
	 * Holds one of the CHART_* kinds; the default 0 selects CHART_HISTOGRAM and the first
	 * GRAPH_TYPES title.
	 */
	private int graphType = 0;
	/**
	 * The default 0 is FORMAT_SVG.
	 */
	private int imageFormat = 0;
	private boolean writeHtmlPage = false;				// one HTML page per graph
	private boolean writeGroupPage = false;				// one HTML page per element type
	private boolean writeIndexPage = false;				// one HTML page for all graphs
	private boolean useFrames = false;
	/**
	 * These three stay at Java's default of 0 until set.
	 */
	private int table;									// element type, element and metric of the current graph
	private int row;
	private int dimension;
	/**
	 * Only width and height start non-zero; barWidth, depth and scale default to 0 until set.
	 */
	private int width = 640;							// export image size
	private int height = 400;	
	private int barWidth;
	private int depth;
	private int scale;
	private String fileName = "";
	
	
	/**
	 * Creates a new options object.
	 */
	public DiagramSettings() {
		// do nothing
	}
	
	
	/**
	 * Creates a new options object by copying the given one.
	 * @param options Options object to copy.
	 */
	public DiagramSettings(DiagramSettings options) {
		// Copies every field one by one, so a new option field must be added here too or copies
		// will silently keep its default.
		exportScope = options.getExportScope();
		graphType = options.getGraphType();
		imageFormat = options.getImageFormat();
		writeHtmlPage = options.isWriteHtmlPage();
		writeGroupPage = options.isWriteGroupPage();
		writeIndexPage = options.isWriteIndexPage();
		useFrames = options.isUseFrames();
		width = options.getWidth();
		height = options.getHeight();
		// The file name string is shared with the source, which is harmless because String is
		// immutable.
		fileName = options.getFileName();
		// The graph position is copied too, so the copy refers to the same table, row and
		// dimension as the source.
		table = options.getTable();
		row = options.getRow();
		dimension = options.getDimension();
		// These three come through barWidth(), depth() and scale(), which lack the get prefix of
		// the other accessors.
		barWidth = options.barWidth();
		depth = options.depth();
		scale = options.scale();
	}
	
	
	// ------ getter/setter methods -------------------------------------
	
	
	public void setSize(int width, int height) {
		// Both values are stored as given, so zero or negative sizes pass through unchanged.
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}


	public int getHeight() {
		return height;
	}


	public void setImageFormat(int imageFormat) {
		this.imageFormat = imageFormat;
	}


	public int getImageFormat() {
		return imageFormat;
	}


	public void setExportScope(int exportScope) {
		this.exportScope = exportScope;
	}


	public int getExportScope() {
		return exportScope;
	}


	public void setGraphType(int graphType) {
		this.graphType = graphType;
	}


	public int getGraphType() {
		return graphType;
	}


	public void setFileName(String fileName) {
		this.fileName = fileName;
	}


	public String getFileName() {
		return fileName;
	}


	public void setWriteHtmlPage(boolean writeHtmlPage) {
		this.writeHtmlPage = writeHtmlPage;
	}


	public boolean isWriteHtmlPage() {
		return writeHtmlPage;
	}


	public void setWriteGroupPage(boolean writeGroupPage) {
		this.writeGroupPage = writeGroupPage;
	}


	public boolean isWriteGroupPage() {
		return writeGroupPage;
	}


	public void setWriteIndexPage(boolean writeIndexPage) {
		this.writeIndexPage = writeIndexPage;
	}


	public boolean isWriteIndexPage() {
		return writeIndexPage;
	}


	public void setUseFrames(boolean useFrames) {
		this.useFrames = useFrames;
	}


	public boolean isUseFrames() {
		return useFrames;
	}


	public void setTable(int table) {
		this.table = table;
	}


	public int getTable() {
		return table;
	}


	public void setRow(int row) {
		this.row = row;
	}


	public int getRow() {
		return row;
	}


	public void setDimension(int dimension) {
		this.dimension = dimension;
	}


	public int getDimension() {
		return dimension;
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
