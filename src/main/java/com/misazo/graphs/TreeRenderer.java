package com.misazo.graphs;

import com.misazo.config.DecimalFormatter;
import com.misazo.config.SvgDocument;
import com.misazo.config.SvgPath;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Arrays;

/**
The class TreeRenderer displays the distribution of the values of a metric,
either as histogram or as cumulative distribution graph.
*/

public class TreeRenderer extends SvgCanvas {
	
	private static final long serialVersionUID = -3790444220464480648L;

	private static final int LEFT_MARGIN = 25;  //pixels
	private static final int BOTTOM_MARGIN = 30;
	private static final int RIGHT_MARGIN = 20;
	private static final int LABEL_SPACING = 20;
	private static final int LABEL_OFFSET = 3;
	private static final int TICK_HALF_LENGTH = 2;

	private DecimalFormatter formatter;
	
    /** Whether the data should be rendered in cumulative form. */
	private boolean cumulative;
	
	/** The underlying dataset. */
	private float[] values;
	/** The minimum value in the underlying dataset. */
	private float minValue;
	/** The maximum value in the underlying dataset. */
	private float maxValue;
	/** The number of valid values in the underlying dataset. */
	private int valueCount;

	/** The name of the metric shown. */
	private String metricName;
	
	/** The maximum number of bins in the histogram. */
	private static final int MAX_BINS = 15;
	/** The bin sizes. */
	private int[] binCounts;
	/** The number of bins in the histogram. */
	private int binCount;
	/** The size of the highest bin. */
	private int maxBinCount;
	
	/** 
	 * The width of the histogram bins (in elements metric values).
	 * A width of zero indicates no histogram.
	 */
	private float binWidth;
	
	/** Array of meaningful step values. */
	private static final float[] NICE_STEPS = new float[] {
		  0.000001f,
		  0.00001f,
		  0.0001f,
		  0.001f,
		  0.01f,
		  0.1f,
		  0.25f,
		  0.5f,
		  1,
		  2,
		  5,
		  10, 
		  15,
		  20,
		  25,
		  50,
		  75,
		  100,
		  200, 
		  250, 
		  500,
		  750,
		  1000,
		  2500,
		  5000,
		  10000,
		  25000,
		  50000,
		  100000,
		  1000000,
		  10000000,
		  100000000
	};

	/** Labels for the y axis of the cumulative graph. */
	private final static String[] Y_LABELS = new String[] {
		"0","10","20","30","40","50","60","70","80","90","100"
	};
	
	public TreeRenderer()
	{
		// Create the number formatter.
		formatter = new DecimalFormatter("###.#####");
		// Init the cumulative view option.
		cumulative = false;
		// Create the histogram bins.
		binCounts = new int[MAX_BINS];
	}

    /**
     * Render histogram to the Swing GUI.
     */
    @Override
    protected void paintComponent(Graphics g) {
    	super.paintComponent(g);
        if (!loaded) return;
        
        int width = getWidth();
        int height = getHeight();

		int left, right, top, bottom;

        // Select font color.
        g.setColor(foreground);
        FontMetrics fm = g.getFontMetrics();

        if (!valid) {
        	// Handle the case where no valid plot can be produced.
        	String msg = "Diagram not available";
        	int mx = (width - fm.stringWidth(msg)) / 2;
			g.drawString(msg,mx, height/2);
			return;
        }

		left = LEFT_MARGIN;
		right = width - RIGHT_MARGIN;
		// The strip above top holds the bin count labels. The strip below bottom holds the value
		// labels plus 5 pixels of spacing.
		bottom = height - fm.getHeight() - 5;
		top = fm.getHeight();
		
		// Plot metric name.
		if (rendering) {
		    g.drawString(metricName,right - fm.stringWidth(metricName),bottom+fm.getAscent()+LABEL_OFFSET);
            // The metric name takes one text line below the value labels, so the plot area shrinks
            // by that line.
            bottom -= fm.getHeight()+LABEL_OFFSET;
		}


		// Render the histogram or the cumuative view.
		if (cumulative) {
			drawCumulative(g,left,bottom,right,top);
		}
		else {
			drawHistogram(g,left,bottom,right,top);
		}
    }

    /**
     * Draw the histogram.  The upper and lower bounds should have been computed.
     * 
     * @param g  the graphics context used for drawing
     * @param left  the left bound of the graph to be drawn
     * @param bottom  the bottom bound of the graph to be drawn
     * @param right  the right bound of the graph to be drawn
     * @param top  the top bound of the graph to be drawn
     */
    private void drawHistogram(Graphics g, int left, int bottom, int right, int top) {
		FontMetrics fm = g.getFontMetrics();

		// Draw x axis.
		g.drawLine(left,bottom,right,bottom);

		int x,y,w;
		for (int i=0;i<binCount;i++) {
			// Multiplying before dividing keeps integer rounding from piling up. Taking the width
			// as the distance to the next bin's start makes the bars tile exactly. Example: 100
			// pixels and 3 bins give starts 0, 33, 66 and widths 33, 33, 34.
			x = left + i*(right - left)/binCount;
			w = left + (i+1)*(right - left)/binCount - x;
			// maxBinCount is at least 1 here. setData marks the graph valid only when it holds
			// values, and every value falls into one of the first binCount bins.
			y = bottom - binCounts[i]*(bottom-top)/maxBinCount;
			g.setColor(foreground);
			if (binCounts[i] > 0) {
				g.drawRect(x,y,w,bottom-y);
				
				String s = Integer.toString(binCounts[i]);
				g.drawString(s,x+(w-g.getFontMetrics().stringWidth(s))/2,y-3); 
			}
			// Each value label marks the lower bound of its bin and is centred on the bin's left
			// edge.
			String s = formatter.format(minValue+i*binWidth);
			g.drawString(s,x-g.getFontMetrics().stringWidth(s)/2,bottom+fm.getAscent()+LABEL_OFFSET); 
			// Draw x tick.
			g.drawLine(x,bottom-TICK_HALF_LENGTH,
              		x,bottom+TICK_HALF_LENGTH);
			// Fill histogram bin.
			g.setColor(selectionBackground);
			// The fill is inset by one pixel so the outline drawn above stays visible around it.
			g.fillRect(x+1,y+1,w-1,bottom-y-1);
		}
    }

    /**
     * Draw the cumulative view graph.
     * 
     * @param g  the graphics context used for drawing
     * @param left  the left bound of the graph to be drawn
     * @param bottom  the bottom bound of the graph to be drawn
     * @param right  the right bound of the graph to be drawn
     * @param top  the top bound of the graph to be drawn
     */
    private void drawCumulative(Graphics g, int left, int bottom, int right, int top) {
		FontMetrics fm = g.getFontMetrics();

		// Leave room for the y axis labels.
		int labelWidth = fm.stringWidth("100");
		int cumLeft = left + labelWidth;
		
		// Draw the cumulative percentile bars.
		g.setColor(selectionBackground);
		int index = 0;
		for (int i=cumLeft;i<=right;i++) {
		    // Each pixel column stands for a metric value rising linearly from minValue to
		    // maxValue. The values are sorted and the stop value only grows, so counting resumes
		    // from the previous index and the whole sweep reads each value once.
		    index = countValuesUpTo(index,minValue + (i-cumLeft)*(maxValue-minValue)/(right-cumLeft));
		    // Bar height is the share of values at or below that column's value. valueCount is
		    // positive whenever the graph is valid.
		    g.drawLine(i,bottom-index*(bottom-top)/valueCount,i,bottom-1);
		}

		// Draw axes.
    	g.setColor(foreground);
		g.drawLine(cumLeft,bottom,right,bottom);
		g.drawLine(cumLeft,bottom,cumLeft,top);
		// Labels run from 100 down to 10 percent; the 0 label at the origin is not drawn.
		for (int i=10;i>0;i--) {
	    	int yPos = bottom - i*(bottom-top)/10;
	    	String label = Y_LABELS[i];
	    	g.drawString(label,cumLeft - fm.stringWidth(label)-LABEL_OFFSET,yPos+(fm.getAscent()-1)/2);
	    	g.drawLine(cumLeft-TICK_HALF_LENGTH,yPos,cumLeft+TICK_HALF_LENGTH,yPos);
		}

		for (int i=0;i<binCount;i++) {
			String s = formatter.format(minValue+i*binWidth);
			// Ticks sit where the bin boundaries fall on the linear value axis. They stay left of
			// right because setData picks binCount so that (binCount-1)*binWidth does not exceed
			// maxValue-minValue.
			int x = (int)(cumLeft + (right-cumLeft)*(i*binWidth/(maxValue-minValue)));
			g.drawString(s,x-fm.stringWidth(s)/2,bottom+fm.getAscent()+LABEL_OFFSET); 
			// Draw x tick.
			g.drawLine(x,bottom-TICK_HALF_LENGTH,
              		x,bottom+TICK_HALF_LENGTH);
		}
    }
    
    /**
     * Build up the SVG markup that draws this graph.
     * 
     * @param width  the width of the graphical canvas
     * @param height  the height of the graphical canvas
     * @return the SVG markup with the title, description and contents of this graph
     */
    @Override
    protected StringBuffer contentMarkup(int width, int height) {
    	StringBuffer buf = new StringBuffer();
    	
        if (cumulative) {
        	buf.append("<title>Cumulative Distribution of "+metricName+"</title>");
        	buf.append("<desc>Graph showing the cumulative distribution for metric "+metricName+".</desc>");
        }
        else {
        	buf.append("<title>Distribution of "+metricName+"</title>");
        	buf.append("<desc>Histogram showing the distribution for metric "+metricName+".</desc>");
        }
    	

        if (loaded) {
	        // Select text color.
    		SvgDocument svg = new SvgDocument();
            svg.setColor(foreground);
        	if (!valid) {
        		// Handle the case where no valid plot can be produced.
        		String msg = "Diagram not available";
        		svg.drawText(msg, width / 2, height / 2, "middle");
        	} else {
	        	// Compute the rendering bounds.
	        	int left, right, top, bottom;
	    		left = LEFT_MARGIN;
	    		right = width - RIGHT_MARGIN;
	    		// The SVG markup uses fixed margins instead of font metrics.
	    		bottom = height - BOTTOM_MARGIN;
	    		top = LABEL_SPACING;
	
	    		// Plot metric name below bar labels.
	    		svg.drawText(metricName, right - 0, bottom + 3, "end", "-100%", DEFAULT_SIZE);
	    		// This reserves a text line for the metric name below the value labels.
	    		bottom -= 15;
		        // Create histogram or cumulative view.
		        if (cumulative) {
		        	drawCumulativeSvg(svg,left,bottom,right,top);
		        }
		        else {
		        	drawHistogramSvg(svg,left,bottom,right,top);
		        }
        	}
			buf.append(svg.getMarkup());
        }
        return buf;
    }

    private void drawHistogramSvg(SvgDocument svg, int left, int bottom, int right, int top) {
    	// Draw x axis.
    	svg.drawLine(left, bottom, right, bottom);
    	int x, y, w;
		for (int i=0;i<binCount;i++) {
			// This uses the same integer layout as drawHistogram, so both outputs place the bars
			// alike.
			x = left + i*(right - left)/binCount;
			w = left + (i+1)*(right - left)/binCount - x;
			y = bottom - binCounts[i]*(bottom-top)/maxBinCount;
			svg.setColor(foreground);
			if (binCounts[i] > 0) {
				// Fill histogram bin.
				svg.drawRect(x, y, w, bottom - y, selectionBackground);
				// Add height label.
				svg.drawText(Integer.toString(binCounts[i]), x + w / 2, y - 3, "middle");
			}
			// Add value label.
			svg.drawText(formatter.format(minValue + i * binWidth), x, bottom + 3, "middle", "-100%");
			// Draw x tick.
			svg.drawLine(x, bottom - TICK_HALF_LENGTH, x, bottom + TICK_HALF_LENGTH);
		}
    }

    /**
     * Draw the cumulative view graph as SVG.
     * 
     * @param svg  the SVG document to draw to
     * @param left  the left bound of the graph to be drawn
     * @param bottom  the bottom bound of the graph to be drawn
     * @param right  the right bound of the graph to be drawn
     * @param top  the top bound of the graph to be drawn
     */
    private void drawCumulativeSvg(SvgDocument svg, int left, int bottom, int right, int top) {

		// Draw the cumulative percentile bars.
		svg.setColor(selectionBackground);
		SvgPath path = new SvgPath();
		path.moveTo(left, bottom);  // start at bottom left
		int y, lastY = bottom;
		int index = 0;
		for (int x = left; x <= right; x++) {
		    index = countValuesUpTo(index, minValue + (x - left) * (maxValue - minValue) / (right - left));
		    y = bottom - index * (bottom - top) / valueCount;
		    // Only columns where the height changes add points: a horizontal segment at the old
		    // height up to x, then a vertical step to the new height. The result is a staircase
		    // outline.
		    if (y != lastY) {
		    	// Vertical line for changing cumulative value.
				path.lineTo(x, lastY);
				path.lineTo(x, y);
				lastY = y;
		    }
		}
		// Add last line segment.
		path.lineTo(right, bottom);
		path.close();
		svg.drawPath(path, selectionBackground);
		
		// Draw axes.
    	svg.setColor(foreground);
		svg.drawLine(left, bottom, right, bottom);
		svg.drawLine(left, bottom, left, top);
		for (int i = 10; i > 0; i--) {
	    	y = bottom - i * (bottom - top) / 10;
	    	svg.drawText(Y_LABELS[i], left - 3, y, "end", "-33%");
	    	svg.drawLine(left - TICK_HALF_LENGTH, y, left + TICK_HALF_LENGTH, y);
		}

		int x;
		for (int i = 0; i < binCount; i++) {
			String s = formatter.format(minValue + i * binWidth);
			x = (int)(left + (right - left) * (i * binWidth / (maxValue - minValue)));
			svg.drawText(s, x, bottom + 3, "middle", "-100%");
			// Draw x tick.
			svg.drawLine(x, bottom - TICK_HALF_LENGTH, x, bottom + TICK_HALF_LENGTH);
		}
    }

	/**
	 * Count the number of values less or equal than a certain value.
	 * The method works appropriately if stopValue is smaller than all
	 * remaining values.
	 * The method assumes an already sorted list.
	 * 
	 * @param startPos  the first index to be investigated
	 * @param stopValue  the maximum value to be considered
	 * @return the index of the next value that exceeds stopValue
	 */
	private int countValuesUpTo(int startPos, float stopValue) {
	    // Callers sweep with a non-decreasing stopValue and pass the last result back as startPos.
	    // The result lies between startPos and valueCount.
	    int i = startPos;

	    while (i<valueCount && values[i] <= stopValue) i++;    
	    return i;
	}

	/**
	 * Adjust component to a new metric.
	 * 
	 * @param palette  the palette object indicating metric values
	 * @param tableIndex  the table of the metric
	 * @param column  the table column of the metric
	 */
	public void setData(ExportPalette palette, int tableIndex, int column) {
	    float[] vals;
		
		this.maxValue = palette.getMax(tableIndex,column);
		this.minValue = palette.getMin(tableIndex,column);
		// getSortedValues hands out the palette's shared buffer. It is valid only up to the count
		// and is reloaded by later queries, hence the copy below.
		vals = palette.getSortedValues(tableIndex,column);
		this.valueCount = palette.getCount(tableIndex,column);
		this.metricName = palette.getTableModel().getRowName(tableIndex,column);
		
		boolean newSize = false;
		// The buffer only grows, so values.length can exceed valueCount. Entries past valueCount
		// are leftovers, and every loop stops at valueCount.
		if (values == null) newSize = true;
		else if (values.length < valueCount) newSize = true;
		
		if (newSize) {
		    values = new float[valueCount];
        }
		
        // Copy the values.
		for (int i=0;i<valueCount;i++) {
		    values[i] = vals[i];
		}
		
		loaded = true;
		// Create the bins.
		float amp = maxValue - minValue;
		// A width of zero marks the data as not plottable unless the search below finds a step.
		binWidth = 0;
		
		if (amp > 0) {
		    boolean isIntegerSet = true;
		    
		    // For integer data spanning at most MAX_BINS, the search starts at step 1 so bins
		    // never get fractional widths. A wider span needs no check, because with amp above
		    // MAX_BINS every step below 1 already gives more than MAX_BINS bins.
		    if (amp <= MAX_BINS) {
		        // Check whether value set consists of integer values only.
		        for (int i=0;i<valueCount;i++) {
		            if (Math.floor(values[i]) != values[i]) {
		                isIntegerSet = false;
		                break;
		            }
		        }
		    }
		    
		    int i = 0;
		    
		    if (isIntegerSet) {
		        while (NICE_STEPS[i] < 1) i++;
		    }
	        
		    while (i < NICE_STEPS.length) {
		        // This takes the smallest step that covers the range in at most MAX_BINS bins.
		        // When the range is an exact multiple of the step, maxValue would land at index
		        // binCount, so one extra bin is added; if that breaks the limit, the next step is
		        // tried. Example: values 0 to 30 reject step 1 (30 bins) and step 2 (15 bins plus
		        // 1), then take step 5 with 7 bins.
		        if (amp / NICE_STEPS[i] <= MAX_BINS) {
		            // Ensure that no value is misclassified by rounding errors.
		            binCount = (int)Math.ceil(amp/NICE_STEPS[i]);
		            if (minValue + binCount * NICE_STEPS[i] <= maxValue) {
		                binCount++; // use 1 additional bin to catch maxValue.
		                if (binCount > MAX_BINS) {
		                    i++;
		                    continue;
		                }
		            }
		            
		            // Select the step size.
		            binWidth = NICE_STEPS[i];
		            
		            break;
		        }
		        i++;
		    }
		}
		
		// The graph is invalid when all values are equal, there are none, no step fits the range,
		// or fewer than two bins result.
		if (binWidth == 0 || valueCount == 0 || binCount < 2) {
		    valid = false;
		    repaint();
		    return;
		}
		
		valid = true;

		// Compute bin counts.
		Arrays.fill(binCounts,0);
		for (int i=0;i<valueCount;i++) {
		    // By the choice above the index stays below binCount, and binCount never exceeds
		    // MAX_BINS, the size of binCounts.
		    binCounts[(int)((values[i] - minValue)/binWidth)]++;
		}
		
		// Compute maximum bin height.
		maxBinCount = 0;
		for (int i=0;i<binCount;i++) {
		    if (binCounts[i] > maxBinCount) maxBinCount = binCounts[i];
		}
		
		// Repaint view.
		repaint();
	}

	/**
	 * Set the view option for the graph.
	 * 
	 * @param isCumulative  whether the cumulative (true) or frequency (false) view
	 * should be used.
	 */
	public void setCumulative(boolean isCumulative) {
	    cumulative = isCumulative;
	    repaint();
	}

}
