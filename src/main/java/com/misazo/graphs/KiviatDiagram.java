package com.misazo.graphs;

import com.misazo.config.DecimalFormatter;
import com.misazo.config.SvgDocument;
import com.misazo.config.SvgPath;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * The class KiviatDiagram displays the metric values of one model element
 * as a kiviat (radar) diagram. Each metric of the element's table with
 * varying values gets one axis, scaled from the metric's minimum at the
 * centre to its maximum at the end of the axis. Selected percentiles of
 * the metrics are drawn as filled rings below the element's values.
 */
public class KiviatDiagram extends SvgCanvas {

	private static final long serialVersionUID = 4102855637713260718L;

	/** Space for the axis labels left and right of the diagram (pixels). */
	private static final int SIDE_MARGIN = 80;
	/** Space for the axis labels above and below the diagram (pixels). */
	private static final int VERTICAL_MARGIN = 30;
	/** Gap between the end of an axis and its label. */
	private static final int LABEL_OFFSET = 5;
	/** Half the size of the marks on the element's values. */
	private static final int MARK_HALF_SIZE = 2;

	/**
	 * Receives the selections of metric axes in the diagram.
	 */
	public interface SelectionListener {
		/**
		 * A metric axis has been clicked.
		 * @param index the column index of the metric in the table
		 * @param x the x position of the click
		 * @param y the y position of the click
		 */
		void onMetricSelected(int index, int x, int y);

		/**
		 * A popup menu has been requested for a metric axis.
		 * @param index the column index of the metric in the table
		 * @param x the x position of the mouse
		 * @param y the y position of the mouse
		 */
		void showPopup(int index, int x, int y);
	}

	private DecimalFormatter formatter = new DecimalFormatter("###.##");
	private List<SelectionListener> listeners = new ArrayList<SelectionListener>();

	/** The statistics of the metrics. */
	private ExportPalette palette;
	/** The table index of the element. */
	private int table;
	/** The name of the element shown. */
	private String elementName;
	/** For each percentile of the palette, whether its ring is drawn. */
	private boolean[] visibleFlags;
	/** The ring color of each percentile. */
	private Color[] colors;

	/** The column indexes of the metrics drawn as axes. */
	private int[] axes;
	/** The axis labels. */
	private String[] axisNames;
	/** The element's value on each axis, scaled to 0..1; 0 where it has no value. */
	private float[] scaledValues;

	/** Layout of the last drawing: centre and axis length. */
	private int centerX, centerY, radius;

	public KiviatDiagram() {
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int index = axisAt(e.getX(), e.getY());
				// A click that is also the platform's popup trigger is left to the popup handling,
				// so one gesture never both selects and opens a menu.
				if (index >= 0 && !e.isPopupTrigger()) {
					for (SelectionListener l : listeners) {
						l.onMetricSelected(index, e.getX(), e.getY());
					}
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// Both press and release are checked because platforms differ in which of the two
				// reports the popup trigger.
				popup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				popup(e);
			}

			private void popup(MouseEvent e) {
				int index = axisAt(e.getX(), e.getY());
				if (index >= 0 && e.isPopupTrigger()) {
					for (SelectionListener l : listeners) {
						l.showPopup(index, e.getX(), e.getY());
					}
				}
			}
		});
	}

	/**
	 * Add a listener for the selection of metric axes.
	 * @param listener the listener to add
	 */
	public void addListener(SelectionListener listener) {
		listeners.add(listener);
	}

	/**
	 * Create one color for each percentile ring, from green for the lowest
	 * to red for the highest percentile.
	 *
	 * @param count the number of percentiles
	 * @return the colors, index 0 for the lowest percentile
	 */
	public static Color[] createColors(int count) {
		Color[] result = new Color[count];
		for (int i = 0; i < count; i++) {
			// Hue runs from 1/3 (green) for index 0 down to 0 (red) for the last index. Example:
			// count 4 gives hues 1/3, 2/9, 1/9 and 0. A single percentile is red, and the count
			// check keeps the division away from zero.
			float hue = count > 1 ? (count - 1 - i) / (3f * (count - 1)) : 0;
			result[i] = Color.getHSBColor(hue, 0.5f, 1f);
		}
		return result;
	}

	/**
	 * Show an element.
	 *
	 * @param palette the statistics of the metrics, for scaling and percentiles
	 * @param source the metric values
	 * @param table the table index of the element
	 * @param row the row index of the element
	 * @param flags for each percentile of the palette, whether its ring is drawn;
	 *     null for none
	 */
	public void setData(ExportPalette palette, ReportModel source, int table, int row, boolean[] flags) {
		this.palette = palette;
		this.table = table;
		this.elementName = source.getRowName(table, row);
		this.visibleFlags = flags;
		// The palette's percentile count sets how many rings and legend entries exist; flags
		// beyond that count are never read.
		this.colors = createColors(palette.getPercentileCount());

		// Metrics with the same value everywhere cannot be scaled and are left out.
		int columns = source.getColumnCount(table);
		int count = 0;
		int[] drawn = new int[columns];
		for (int col = 0; col < columns; col++) {
			if (palette.getMin(table, col) < palette.getMax(table, col)) {
				drawn[count++] = col;
			}
		}

		axes = new int[count];
		axisNames = new String[count];
		scaledValues = new float[count];
		boolean hasValue = false;
		for (int i = 0; i < count; i++) {
			axes[i] = drawn[i];
			axisNames[i] = source.getColumnName(table, drawn[i]);
			Object value = source.getValue(table, row, drawn[i]);
			if (value instanceof Number) {
				float f = ((Number) value).floatValue();
				// Infinite and NaN values stay at 0 and do not count as values. If no drawn axis
				// has a finite value, the diagram shows itself as not available.
				if (!Float.isInfinite(f) && !Float.isNaN(f)) {
					scaledValues[i] = scale(drawn[i], f);
					hasValue = true;
				}
			}
		}

		// loaded is set even when no value was found, so painting shows the message instead of an
		// empty area.
		loaded = true;
		valid = hasValue;
		repaint();
	}

	/**
	 * Select the percentile rings to draw.
	 * @param flags for each percentile of the palette, whether its ring is drawn
	 */
	public void setVisibleFlags(boolean[] flags) {
		visibleFlags = flags;
		repaint();
	}

	/** @return the value scaled between the minimum (0) and maximum (1) of the metric */
	private float scale(int column, float value) {
		float min = palette.getMin(table, column);
		// Only columns with min below max reach here through axes, so the divisor is positive.
		// Example: min 2, max 10 and value 6 give 0.5.
		return (value - min) / (palette.getMax(table, column) - min);
	}

	/** Compute centre and axis length for a drawing of the given size. */
	private void layout(int width, int height) {
		centerX = width / 2;
		centerY = height / 2;
		// The margins keep room for the labels. A component smaller than twice the margins gets
		// radius 0 rather than a negative length. Example: 400 by 300 gives min(120, 120) = 120.
		radius = Math.max(0, Math.min(width / 2 - SIDE_MARGIN, height / 2 - VERTICAL_MARGIN));
	}

	/** @return the x position of a point on an axis, at the scaled distance from the centre */
	private int pointX(int axis, float scaled) {
		// Axis 0 points straight up, and further axes follow clockwise at equal angles. Example:
		// with 4 axes, axis 1 has sin 1 and ends radius pixels right of the centre.
		return centerX + Math.round(scaled * radius * (float) Math.sin(2 * Math.PI * axis / axes.length));
	}

	/** @return the y position of a point on an axis, at the scaled distance from the centre */
	private int pointY(int axis, float scaled) {
		// Screen y grows downward, so the cosine part is subtracted to make axis 0 point up.
		return centerY - Math.round(scaled * radius * (float) Math.cos(2 * Math.PI * axis / axes.length));
	}

	/** @return the scaled position of a percentile of an axis */
	private float percentilePoint(int axis, int percentile) {
		return scale(axes[axis], palette.getPercentile(table, axes[axis], percentile));
	}

	/** @return whether the ring of the percentile is drawn */
	private boolean isVisible(int percentile) {
		// A null array, or one shorter than the percentile count, hides the missing rings instead
		// of failing.
		return visibleFlags != null && percentile < visibleFlags.length && visibleFlags[percentile];
	}

	/**
	 * @return the column index of the metric whose axis is nearest to the
	 *     position, or -1 if the position is not within the diagram
	 */
	private int axisAt(int x, int y) {
		// Centre and radius come from the most recent paint or SVG export, so hits are measured
		// against that layout.
		if (!isReadyToDraw()) return -1;
		double dx = x - centerX;
		double dy = centerY - y;
		// The hit area is the circle through the axis ends plus the label gap, so a label beyond
		// it does not select its axis.
		if (Math.hypot(dx, dy) > radius + LABEL_OFFSET) return -1;
		// The axes run clockwise from the top.
		double angle = Math.atan2(dx, dy);
		if (angle < 0) angle += 2 * Math.PI;
		// Rounding picks the nearest axis, and the modulo folds angles just below a full turn back
		// onto axis 0. Example: 4 axes and 350 degrees give round(3.89) = 4, which becomes 0.
		int axis = (int) Math.round(angle * axes.length / (2 * Math.PI)) % axes.length;
		// The result is the table column of the metric, not the axis position.
		return axes[axis];
	}

	private boolean isReadyToDraw() {
		return loaded && valid && axes.length > 0;
	}

	/**
	 * Render the diagram to the Swing GUI.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (!loaded) return;

		int width = getWidth();
		int height = getHeight();
		g.setColor(foreground);
		FontMetrics fm = g.getFontMetrics();

		if (!valid) {
			String msg = "Diagram not available";
			g.drawString(msg, (width - fm.stringWidth(msg)) / 2, height / 2);
			return;
		}

		layout(width, height);
		int n = axes.length;

		// Percentile rings, highest first, so that the lower ones lie on top.
		for (int p = colors.length - 1; p >= 0; p--) {
			if (!isVisible(p)) continue;
			int[] xs = new int[n];
			int[] ys = new int[n];
			for (int i = 0; i < n; i++) {
				xs[i] = pointX(i, percentilePoint(i, p));
				ys[i] = pointY(i, percentilePoint(i, p));
			}
			g.setColor(colors[p]);
			g.fillPolygon(xs, ys, n);
		}

		// Axes and their labels.
		g.setColor(foreground);
		for (int i = 0; i < n; i++) {
			int x = pointX(i, 1);
			int y = pointY(i, 1);
			g.drawLine(centerX, centerY, x, y);
			int w = fm.stringWidth(axisNames[i]);
			// Labels on the right start after the axis end, labels on the left end before it, and
			// labels on a vertical axis are centred on it.
			int lx = x + (x > centerX ? LABEL_OFFSET : x < centerX ? -LABEL_OFFSET - w : -w / 2);
			// drawString places the baseline, so a label below adds the ascent and a label above
			// sits on the gap. A label level with the centre is shifted down by half the ascent.
			int ly = y + (y > centerY ? fm.getAscent() + LABEL_OFFSET : y < centerY ? -LABEL_OFFSET : fm.getAscent() / 2);
			g.drawString(axisNames[i], lx, ly);
		}

		// The element's values.
		for (int i = 0; i < n; i++) {
			// The modulo joins the last axis back to the first, which closes the value outline.
			int next = (i + 1) % n;
			int x = pointX(i, scaledValues[i]);
			int y = pointY(i, scaledValues[i]);
			g.drawLine(x, y, pointX(next, scaledValues[next]), pointY(next, scaledValues[next]));
			// The mark is 2 * MARK_HALF_SIZE + 1 = 5 pixels wide, centred on the value.
			g.fillRect(x - MARK_HALF_SIZE, y - MARK_HALF_SIZE, 2 * MARK_HALF_SIZE + 1, 2 * MARK_HALF_SIZE + 1);
		}

		// In an image file, element name and percentile legend take the place of the GUI's labels.
		if (rendering) {
			g.drawString(elementName, LABEL_OFFSET, fm.getAscent());
			int y = height - LABEL_OFFSET;
			for (int p = 0; p < colors.length; p++) {
				if (!isVisible(p)) continue;
				g.setColor(colors[p]);
				g.fillRect(LABEL_OFFSET, y - fm.getAscent(), fm.getAscent(), fm.getAscent());
				g.setColor(foreground);
				g.drawString(formatter.format(palette.getPercentileValue(p)) + "th", 2 * LABEL_OFFSET + fm.getAscent(), y);
				// The legend grows upward from the bottom edge, so the lowest percentile ends up
				// lowest.
				y -= fm.getHeight();
			}
		}
	}

	/**
	 * Build up the SVG markup that draws this diagram.
	 *
	 * @param width  the width of the graphical canvas
	 * @param height  the height of the graphical canvas
	 * @return the SVG markup with the title, description and contents of this diagram
	 */
	@Override
	protected StringBuffer contentMarkup(int width, int height) {
		StringBuffer buf = new StringBuffer();
		if (!loaded) return buf;
		String name = escape(elementName);
		buf.append("<title>Kiviat Diagram of " + name + "</title>");
		buf.append("<desc>Kiviat diagram showing the metric values of " + name + ".</desc>");

		SvgDocument svg = new SvgDocument();
		svg.setColor(foreground);
		if (!valid) {
			svg.drawText("Diagram not available", width / 2, height / 2, "middle");
			buf.append(svg.getMarkup());
			return buf;
		}

		// This replaces the layout used by axisAt with the export size until the next paint.
		layout(width, height);
		int n = axes.length;

		// Percentile rings, highest first, so that the lower ones lie on top.
		for (int p = colors.length - 1; p >= 0; p--) {
			if (!isVisible(p)) continue;
			SvgPath path = new SvgPath();
			for (int i = 0; i < n; i++) {
				int x = pointX(i, percentilePoint(i, p));
				int y = pointY(i, percentilePoint(i, p));
				if (i == 0) path.moveTo(x, y);
				else path.lineTo(x, y);
			}
			path.close();
			svg.setColor(colors[p]);
			svg.drawPath(path, colors[p]);
		}

		// Axes and their labels.
		svg.setColor(foreground);
		for (int i = 0; i < n; i++) {
			int x = pointX(i, 1);
			int y = pointY(i, 1);
			svg.drawLine(centerX, centerY, x, y);
			String anchor = x > centerX ? "start" : x < centerX ? "end" : "middle";
			int lx = x + (x > centerX ? LABEL_OFFSET : x < centerX ? -LABEL_OFFSET : 0);
			int ly = y + (y > centerY ? LABEL_OFFSET : y < centerY ? -LABEL_OFFSET : 0);
			svg.drawText(axisNames[i], lx, ly, anchor, y > centerY ? "-100%" : y < centerY ? null : "-33%");
		}

		// The element's values.
		for (int i = 0; i < n; i++) {
			int next = (i + 1) % n;
			int x = pointX(i, scaledValues[i]);
			int y = pointY(i, scaledValues[i]);
			svg.drawLine(x, y, pointX(next, scaledValues[next]), pointY(next, scaledValues[next]));
			svg.drawRect(x - MARK_HALF_SIZE, y - MARK_HALF_SIZE, 2 * MARK_HALF_SIZE, 2 * MARK_HALF_SIZE, foreground);
		}

		// Element name and percentile legend.
		svg.drawText(elementName, LABEL_OFFSET, LABEL_OFFSET, "start", "-100%", DEFAULT_SIZE);
		int y = height - LABEL_OFFSET;
		for (int p = 0; p < colors.length; p++) {
			if (!isVisible(p)) continue;
			svg.drawRect(LABEL_OFFSET, y - DEFAULT_SIZE, DEFAULT_SIZE, DEFAULT_SIZE, colors[p]);
			svg.drawText(formatter.format(palette.getPercentileValue(p)) + "th", 2 * LABEL_OFFSET + DEFAULT_SIZE, y, "start");
			y -= DEFAULT_SIZE + 3;
		}
		buf.append(svg.getMarkup());
		return buf;
	}

	/** @return the text with the characters special to XML replaced by entities */
	private static String escape(String text) {
		// This is used for the title and description text; quotes are left unchanged.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
