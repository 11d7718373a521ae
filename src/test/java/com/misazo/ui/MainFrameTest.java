/*
 * Drives the main window on a real display. The first test writes two designs to a temporary
 * folder and points the shared AppSettings singleton at them. It then launches the window, starts
 * a calculation on the event thread, and polls until the results and the comparison deltas are in.
 * The second test drops files on the project settings dialog and reads back the settings it left.
 */
package com.misazo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.misazo.config.AppSettings;
import com.misazo.graphs.MappingFiles;
import com.misazo.graphs.ReportModel;

/** Runs a calculation through the main window, as the toolbar button does. Needs a display. */
class MainFrameTest {

	@TempDir
	Path dir;

	@Test
	void calculationFillsTheShownViews() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		// The first design holds Customer and Vip in package orders; the second adds Order to the
		// same package, so Order is the only difference.
		Path xmi = write("shop.xmi", "");
		Path second = write("shop2.xmi", "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"c3\" name=\"Order\"/>\n");
		AppSettings settings = AppSettings.getInstance();
		settings.setXmiSourceFile(xmi.toString());
		settings.setViewState("Model", 1);
		settings.setViewState("Design Comparison", 1);
		settings.setCompareDesign(second.toString());

		// The window is created on the event thread; the test relies on launch leaving it in
		// UiUtils.mainWindow.
		SwingUtilities.invokeAndWait(() -> MainFrame.launch());
		MainFrame frame = UiUtils.mainWindow;
		try {
			SwingUtilities.invokeAndWait(() -> frame.calculateMetrics());
			// The casts tie the test to the window's view order: 0 is the metric table, 4 the
			// design comparison and 8 the model dump.
			DesignComparisonView compare = (DesignComparisonView) frame.views[4];
			// Results arrive asynchronously, so the state is polled every 200 ms for at most 60
			// seconds, each read on the event thread; the one-element array carries the answer out
			// of the lambda.
			long end = System.currentTimeMillis() + 60000;
			boolean[] done = { false };
			while (!done[0] && System.currentTimeMillis() < end) {
				Thread.sleep(200);
				SwingUtilities.invokeAndWait(() -> done[0] = frame.dataCalculated && !frame.isBusy()
						&& compare.deltas != null);
			}
			assertTrue(done[0], "calculation and comparison ended");
			assertTrue(frame.calculatedViews.contains(frame.views[0]));
			MetricTableView metrics = (MetricTableView) frame.views[0];
			ModelDumpPanel model = (ModelDumpPanel) frame.views[8];
			assertTrue(frame.calculatedViews.contains(model));
			// The table holding Customer also holds Vip, hence two rows.
			assertEquals(2, rows(metrics.dataTable, "Customer"));
			assertTrue(frame.getTitle().endsWith("MisaZo V2.5"));
			// the second design has one class more: it is shown as added
			int order = 99, vip = 99;
			// If no row name ends with the class, its variable keeps 99 and that value is what the
			// status assertion sees.
			for (int t = 0; t < compare.deltas.getTableCount(); t++) {
				for (int r = 0; r < compare.deltas.getRowCount(t); r++) {
					if (compare.deltas.getRowName(t, r).endsWith("Order")) order = compare.deltas.getStatus(t, r);
					if (compare.deltas.getRowName(t, r).endsWith("Vip")) vip = compare.deltas.getStatus(t, r);
				}
			}
			assertEquals(MappingFiles.STATUS_ADDED, order);
			assertEquals(MappingFiles.STATUS_COMMON, vip);
		} finally {
			// Disposing in finally closes the window even when an assertion above fails.
			SwingUtilities.invokeAndWait(() -> frame.dispose());
		}
	}

	@Test
	void droppedFilesBecomeTheProjectFiles() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		Path xmi = write("dropped.xmi", "");
		Path metrics = dir.resolve("mine.xml");
		Files.write(metrics, "<metrics/>".getBytes(StandardCharsets.UTF_8));
		Path trans = dir.resolve("trans.xml");
		Files.write(trans, "<xmitransformations/>".getBytes(StandardCharsets.UTF_8));
		String[] message = new String[2];
		SwingUtilities.invokeAndWait(() -> {
			ProjectSettingsDialog dialog = new ProjectSettingsDialog(null);
			message[0] = dialog.acceptFiles(new java.io.File[] { metrics.toFile(), xmi.toFile(), trans.toFile() });
			message[1] = dialog.acceptFiles(new java.io.File[] { dir.toFile() });
			dialog.dispose();
		});
		AppSettings settings = AppSettings.getInstance();
		// Both flags are read first and then set back to true before any assertion runs, so the
		// shared singleton gets them back even on failure; the captured values must show that the
		// drop cleared both.
		boolean ownMetrics = !settings.isUseMetricsFile(), ownTrans = !settings.isUseXmiTransFile();
		settings.setUseMetricsFile(true);
		settings.setUseXmiTransFile(true);
		assertEquals(xmi.toString(), settings.getXmiSourceFile());
		assertEquals(metrics.toString(), settings.getMetricsFile());
		assertEquals(trans.toString(), settings.getXmiTransFile());
		assertTrue(ownMetrics && ownTrans && settings.isUseMetaFile());
		// The message lists the dropped names in drop order; dropping only a folder yields null.
		assertEquals("Project files: mine.xml, dropped.xmi, trans.xml", message[0]);
		assertEquals(null, message[1]);
	}

	/** Returns the number of rows of the table that holds the named element. */
	private static int rows(ReportModel table, String element) {
		for (int t = 0; t < table.getTableCount(); t++) {
			for (int r = 0; r < table.getRowCount(t); r++) {
				// endsWith lets a qualified row name match a bare class name; the first hit
				// returns its table's row count.
				if (table.getRowName(t, r).endsWith(element)) return table.getRowCount(t);
			}
		}
		return -1;
	}

	/** Writes a design with two classes and the given extra elements. */
	private Path write(String name, String extra) throws Exception {
		// One model Shop with package orders holding Customer, with one attribute and one
		// operation, and Vip, which generalizes Customer through its id c1; extra goes after Vip
		// inside orders.
		Path xmi = dir.resolve(name);
		Files.write(xmi, ("<?xml version=\"1.0\"?>\n"
				+ "<xmi:XMI xmi:version=\"2.1\" xmlns:xmi=\"http://schema.omg.org/spec/XMI/2.1\""
				+ " xmlns:uml=\"http://schema.omg.org/spec/UML/2.1\">\n"
				+ "<uml:Model xmi:id=\"m\" name=\"Shop\">\n"
				+ "<packagedElement xmi:type=\"uml:Package\" xmi:id=\"p\" name=\"orders\">\n"
				+ "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Customer\">\n"
				+ "<ownedAttribute xmi:id=\"a1\" name=\"name\"/>\n"
				+ "<ownedOperation xmi:id=\"o1\" name=\"getName\"/>\n"
				+ "</packagedElement>\n"
				+ "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"c2\" name=\"Vip\">\n"
				+ "<generalization xmi:id=\"g\" general=\"c1\"/>\n"
				+ "</packagedElement>\n" + extra
				+ "</packagedElement>\n"
				+ "</uml:Model>\n</xmi:XMI>\n").getBytes(StandardCharsets.UTF_8));
		return xmi;
	}
}
