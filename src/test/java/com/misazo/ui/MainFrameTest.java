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

/** Runs a calculation through the main window, as the toolbar button does. Needs a display. */
class MainFrameTest {

	@TempDir
	Path dir;

	@Test
	void calculationFillsTheShownViews() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		Path xmi = dir.resolve("shop.xmi");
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
				+ "</packagedElement>\n"
				+ "</packagedElement>\n"
				+ "</uml:Model>\n</xmi:XMI>\n").getBytes(StandardCharsets.UTF_8));
		AppSettings settings = AppSettings.getInstance();
		settings.setXmiSourceFile(xmi.toString());
		settings.setViewState("Model", 1);

		SwingUtilities.invokeAndWait(() -> MainFrame.launch());
		MainFrame frame = UiUtils.mainWindow;
		try {
			SwingUtilities.invokeAndWait(() -> frame.calculateMetrics());
			long end = System.currentTimeMillis() + 60000;
			boolean[] done = { false };
			while (!done[0] && System.currentTimeMillis() < end) {
				Thread.sleep(200);
				SwingUtilities.invokeAndWait(() -> done[0] = frame.dataCalculated && !frame.isBusy());
			}
			assertTrue(done[0], "calculation ended");
			assertTrue(frame.calculatedViews.contains(frame.views[0]));
			MetricTableView metrics = (MetricTableView) frame.views[0];
			ModelDumpPanel model = (ModelDumpPanel) frame.views[8];
			assertTrue(frame.calculatedViews.contains(model));
			int classes = -1;
			for (int t = 0; t < metrics.dataTable.getTableCount(); t++) {
				if (metrics.dataTable.getTableDescription(t).equalsIgnoreCase("class")) {
					classes = metrics.dataTable.getRowCount(t);
				}
			}
			assertEquals(2, classes);
			assertTrue(frame.getTitle().endsWith("MisaZo V2.5"));
		} finally {
			SwingUtilities.invokeAndWait(() -> frame.dispose());
		}
	}
}
