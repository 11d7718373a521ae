/*
 * Checks each result view of the main window the way the window refreshes it. The view fills a
 * fresh ResultSet with its requests, a CalculationRunner calculates the design synchronously on
 * the test thread, and the view is refreshed with the runner on the event thread. One window is
 * launched for the whole class and shared by all tests. Every test first points the AppSettings
 * singleton back at the common design, because one test changes it. The helpers turn tables into
 * text rows and search component trees, so the assertions can compare plain strings.
 */
package com.misazo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.misazo.config.AppSettings;
import com.misazo.graphs.CycleRuleAnalyzer;
import com.misazo.graphs.ErrorSink;
import com.misazo.graphs.MappingFiles;
import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ResultSet;

/**
 * Each result view, refreshed the way the main window does it: the view asks for its work
 * (prepareSettings), the design is calculated, the view shows the results (refreshWithResults).
 * The views are those of the main window. Needs a display, e.g. xvfb-run.
 */
class ResultViewsTest {

	/**
	 * Static, so the whole class shares one folder and the design written in openWindow stays for
	 * every test.
	 */
	@TempDir
	static Path dir;

	static Path design;

	static MainFrame frame;

	@BeforeAll
	static void openWindow() throws Exception {
		// Written before the headless check, so the design exists either way; without a display
		// frame stays null and closeWindow does nothing.
		design = write("shop.xmi", "");
		if (GraphicsEnvironment.isHeadless()) return;
		SwingUtilities.invokeAndWait(() -> MainFrame.launch());
		frame = UiUtils.mainWindow;
	}

	@AfterAll
	static void closeWindow() throws Exception {
		if (frame != null) SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	/** Returns the window's view of the given class. */
	static <T extends View> T view(Class<T> type) {
		// Returns the first view of that class in the window's order; if there is none, the test
		// fails.
		for (View v : frame.views) if (type.isInstance(v)) return type.cast(v);
		throw new AssertionError(type);
	}

	@BeforeEach
	void needsDisplay() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		// Reset before each test because the relation matrix test switches the source to another
		// design.
		AppSettings.getInstance().setXmiSourceFile(design.toString());
	}

	/** Lets the view ask for its work, calculates the design and refreshes the view with it. */
	static CalculationRunner show(View view) throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.showView(view));
		ResultSet settings = new ResultSet(AppSettings.getInstance());
		// Clearing the requests leaves only those the view adds in prepareSettings.
		settings.clearRequests();
		SwingUtilities.invokeAndWait(() -> view.prepareSettings(settings));
		CalculationRunner calculation = new CalculationRunner(new ErrorSink() { }, AppSettings.getInstance());
		// On failure the runner's log becomes the assertion message.
		assertTrue(calculation.runCalculation(settings), calculation.getLog());
		SwingUtilities.invokeAndWait(() -> view.refreshWithResults(calculation));
		return calculation;
	}

	/** Returns the rows of a table as text, each row its cells joined by blanks. */
	static List<String> rows(JTable table) {
		List<String> rows = new ArrayList<String>();
		for (int r = 0; r < table.getRowCount(); r++) {
			StringBuilder row = new StringBuilder();
			for (int c = 0; c < table.getColumnCount(); c++) {
				// Each cell is trimmed and cells after the first are preceded by one blank, so
				// empty cells still count: Shop followed by two empty cells becomes "Shop  ", and
				// a null cell becomes "null".
				row.append(c == 0 ? "" : " ").append(String.valueOf(table.getValueAt(r, c)).trim());
			}
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	void metricTablesShowTheValuesPerElementType() throws Exception {
		MetricTableView view = view(MetricTableView.class);
		show(view);
		assertEquals(List.of("Shop.orders", "Shop.billing"), rows(view.table.nameTable));
		// 3 and 1 match the classes in orders (Customer, Vip, Order) and in billing (Invoice).
		assertEquals(List.of("3 0", "1 0"), rows(view.table.metricTable));
	}

	@Test
	void histogramShowsTheStatisticsOfTheFirstMetric() throws Exception {
		HistogramPanel view = view(HistogramPanel.class);
		show(view);
		assertEquals("NumCls", view.metricCombo.getSelectedItem());
		List<String> stats = rows(view.detailPanel.table);
		// Max 3, Min 1 and Count 2 follow from the two packages holding three classes and one
		// class.
		assertTrue(stats.contains("Max 3") && stats.contains("Min 1") && stats.contains("Count 2"), stats.toString());
		// checking for another type's distribution leaves the shown one as it is
		boolean[] found = new boolean[1];
		SwingUtilities.invokeAndWait(() -> found[0] = view.getActions()[0].canShow("class", "NumAttr"));
		assertTrue(found[0]);
		assertEquals("NumCls", view.metricCombo.getSelectedItem());
	}

	@Test
	void kiviatShowsTheFirstElementAgainstThePercentiles() throws Exception {
		KiviatPanel view = view(KiviatPanel.class);
		show(view);
		// Row 0 of the selected type is the element shown first, package orders.
		assertEquals("Shop.orders", view.dataSet.getRowName(view.selectedType, 0));
		// orders has the most classes of both packages: above the 99th percentile
		assertTrue(rows(view.percentileTable).get(0).startsWith("99th: 1 true"), rows(view.percentileTable).toString());
		// checking for an element of another type leaves the shown one as it is
		boolean[] found = new boolean[1];
		SwingUtilities.invokeAndWait(() -> found[0] = view.getActions()[0].canShow("class", "Shop.orders.Vip"));
		assertTrue(found[0]);
		assertEquals("Shop.orders", view.dataSet.getRowName(view.selectedType, 0));
	}

	@Test
	void ruleCheckerShowsOnlyTheViolationsOfTheFilteredRules() throws Exception {
		RuleCheckerView view = view(RuleCheckerView.class);
		// The filter is set before show, so prepareSettings runs with it already in place.
		view.filterField.setText("DependencyCycle");
		show(view);
		// Order depends on Invoice and Invoice on Order through the two dependencies in the
		// design, so both classes are listed; the 2 agrees with the two classes in that cycle.
		assertEquals(List.of("Shop.orders.Order", "Shop.billing.Invoice"), rows(view.elementTable.nameTable));
		assertTrue(rows(view.elementTable.metricTable).get(0).startsWith("DependencyCycle 2 "));
	}

	@Test
	void comparisonShowsTheAddedElements() throws Exception {
		// The extra class lands in package billing after Invoice, so its qualified name is
		// Shop.billing.Extra.
		Path second = write("shop2.xmi", "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"c9\" name=\"Extra\"/>\n");
		// no element mappings: the designs are matched by element name
		AppSettings.getInstance().setMappings(new ArrayList<String>(), new ArrayList<String>());
		DesignComparisonView view = view(DesignComparisonView.class);
		view.designChooser.setItems(second.toString(), new ArrayList<String>());
		show(view);
		// The deltas are set some time after refreshWithResults returns, so they are polled every
		// 100 ms for at most 30 seconds, each read on the event thread.
		long end = System.currentTimeMillis() + 30000;
		MappingFiles[] deltas = new MappingFiles[1];
		while (deltas[0] == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> deltas[0] = view.deltas);
		}
		int added = 0;
		for (int t = 0; t < deltas[0].getTableCount(); t++) {
			for (int r = 0; r < deltas[0].getRowCount(t); r++) {
				// Every added row must be Extra, and the count below allows only one, since the
				// two designs differ only in that class.
				if (deltas[0].getStatus(t, r) == MappingFiles.STATUS_ADDED) {
					assertEquals("Shop.billing.Extra", deltas[0].getRowName(t, r));
					added++;
				}
			}
		}
		assertEquals(1, added);
	}

	@Test
	void relationMatrixShowsTheDependencies() throws Exception {
		RelationMatrixView view = view(RelationMatrixView.class);
		show(view);
		assertEquals("ClassDependencies", view.matrixSelector.getSelectedItem());
		List<String> from = rows(view.rowLabelTable);
		List<String> cells = rows(view.matrixTable);
		// Both classes must appear as matrix rows, and each row must hold a 1 for its dependency.
		int invoice = from.indexOf("Shop.billing.Invoice");
		int order = from.indexOf("Shop.orders.Order");
		assertTrue(invoice >= 0 && order >= 0, from.toString());
		assertTrue(cells.get(invoice).contains("1") && cells.get(order).contains("1"), cells.toString());
		// the second matrix shown, then a design without generalizations has only the first
		SwingUtilities.invokeAndWait(() -> view.matrixSelector.setSelectedIndex(1));
		Path noGeneralization = write("nogen.xmi", "");
		// write always includes Vip's generalization, so it is cut from the file text afterwards
		// to get a design without one.
		Files.writeString(noGeneralization, Files.readString(noGeneralization).replace("<generalization xmi:id=\"g\" general=\"c1\"/>", ""));
		AppSettings.getInstance().setXmiSourceFile(noGeneralization.toString());
		show(view);
		assertEquals(1, view.matrixSelector.getItemCount());
	}

	@Test
	void descriptiveStatisticsShowOneRowPerMetric() throws Exception {
		DescriptiveStatsView view = view(DescriptiveStatsView.class);
		show(view);
		assertEquals(List.of("NumCls", "NumInterf"), rows(view.table.nameTable));
		// 4.0, 2 and 2.0 agree with the sum, count and mean of the class counts 3 and 1 of the two
		// packages.
		assertTrue(rows(view.table.metricTable).get(0).startsWith("4.0 2 2.0 "), rows(view.table.metricTable).toString());
	}

	@Test
	void graphStructuresShowTheCycleAndTheComponents() throws Exception {
		GraphStructView view = view(GraphStructView.class);
		show(view);
		TreeModel tree = view.cyclesTab.ruleTree.getModel();
		Object root = tree.getRoot();
		List<String> inCycle = new ArrayList<String>();
		for (int i = 0; i < tree.getChildCount(root); i++) {
			// The cast relies on the root's children being CycleResult nodes; only those in a
			// cycle are collected.
			CycleRuleAnalyzer.CycleResult node = (CycleRuleAnalyzer.CycleResult) tree.getChild(root, i);
			if (node.isInCycle()) inCycle.add(node.toString());
		}
		assertEquals(List.of("Shop.orders.Order", "Shop.billing.Invoice"), inCycle);
		// the components tree table: the packages above the classes have empty cells
		JTable components = view.componentsTab.treeNavigator.treeTable;
		SwingUtilities.invokeAndWait(() -> {
			// getRowCount is read again on each pass, so rows that appear when a row expands are
			// reached and expanded in the same loop.
			for (int r = 0; r < components.getRowCount(); r++) view.componentsTab.treeNavigator.treeTable.getTree().expandRow(r);
		});
		assertEquals(List.of("Shop  ", "orders  ", "Customer 1 1", "Vip 2 1", "Order 3 2", "billing  ", "Invoice 3 2"),
				rows(components));
		// the navigator's next button moves on to the next element and shows its component
		JButton next = null;
		// The button is found by its tooltip in the panel returned by createMainPanel, and it is
		// clicked on the event thread.
		for (JButton b : find(view.createMainPanel(), JButton.class)) if ("Show next element".equals(b.getToolTipText())) next = b;
		SwingUtilities.invokeAndWait(next::doClick);
		TreeModel members = view.componentsTab.metricTree.getModel();
		assertEquals("Shop.orders.Vip", members.getChild(members.getRoot(), 0).toString());
	}

	@Test
	void modelShowsTheElementsWithTheirAttributes() throws Exception {
		ModelDumpPanel view = view(ModelDumpPanel.class);
		show(view);
		List<JTable> tables = find(view.createMainPanel(), JTable.class);
		assertEquals(List.of("Shop.orders", "Shop.billing"), rows(tables.get(0)));
		// The first row holds the ids p and m and the name orders, as written in the design.
		assertTrue(rows(tables.get(1)).get(0).startsWith("p m orders"), rows(tables.get(1)).toString());
	}

	@Test
	void catalogGoesBackToTheEarlierDefinition() throws Exception {
		CatalogView view = view(CatalogView.class);
		show(view);
		ElementSearchOption[] actions = view.getActions();
		JEditorPane details = find(view.createMainPanel(), JEditorPane.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			// NumAttr is shown first and EmptyClass second, so the back button has an earlier
			// definition to return to.
			actions[0].show("class", "NumAttr");
			actions[1].show("class", "EmptyClass");
		});
		assertTrue(details.getText().contains("<b>Name:</b> EmptyClass"), details.getText());
		JButton back = null;
		for (JButton b : find(view.createSidePanel(), JButton.class)) if (b.getToolTipText().startsWith("Back")) back = b;
		SwingUtilities.invokeAndWait(back::doClick);
		assertTrue(details.getText().contains("<b>Name:</b> NumAttr"), details.getText());
	}

	@Test
	void logShowsTheCalculationLog() throws Exception {
		LogView view = view(LogView.class);
		CalculationRunner calculation = show(view);
		SwingUtilities.invokeAndWait(() -> LogRegistry.getInstance().reportProgress(calculation.getLog()));
		assertTrue(view.logArea.getText().contains("Extracted"), view.logArea.getText());
		assertTrue(view.saveButton.isEnabled());
	}

	@Test
	void eachTableViewSavesItsOwnTables() throws Exception {
		AppSettings.getInstance().setExportOneFile(true);
		// Each pair names a view and a text that its saved file must contain; views not named here
		// are skipped.
		String[][] expected = { { "Metric Data Tables", "NumInterf" }, { "Rule Checker", "DependencyCycle" },
				{ "Relation Matrices", "ClassDependencies" }, { "Descriptive Statistics", "StdDev" },
				{ "Model", "XMI id" } };
		for (View view : frame.views) {
			for (String[] pair : expected) {
				if (!pair[0].equals(view.getName())) continue;
				show(view);
				JButton save = null;
				for (JButton b : find(view.createSidePanel(), JButton.class)) {
					// Buttons without a tooltip are skipped; the last button whose tooltip starts
					// with Save is used.
					if (b.getToolTipText() != null && b.getToolTipText().startsWith("Save")) save = b;
				}
				Path target = dir.resolve(view.getName().replace(' ', '_'));
				// DialogsTest.answering clicks Save and answers the file dialog with the target,
				// named after the view with underscores in place of blanks.
				DialogsTest.answering(save::doClick, DialogsTest.choose(target.toFile()));
				Path written = null;
				// The glob on the target's name finds the file even if the save appends a suffix;
				// with several matches, the last one listed is checked.
				for (Path f : Files.newDirectoryStream(dir, target.getFileName() + "*")) written = f;
				assertTrue(written != null && Files.readString(written).contains(pair[1]), view.getName());
			}
		}
	}

	/** Returns the components of the given class inside a container, in layout order. */
	static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth-first: a matching component is added before the matches inside it, and components
		// that are themselves containers, such as panels and tables, are searched too.
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(find((Container) c, type));
		}
		return found;
	}

	/** Writes a design of two packages whose classes depend on each other, with extra elements. */
	static Path write(String name, String extra) throws Exception {
		Path xmi = dir.resolve(name);
		// Package orders holds Customer with one attribute, Vip generalizing Customer, and Order
		// with one operation; package billing holds Invoice with one operation. Dependencies d2
		// (Order to Invoice) and d1 (Invoice to Order) form a cycle, and extra goes after Invoice
		// inside billing.
		Files.write(xmi, ("<?xml version=\"1.0\"?>\n"
				+ "<xmi:XMI xmi:version=\"2.1\" xmlns:xmi=\"http://schema.omg.org/spec/XMI/2.1\""
				+ " xmlns:uml=\"http://schema.omg.org/spec/UML/2.1\">\n"
				+ "<uml:Model xmi:id=\"m\" name=\"Shop\">\n"
				+ "<packagedElement xmi:type=\"uml:Package\" xmi:id=\"p\" name=\"orders\">\n"
				+ "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Customer\">\n"
				+ "<ownedAttribute xmi:id=\"a1\" name=\"name\"/>\n"
				+ "</packagedElement>\n"
				+ "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"c2\" name=\"Vip\">\n"
				+ "<generalization xmi:id=\"g\" general=\"c1\"/>\n"
				+ "</packagedElement>\n"
				+ "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"c3\" name=\"Order\">\n"
				+ "<ownedOperation xmi:id=\"o1\" name=\"pay\"/>\n"
				+ "</packagedElement>\n"
				+ "<packagedElement xmi:type=\"uml:Dependency\" xmi:id=\"d2\" client=\"c3\" supplier=\"c4\"/>\n"
				+ "</packagedElement>\n"
				+ "<packagedElement xmi:type=\"uml:Package\" xmi:id=\"q\" name=\"billing\">\n"
				+ "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"c4\" name=\"Invoice\">\n"
				+ "<ownedOperation xmi:id=\"o2\" name=\"send\"/>\n"
				+ "</packagedElement>\n" + extra
				+ "<packagedElement xmi:type=\"uml:Dependency\" xmi:id=\"d1\" client=\"c4\" supplier=\"c3\"/>\n"
				+ "</packagedElement>\n"
				+ "</uml:Model>\n</xmi:XMI>\n").getBytes(StandardCharsets.UTF_8));
		return xmi;
	}
}
