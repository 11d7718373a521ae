/*
 * Checks rule violations, the relation matrix, and the cycle and connected-component views against
 * the fixed design that TestDesign builds in a temporary directory. The violations helper pushes a
 * filter into a ViolationTableModel, checks the rules, and flattens every row of every table into
 * one sorted string, so row order never matters. The model field is created on first use and then
 * kept for the rest of the test, so later filters in one test run against the same model. Errors
 * records each reported message so tests can assert on the exact text.
 */
package com.misazo.graphs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.misazo.metrics.MatrixEngine;
import com.misazo.metrics.MetricsEngine;
import com.misazo.metrics.RuleEngine;
import com.misazo.metrics.TestDesign;

class RulesMatricesGraphsTest {

	@TempDir
	Path dir;

	/**
	 * Joins each message with its cause's message after " / ", so a test can match text from
	 * either part.
	 */
	static class Errors extends ErrorSink {
		final List<String> messages = new ArrayList<>();

		@Override
		public void printErrors(List<ErrorEntry> errors) {
			for (ErrorEntry e : errors) {
				messages.add(e.getMessage() + (e.getCause() == null ? "" : " / " + e.getCause().getMessage()));
			}
		}
	}

	/** One checker per test, checking again with each new filter. */
	private ViolationTableModel model;

	/**
	 * Returns null when the filter is rejected or checking fails. Otherwise it returns one entry
	 * per row, built from columns 0, 1 and 3 (rule, value and severity, e.g. "Class p.A
	 * LargeClass=2 high"), and skips column 2.
	 */
	private String violations(MetricsEngine engine, String filter, Errors sink) {
		if (model == null) {
			model = new ViolationTableModel(new RuleEngine(engine));
		}
		// The || short-circuits, so the rules are checked only after the filter has been accepted.
		if (!model.applyRuleFilter(sink, filter) || !model.checkRules(sink, 0, 100)) {
			return null;
		}
		// The TreeSet sorts the rows and drops any that repeat, so the result does not depend on
		// table or row order.
		TreeSet<String> result = new TreeSet<>();
		for (int t = 0; t < model.getTableCount(); t++) {
			for (int r = 0; r < model.getRowCount(t); r++) {
				result.add(model.getTableName(t) + " " + model.getRowName(t, r) + " " + model.getValue(t, r, 0)
						+ "=" + model.getValue(t, r, 1) + " " + model.getValue(t, r, 3));
			}
		}
		return result.toString();
	}

	@Test
	void rulesFindExactlyTheKnownViolations() throws Exception {
		MetricsEngine engine = TestDesign.engine(dir);
		Errors sink = new Errors();
		// C is on the cycle B-C too but exempted from NoCycle; the disabled rule Off is not checked
		assertEquals("[Class p.A LargeClass=2 high, Class p.B NoCycle=2 low]", violations(engine, "", sink));
		// "Size" matches LargeClass through its category, and "code" matches it through its areas
		// "design, code".
		assertEquals("[Class p.A LargeClass=2 high]", violations(engine, "Size", sink));
		// "not high" drops LargeClass. NoCycle declares no areas, so it applies to every area and
		// "design" matches it.
		assertEquals("[Class p.B NoCycle=2 low]", violations(engine, "not high and (design or NoCycle)", sink));
		assertEquals("[Class p.A LargeClass=2 high]", violations(engine, "code", sink));
		assertTrue(sink.messages.isEmpty(), sink.messages.toString());
	}

	@Test
	void malformedFiltersOrFiltersNamingNoRuleReportAnError() throws Exception {
		MetricsEngine engine = TestDesign.engine(dir);
		// Each case expects a null result and exactly one message that contains the given
		// fragment.
		String[][] cases = {
			{ "Size and", "operand missing" },
			{ "Size or Nothing or Else", "names no rule, category, severity or area: Nothing, Else" },
			{ "size(Size)", "function 'size' is not allowed" },
		};
		for (String[] c : cases) {
			// A fresh sink per case keeps the message count at one. The model itself is reused
			// across cases.
			Errors sink = new Errors();
			assertEquals(null, violations(engine, c[0], sink), c[0]);
			assertEquals(1, sink.messages.size());
			assertTrue(sink.messages.get(0).contains(c[1]), sink.messages.get(0));
		}
	}

	@Test
	void relationMatrixHoldsExactlyTheKnownRelations() throws Exception {
		MatrixGraphSource matrices = new MatrixGraphSource(new MatrixEngine(TestDesign.engine(dir)));
		assertTrue(matrices.calculateMatrices(new Errors(), 0, 100));
		assertEquals(1, matrices.getTableCount());
		assertEquals("Uses", matrices.getTableName(0));
		TreeSet<String> entries = new TreeSet<>();
		for (int r = 0; r < matrices.getRowCount(0); r++) {
			for (int c = 0; c < matrices.getColumnCount(0); c++) {
				if (matrices.getValue(0, r, c) != null) {
					entries.add(matrices.getRowName(0, r) + ">" + matrices.getColumnName(0, c) + "="
							+ matrices.getValue(0, r, c));
				}
			}
		}
		// D uses A twice, so its cell holds 2. The cycle B-C appears as two cells, one in each
		// direction.
		assertEquals("[p.A>p.B=1, p.B>p.C=1, p.C>p.B=1, p.D>p.A=2]", entries.toString());
		// E relates to nothing and nothing to it: no row, no column; no element uses D
		assertEquals(4, matrices.getRowCount(0));
		// Rows are the four elements that use something (A-D). Columns are the three elements that
		// are used (A, B, C).
		assertEquals(3, matrices.getColumnCount(0));
	}

	@Test
	void cycleAndComponentStructuresAreBrowsable() throws Exception {
		MetricsEngine engine = TestDesign.engine(dir);
		CycleRuleAnalyzer cycles = new CycleRuleAnalyzer(engine);
		assertEquals(List.of("NoCycle (Class) - No cycles."), List.of(cycles.describeRules()));
		// With false, each child is an element whose first child is an element it uses. B and C
		// carry the cycle mark even though C is exempt from the rule.
		CycleRuleAnalyzer.CycleResult root = cycles.buildCycleResult(0, false);
		StringBuilder tree = new StringBuilder();
		for (int i = 0; i < root.childCount(); i++) {
			CycleRuleAnalyzer.CycleResult node = (CycleRuleAnalyzer.CycleResult) root.getChild(i);
			tree.append(node).append(node.isInCycle() ? "*" : "").append(">").append(node.getChild(0)).append(' ');
		}
		assertEquals("p.A>p.B p.B*>p.C p.C*>p.B p.D>p.A ", tree.toString());
		// With true, the direction is reversed: A's first child is D, which uses A.
		root = cycles.buildCycleResult(0, true);
		assertEquals("p.A", root.getChild(0).toString());
		assertEquals("p.D", ((CycleRuleAnalyzer.CycleResult) root.getChild(0)).getChild(0).toString());

		ConnectedComponentsMetrics components = new ConnectedComponentsMetrics(engine);
		assertEquals(List.of("Comp (Class) - Component size."), List.of(components.getMetricLabels()));
		ReportModel table = components.createTableModel();
		assertEquals("class", table.getTableDescription(0));
		// Row 4 is E. Column 1 gives its component size, 1, because no uses relation connects it
		// to anything.
		assertEquals("p.E 2 1", table.getRowName(0, 4) + " " + table.getValue(0, 4, 0) + " " + table.getValue(0, 4, 1));
		assertEquals(4, table.getValue(0, 0, 1));
		// Component tree for the four classes linked by uses. Each member's first child is an
		// element it uses.
		TreeNode component = components.getComponentTree(0, 1);
		assertEquals(4, component.getChildCount());
		TreeSet<String> members = new TreeSet<>();
		for (int i = 0; i < component.getChildCount(); i++) {
			TreeNode member = component.getChildAt(i);
			members.add(member + ">" + (member.getChildCount() == 0 ? "" : member.getChildAt(0).toString()));
		}
		assertEquals("[p.A>p.B, p.B>p.C, p.C>p.B, p.D>p.A]", members.toString());
	}
}
