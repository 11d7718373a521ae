/*
 * Exports diagrams of an in-memory `ReportModel` into a temporary directory and checks the exact
 * set of written files, the image sizes, that SVG parses as XML and that every link in written
 * HTML pages resolves. `Tables` supplies two metric tables, `ExportPalette` computes per-column
 * statistics and percentiles from them, and `GraphExporter` and `KiviatDiagram` draw from both;
 * `Sink` records reported errors and whether `finish` was called. In `settings`, graph type 0, 1
 * and 2 give histogram, cumulative distribution and kiviat; scope 0, 1 and 2 give one graph, one
 * table and all tables; format 0, 1 and 2 give SVG, PNG and JPEG. Tests that change
 * `tables.values` rebuild `palette`, which was computed from the old values.
 */
package com.misazo.graphs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.misazo.config.DiagramSettings;
import com.misazo.config.OutputOptions;
import com.misazo.export.OverwritePolicy;

/**
 * Diagram files written by GraphExporter for each scope, kind and format.
 */
class GraphExporterTest {

	@TempDir
	Path dir;

	/** Two element types; Class has a constant metric and a row without numbers. */
	static class Tables implements ReportModel {
		String[] names = {"Class", "Package"};
		String[][] columns = {{"NumOps", "Const", "NumAttr"}, {"NumCls", "Depth"}};
		String[][] rows = {{"A", "B", "C", "D", "E"}, {"p", "q"}};
		/**
		 * In Class the Const column is 1 in every row, which makes it a constant metric. Row E
		 * holds the text "-" in NumOps and NumAttr and so has no numeric values.
		 */
		Object[][][] values = {
			{{1, 1, 0}, {3, 1, 2}, {5, 1, 2}, {10, 1, 7}, {"-", 1, "-"}},
			{{2, 1}, {6, 3}}};

		/**
		 * Every accessor indexes the arrays directly, so tests can change rows or values in place
		 * and the next export sees the change.
		 */
		public int getTableCount() { return names.length; }
		public String getTableName(int t) { return names[t]; }
		public int getRowCount(int t) { return rows[t].length; }
		public int getColumnCount(int t) { return columns[t].length; }
		public Object getValue(int t, int r, int c) { return values[t][r][c]; }
		public String getRowName(int t, int r) { return rows[t][r]; }
		public String getColumnName(int t, int c) { return columns[t][c]; }
		public String getColumnDescription(int t, int c) { return columns[t][c]; }
		public String getTableDescription(int t) { return names[t]; }
		public String getTitle() { return "metrics"; }
	}

	/**
	 * Keeps the errors passed to `printErrors` and notes that `finish` was called, so tests can
	 * tell a refused or failed export from one that reported nothing.
	 */
	static class Sink extends ErrorSink {
		List<ErrorEntry> errors = new ArrayList<ErrorEntry>();
		boolean finished;
		@Override
		public void printErrors(List<ErrorEntry> list) { errors.addAll(list); }
		@Override
		public void finish() { finished = true; }
	}

	Tables tables = new Tables();
	/**
	 * Percentiles 50 and 75. Their order sets the percentile indices used by `getPercentile` and
	 * by the kiviat flags.
	 */
	ExportPalette palette = new ExportPalette(tables, new float[] {50, 75});
	Sink sink = new Sink();

	/**
	 * Every export is 320 by 200 pixels, and the file name is resolved inside the temporary
	 * directory. An extension in the name does not appear in the derived file names, as
	 * "outKIVIAT.png" yielding "outKIVIAT_Class_1.png" shows.
	 */
	DiagramSettings settings(int type, int scope, int format, String name) {
		DiagramSettings s = new DiagramSettings();
		s.setGraphType(type);
		s.setExportScope(scope);
		s.setImageFormat(format);
		s.setSize(320, 200);
		s.setFileName(dir.resolve(name).toString());
		return s;
	}

	/**
	 * `flags` is null or has one entry per palette percentile; in the kiviat tests {false, true}
	 * leaves only the 75th percentile ring.
	 */
	boolean export(DiagramSettings s, boolean[] flags) {
		return new GraphExporter(sink, new OutputOptions()).export(s, tables, palette, flags);
	}

	/**
	 * A sorted set lets the exact expected file set be compared regardless of listing order.
	 */
	Set<String> files() {
		return new TreeSet<String>(Arrays.asList(dir.toFile().list()));
	}

	/** Every file an HTML page links exists, every anchor it jumps to is in the page. */
	void checkLinks(String page) throws Exception {
		String html = Files.readString(dir.resolve(page));
		// Captures the double-quoted value of every href, src or data attribute; single-quoted
		// values are not matched.
		Matcher m = Pattern.compile("(?:href|src|data)=\"([^\"]*)\"").matcher(html);
		int links = 0;
		while (m.find()) {
			String target = m.group(1).trim();
			// "#name" targets must have a matching `<a name=` in the same page. Any other target
			// must be a bare file name in the directory, so pages may only link relatively within
			// it.
			if (target.startsWith("#")) {
				assertTrue(html.contains("<a name=\"" + target.substring(1) + "\""), page + " " + target);
			} else {
				assertTrue(files().contains(target), page + " links " + target);
			}
			links++;
		}
		// A page with no links at all fails, so an empty navigation page cannot pass.
		assertTrue(links > 0, page);
	}

	@Test
	void histogramsOfAllTablesAsSvgWithPages() throws Exception {
		// Histograms of every table as SVG, with a page per graph, per table and an index page.
		DiagramSettings s = settings(0, 2, 0, "outHISTO");
		s.setWriteHtmlPage(true);
		s.setWriteGroupPage(true);
		s.setWriteIndexPage(true);
		assertTrue(export(s, null));
		assertTrue(sink.finished);

		// the constant metric has no histogram
		assertEquals(new TreeSet<String>(Arrays.asList(
				"outHISTO.html", "outHISTO_Class.html", "outHISTO_Package.html",
				"outHISTO_Class_NumOps.svg", "outHISTO_Class_NumOps.html",
				"outHISTO_Class_NumAttr.svg", "outHISTO_Class_NumAttr.html",
				"outHISTO_Package_NumCls.svg", "outHISTO_Package_NumCls.html",
				"outHISTO_Package_Depth.svg", "outHISTO_Package_Depth.html")), files());
		// SVG files are parsed as XML to prove they are well-formed; each remaining file is an
		// HTML page whose links are checked.
		for (String f : files()) {
			if (f.endsWith(".svg")) {
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve(f).toFile());
			} else {
				checkLinks(f);
			}
		}
		String svg = Files.readString(dir.resolve("outHISTO_Class_NumOps.svg"));
		assertTrue(svg.contains("<title>Distribution of NumOps</title>"));
	}

	@Test
	void kiviatsOfAllTablesAsPngWithFrames() throws Exception {
		// Kiviat diagrams of all tables as PNG; frames replace per-graph pages with index, type
		// navigation and per-table frame navigation pages.
		DiagramSettings s = settings(2, 2, 1, "outKIVIAT.png");
		s.setWriteGroupPage(true);
		s.setWriteIndexPage(true);
		s.setUseFrames(true);
		assertTrue(export(s, new boolean[] {true, true}));

		// element E has no values and gets no number
		assertEquals(new TreeSet<String>(Arrays.asList(
				"outKIVIAT_index.html", "outKIVIAT_typenav.html",
				"outKIVIAT_Class_index.html", "outKIVIAT_Class_framenav.html",
				"outKIVIAT_Package_index.html", "outKIVIAT_Package_framenav.html",
				"outKIVIAT_Class_1.png", "outKIVIAT_Class_2.png", "outKIVIAT_Class_3.png",
				"outKIVIAT_Class_4.png", "outKIVIAT_Package_1.png", "outKIVIAT_Package_2.png")), files());
		// Each PNG must keep the 320 by 200 size from `settings`.
		for (String f : files()) {
			if (f.endsWith(".png")) {
				BufferedImage image = ImageIO.read(dir.resolve(f).toFile());
				assertEquals(320, image.getWidth());
				assertEquals(200, image.getHeight());
			} else {
				checkLinks(f);
			}
		}
		// The frame navigation of Class links each numbered element by name, D included.
		assertTrue(Files.readString(dir.resolve("outKIVIAT_Class_framenav.html")).contains(">D</a>"));

		// no table gives a graph: the index is the single page
		Object[] same = {1, 1, 1};
		// Every column becomes constant, so no table gives a histogram; the palette is rebuilt
		// because it still held statistics of the old values.
		tables.values = new Object[][][] {{same, same, same, same, same}, {same, same}};
		palette = new ExportPalette(tables, new float[] {50});
		s = settings(0, 2, 0, "none");
		s.setWriteIndexPage(true);
		s.setUseFrames(true);
		assertTrue(export(s, null));
		assertTrue(files().contains("none.html"));
	}

	@Test
	void singleGraphAndOneTable() throws Exception {
		// One cumulative distribution as JPEG; table 0 with dimension 2 picks column NumAttr,
		// which the page heading names.
		DiagramSettings s = settings(1, 0, 2, "one.jpg");
		s.setTable(0);
		s.setDimension(2);
		s.setWriteHtmlPage(true);
		assertTrue(export(s, null));
		assertEquals(new TreeSet<String>(Arrays.asList("one.jpg", "one.html")), files());
		assertEquals(320, ImageIO.read(dir.resolve("one.jpg").toFile()).getWidth());
		assertTrue(Files.readString(dir.resolve("one.html")).contains("Cumulative Distribution for NumAttr"));
		checkLinks("one.html");

		// Kiviat diagrams of the Package table only, as SVG.
		s = settings(2, 1, 0, "kiv_Package_2");
		s.setTable(1);
		// A row name with XML special characters; the SVG parse below must still succeed.
		tables.rows[1][1] = "q<&>";
		assertTrue(export(s, new boolean[] {false, true}));
		assertTrue(files().containsAll(Arrays.asList("kiv_Package_1.svg", "kiv_Package_2.svg")));
		// Four files: one.jpg and one.html from the first export plus the two Package SVGs.
		assertEquals(4, files().size());
		String svg = Files.readString(dir.resolve("kiv_Package_2.svg"));
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir.toFile(), "kiv_Package_2.svg"));
		// the ring of the 75th percentile only
		assertTrue(svg.contains(">75th</text>"));
		assertFalse(svg.contains(">50th</text>"));
	}

	@Test
	void refusedOverwriteOrFailedWriteEndsExport() throws Exception {
		// Histograms of table 0 as PNG write h_NumOps.png and h_NumAttr.png, two files, since
		// Const is constant.
		DiagramSettings s = settings(0, 1, 1, "h");
		assertTrue(export(s, null));
		// Refuses to overwrite any file that already exists, so the second export stops at its
		// first file.
		OverwritePolicy keepExisting = new OverwritePolicy() {
			@Override
			public boolean confirmOverwrite(String fileName, boolean allTables) {
				return !new File(fileName).exists();
			}
		};
		// A new size shows whether a refused file was rewritten: the width stays 320, so it was
		// not.
		s.setSize(100, 100);
		assertFalse(new GraphExporter(sink, new OutputOptions(), keepExisting).export(s, tables, palette, null));
		assertEquals(320, ImageIO.read(dir.resolve("h_NumOps.png").toFile()).getWidth());
		assertEquals(2, files().size());
		// A refused overwrite makes `export` return false but reports no error.
		assertTrue(sink.errors.isEmpty());

		// The parent directory does not exist, so writing fails; `export` returns false and
		// exactly one error reaches the sink.
		s.setFileName(dir.resolve("missing").resolve("h").toString());
		assertFalse(export(s, null));
		assertEquals(1, sink.errors.size());
	}

	@Test
	void kiviatAxisClickedNamesItsColumn() {
		// The diagram is used as a component here; the listener records each selection and popup
		// request in order.
		KiviatDiagram diagram = new KiviatDiagram();
		List<String> seen = new ArrayList<String>();
		diagram.addListener(new KiviatDiagram.SelectionListener() {
			public void onMetricSelected(int index, int x, int y) { seen.add("select " + index); }
			public void showPopup(int index, int x, int y) { seen.add("popup " + index); }
		});
		// Table 0 (Class), row 1 (B), no percentile flags.
		diagram.setData(palette, tables, 0, 1, null);
		// Rendering at 320 by 200 lays out the axes whose positions the mouse events below hit.
		diagram.renderTo(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB));
		// axes NumOps up and NumAttr down; the constant metric has none
		diagram.dispatchEvent(new MouseEvent(diagram, MouseEvent.MOUSE_CLICKED, 0, 0, 160, 165, 1, false));
		diagram.dispatchEvent(new MouseEvent(diagram, MouseEvent.MOUSE_PRESSED, 0, 0, 165, 30, 1, true));
		diagram.dispatchEvent(new MouseEvent(diagram, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
		assertEquals(Arrays.asList("select 2", "popup 0"), seen);
	}

	@Test
	void statisticsPerColumn() {
		// NumOps of Class: 1, 3, 5, 10; the text in row E is no value
		assertEquals(4, palette.getCount(0, 0));
		assertEquals(1f, palette.getMin(0, 0));
		assertEquals(10f, palette.getMax(0, 0));
		assertEquals(19f, palette.getSum(0, 0));
		assertEquals(4.75f, palette.getMean(0, 0));
		assertEquals(Math.sqrt(44.75 / 3), palette.getStdDev(0, 0), 1e-5);
		// large values with a small spread
		Tables big = new Tables();
		// The values 100001 and 100003 have mean 100002 and deviations of ±1; 2 divided by N - 1 =
		// 1 gives sqrt(2), which must hold within 1e-5 even for float values this large.
		big.values[1] = new Object[][] {{100001, 1}, {100003, 1}};
		assertEquals(Math.sqrt(2), new ExportPalette(big, new float[] {50}).getStdDev(1, 0), 1e-5);
		// ranks 1.5 and 2.25 take the middle of their neighbours
		assertEquals(4f, palette.getPercentile(0, 0, 0));
		assertEquals(7.5f, palette.getPercentile(0, 0, 1));

		// the table: one row per metric, percentiles from high to low
		ReportModel stats = palette.getTableModel();
		// Three rows, one for each Class column, the constant metric included.
		assertEquals(3, stats.getRowCount(0));
		assertEquals("NumOps", stats.getRowName(0, 0));
		assertEquals(Arrays.asList("Sum", "N", "Mean", "StdDev", "Max", "75th", "50th", "Min"),
				Arrays.asList(stats.getColumnName(0, 0), stats.getColumnName(0, 1), stats.getColumnName(0, 2),
						stats.getColumnName(0, 3), stats.getColumnName(0, 4), stats.getColumnName(0, 5),
						stats.getColumnName(0, 6), stats.getColumnName(0, 7)));
		// Column 5 is the 75th percentile of NumOps (7.5) and column 7 its minimum (1).
		assertEquals(7.5f, stats.getValue(0, 0, 5));
		assertEquals(1f, stats.getValue(0, 0, 7));
	}
}
