/*
 * Tests the metrics engine on TestDesign's hand-counted design. It covers table values, reuse of
 * cached sets, errors that name the failing metric, load errors in broken definition files, and
 * the MeasurementCatalog listing of every defined entry. Errors records each message and whether
 * finish was called, which lets a test tell a completed run from a failed one. Broken definitions
 * are made by inserting text before TestDesign.METRICS's closing tag.
 */
package com.misazo.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.misazo.graphs.ErrorEntry;
import com.misazo.graphs.ErrorSink;
import com.misazo.graphs.MeasurementCatalog;
import com.misazo.graphs.MetricDataModel;
import com.misazo.math.HashMultiSet;

class MetricsEngineTest {

	@TempDir
	Path dir;

	/**
	 * Also records whether finish was called, which separates a completed computeAll from one that
	 * stopped with errors.
	 */
	static class Errors extends ErrorSink {
		final List<String> messages = new ArrayList<>();
		boolean finished;

		@Override
		public void printErrors(List<ErrorEntry> errors) {
			for (ErrorEntry e : errors) {
				messages.add(e.getMessage() + (e.getCause() == null ? "" : " / " + e.getCause().getMessage()));
			}
		}

		@Override
		public void finish() {
			finished = true;
		}
	}

	@Test
	void metricTablesHoldTheValuesCountedByHand() throws Exception {
		MetricDataModel data = new MetricDataModel(new TestDesign(dir).engine);
		Errors sink = new Errors();
		// A successful run returns true and calls finish on the sink.
		assertTrue(data.computeAll(sink, 0, 100));
		assertTrue(sink.finished);
		assertEquals(2, data.getTableCount());
		assertEquals("Package", data.getTableName(0));
		assertEquals("p", data.getRowName(0, 0));
		// ClassAttr of p sums NumAttr over its classes: A has 2 and the others 0, giving 2.
		assertEquals(2, data.getValue(0, 0, 0));
		assertEquals("Class", data.getTableName(1));
		StringBuilder table = new StringBuilder();
		for (int c = 0; c < data.getColumnCount(1); c++) {
			table.append(data.getColumnName(1, c)).append(' ');
		}
		for (int r = 0; r < data.getRowCount(1); r++) {
			table.append('|').append(data.getRowName(1, r));
			for (int c = 0; c < data.getColumnCount(1); c++) {
				table.append(' ').append(data.getValue(1, r, c));
			}
		}
		// the internal set Parents has no column
		assertEquals("NumAttr NumPub DIT NOC Total Ancestors Comp "
				+ "|p.A 2 1 0 1 4 0 4|p.B 0 0 1 1 1 1 4|p.C 0 0 0 0 0 0 4"
				+ "|p.D 0 0 2 0 -1 2 4|p.E 0 0 0 0 0 0 1", table.toString());
	}

	@Test
	void setsAndValuesAreComputedOnceEach() throws Exception {
		TestDesign design = new TestDesign(dir);
		// Parents holds only the direct parent, so D's set is just B even though A is further up.
		Collection<?> parents = (Collection<?>) design.value("D", "Parents");
		assertEquals(List.of(design.elements.get("B")), new ArrayList<>(parents));
		// The multiset keeps both uses of A, so the size is 2, not 1.
		HashMultiSet<?> used = (HashMultiSet<?>) design.value("D", "Used");
		assertEquals(2, used.size());
		assertEquals(2, Collections.frequency(used, design.elements.get("A")));
		// a set is a new collection each time it is computed: the same one means it came from the cache
		assertTrue(used == design.value("D", "Used"));
	}

	@Test
	void unknownNamesAndSelfReferencesFailNamingTheMetric() throws Exception {
		// Adds a metric with an unknown name, two metrics that refer to each other, and a count
		// over a type that does not exist.
		String metrics = TestDesign.METRICS.replace("</metrics>",
				"<metric name='Bad' domain='class'><description>Bad.</description>"
				+ "<expression value='NumAttr + NoSuch'/></metric>"
				+ "<metric name='X' domain='class'><description>X.</description><expression value='Y'/></metric>"
				+ "<metric name='Y' domain='class'><description>Y.</description><expression value='X * 2'/></metric>"
				+ "<metric name='NoType' domain='class'><description>T.</description>"
				+ "<count target='nosuchtype'/></metric></metrics>");
		TestDesign design = new TestDesign(dir, metrics);
		MisaZoException ex = assertThrows(MisaZoException.class, () -> design.value("A", "Bad"));
		assertEquals("Bad", ex.getMetricEntry().getName());
		assertTrue(ex.getMessage().contains("metric Bad of class") && ex.getMessage().contains("'NoSuch'"),
				ex.getMessage());
		// X needs Y and Y needs X, so the engine reports the self-reference instead of recursing.
		ex = assertThrows(MisaZoException.class, () -> design.value("A", "X"));
		assertTrue(ex.getMessage().contains("refers to itself"), ex.getMessage());
		ex = assertThrows(MisaZoException.class, () -> design.value("A", "NoType"));
		assertTrue(ex.getMessage().contains("nosuchtype"), ex.getMessage());

		Errors sink = new Errors();
		// The failed run returns false and never calls finish. The first of its five messages is
		// for Bad.
		assertFalse(new MetricDataModel(design.engine).computeAll(sink, 0, 100));
		assertFalse(sink.finished);
		assertTrue(sink.messages.get(0).startsWith("Error calculating metric Bad of class"), sink.messages.get(0));
		assertEquals(5, sink.messages.size());
	}

	@Test
	void malformedDefinitionFilesFailToLoad() throws Exception {
		// Each fragment is placed inside the metrics root. readError returns the load exception's
		// message, or null if loading succeeds.
		String[][] cases = {
			{ "<metric name='M' domain='nosuch'><count/></metric>", "unknown element type 'nosuch'" },
			{ "<metric name='M' domain='class'><guess/></metric>", "unknown procedure <guess>" },
			{ "<metric name='M' domain='class'><description>d</description></metric>", "has no procedure" },
			{ "<metric domain='class'><count/></metric>", "needs the attribute 'name'" },
			{ "<metirc name='M' domain='class'><count/></metirc>", "unknown element <metirc>" },
			{ "<metric name='NumAttr' domain='class'><count/></metric>", "duplicate metric NumAttr" },
			{ "<rule name='R' domain='class'><violation condition='NumAttr &gt;'/></rule>", "operand missing" },
		};
		for (String[] c : cases) {
			String error = TestDesign.readError(dir, TestDesign.METRICS.replace("</metrics>", c[0] + "</metrics>"));
			assertTrue(error != null && error.contains(c[1]), c[0] + " -> " + error);
		}
	}

	@Test
	void catalogListsEveryEntryWithItsDescription() throws Exception {
		MeasurementCatalog catalog = new MeasurementCatalog(new TestDesign(dir).store);
		StringBuilder tables = new StringBuilder();
		for (int t = 0; t < catalog.getTableCount(); t++) {
			tables.append(catalog.getTableName(t)).append(catalog.getRowCount(t)).append(' ');
		}
		// Metrics counts the eight metric definitions, but not the two sets. Rules lists 2 of the
		// 3 rule definitions, leaving out the disabled Off.
		assertEquals("Metrics8 Rules2 Matrices1 Glossary1 References1 ", tables.toString());
		int row = catalog.findRowIndex(catalog.metricKey("class", "NumAttr"));
		assertEquals("NumAttr", catalog.getRowName(0, row));
		assertEquals("class", catalog.getValue(0, row, 0));
		assertEquals("Size", catalog.getValue(0, row, 1));
		assertEquals("The number of attributes.", catalog.getValue(0, row, 2));
		// The full description keeps the link to NumPub, written with double-quoted attributes.
		assertEquals("The number of attributes. See <a href=\"metric://class/NumPub/\">NumPub</a>.",
				catalog.getFullDescription(0, row));
		int rule = catalog.findRowIndex(catalog.ruleKey("class", "NoCycle"));
		assertTrue(catalog.getDetailHtml(1, rule).contains("<a href=\"glossary://Coupling//\">Coupling</a>"));
		// NoCycle declares no areas, so the catalog shows "all areas". LargeClass shows its own
		// list.
		assertEquals("all areas", catalog.getValue(1, rule, 3));
		assertEquals("design, code", catalog.getValue(1, catalog.findRowIndex(catalog.ruleKey("class", "LargeClass")), 3));
		// The reference row's column 0 holds the description only up to its second sentence.
		assertEquals("J. Doe: A book.", catalog.getValue(4, catalog.findRowIndex("ref://R1/"), 0));
	}
}
