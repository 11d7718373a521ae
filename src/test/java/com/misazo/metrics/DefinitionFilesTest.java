/*
 * Runs the shipped metamodel, XMI transformation and metric definition files, read through the
 * "MisaZoResource:" prefix, on small hand-written XMI designs. It compares a text dump of the
 * computed metric, violation and matrix tables with values counted by hand. analyze keeps a fixed
 * loading order: the metamodel comes first because the transformations, the store and the model
 * are all built on it. The transformations must be loaded before the XMIReader uses them, and the
 * design must be read before the MetricsEngine is created. dump turns any ReportModel into one
 * string, so a single assertion covers all tables.
 */
package com.misazo.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.misazo.config.ProjectFileSetLoader;
import com.misazo.graphs.ErrorSink;
import com.misazo.graphs.MatrixGraphSource;
import com.misazo.graphs.MetricDataModel;
import com.misazo.graphs.ReportModel;
import com.misazo.graphs.ViolationTableModel;
import com.misazo.model.MetaModel;
import com.misazo.model.Model;
import com.misazo.model.XMIReader;
import com.misazo.model.XMITransformations;

/** The shipped metric definition files on small designs counted by hand. */
class DefinitionFilesTest {

	@TempDir
	Path dir;

	/**
	 * Each stage must report success through its boolean result. The three dumps are concatenated
	 * in the order metrics, rules, matrices.
	 */
	private String analyze(String metaModelFile, String transFile, String metricsFile, String xmi)
			throws Exception {
		ProjectFileSetLoader loader = new ProjectFileSetLoader();
		MetaModel metaModel = new MetaModel();
		loader.load("MisaZoResource:" + metaModelFile, metaModel.getSAXParserHandler());
		XMITransformations transformations = new XMITransformations(metaModel);
		loader.load("MisaZoResource:" + transFile, transformations.getSAXParserHandler());
		MetricStore store = new MetricStore(metaModel);
		loader.load("MisaZoResource:" + metricsFile, store.getSAXParserHandler());
		Model model = new Model(metaModel);
		Path file = dir.resolve("design.xmi");
		Files.write(file, xmi.getBytes(StandardCharsets.UTF_8));
		loader.load(file.toString(), new XMIReader(transformations, model));
		MetricsEngine engine = new MetricsEngine(store, model);
		// An anonymous subclass that overrides nothing. The assertions here depend only on the
		// boolean results, not on what the sink records.
		ErrorSink sink = new ErrorSink() { };
		MetricDataModel metrics = new MetricDataModel(engine);
		assertTrue(metrics.computeAll(sink, 0, 100));
		ViolationTableModel rules = new ViolationTableModel(new RuleEngine(engine));
		assertTrue(rules.applyRuleFilter(sink, "") && rules.checkRules(sink, 0, 100));
		MatrixGraphSource matrices = new MatrixGraphSource(new MatrixEngine(engine));
		assertTrue(matrices.calculateMatrices(sink, 0, 100));
		return dump(metrics) + dump(rules) + dump(matrices);
	}

	/**
	 * Writes each table as "Name: col col..." and then one line per row. Only the first two
	 * columns are printed, with null or "" shown as "-", except for metric tables, which print
	 * every column. For example, the matrix row "M.A: - 1" means A has no entry for A and 1 for B,
	 * and the rule row "M.B: EmptyClass -" has an empty value.
	 */
	private static String dump(ReportModel data) {
		StringBuilder result = new StringBuilder();
		for (int t = 0; t < data.getTableCount(); t++) {
			result.append(data.getTableName(t)).append(':');
			for (int c = 0; c < data.getColumnCount(t); c++) {
				result.append(' ').append(data.getColumnName(t, c));
			}
			for (int r = 0; r < data.getRowCount(t); r++) {
				result.append("\n ").append(data.getRowName(t, r)).append(':');
				for (int c = 0; c < Math.min(2, data.getColumnCount(t)); c++) {
					result.append(' ').append(data.getValue(t, r, c) == null || "".equals(data.getValue(t, r, c)) ? "-" : data.getValue(t, r, c));
				}
				// The instanceof test stops rule and matrix tables after two columns, so their
				// category, severity and description stay out of the dump.
				for (int c = 2; c < data.getColumnCount(t) && data instanceof MetricDataModel; c++) {
					result.append(' ').append(data.getValue(t, r, c));
				}
			}
			result.append('\n');
		}
		return result.toString();
	}

	@Test
	void uml1DefinitionsCountTheDesign() throws Exception {
		String xmi = "<XMI xmi.version='1.2' xmlns:UML='org.omg.xmi.namespace.UML'><XMI.content>"
				+ "<UML:Model xmi.id='m' name='M'><UML:Namespace.ownedElement>"
				+ "<UML:Class xmi.id='a' name='A'><UML:Classifier.feature>"
				+ "<UML:Attribute xmi.id='a1' name='x' visibility='public'/>"
				+ "<UML:Operation xmi.id='o1' name='f' visibility='private'>"
				+ "<UML:BehavioralFeature.parameter><UML:Parameter xmi.id='p1' name='p' kind='in'/>"
				+ "<UML:Parameter xmi.id='p2' name='r' kind='return'/></UML:BehavioralFeature.parameter>"
				+ "</UML:Operation></UML:Classifier.feature></UML:Class>"
				+ "<UML:Class xmi.id='b' name='B'/>"
				+ "<UML:Class xmi.id='c' name='C'/>"
				+ "<UML:Dependency xmi.id='d1'><UML:Dependency.client><UML:Class xmi.idref='a'/></UML:Dependency.client>"
				+ "<UML:Dependency.supplier><UML:Class xmi.idref='b'/></UML:Dependency.supplier></UML:Dependency>"
				+ "<UML:Dependency xmi.id='d2'><UML:Dependency.client><UML:Class xmi.idref='b'/></UML:Dependency.client>"
				+ "<UML:Dependency.supplier><UML:Class xmi.idref='a'/></UML:Dependency.supplier></UML:Dependency>"
				+ "<UML:Generalization xmi.id='g'><UML:Generalization.child><UML:Class xmi.idref='c'/></UML:Generalization.child>"
				+ "<UML:Generalization.parent><UML:Class xmi.idref='a'/></UML:Generalization.parent></UML:Generalization>"
				+ "<UML:Association xmi.id='as'><UML:Association.connection>"
				+ "<UML:AssociationEnd xmi.id='e1'><UML:AssociationEnd.participant><UML:Class xmi.idref='a'/></UML:AssociationEnd.participant></UML:AssociationEnd>"
				+ "<UML:AssociationEnd xmi.id='e2'><UML:AssociationEnd.participant><UML:Class xmi.idref='c'/></UML:AssociationEnd.participant></UML:AssociationEnd>"
				+ "</UML:Association.connection></UML:Association>"
				+ "</UML:Namespace.ownedElement></UML:Model></XMI.content></XMI>";
		// Dependencies run A to B and B to A, so both get DependencyCycle with value 2 and both
		// have Dep_Out and Dep_In of 1. C generalizes A, which gives C a DIT of 1 and A a NOC of
		// 1. A's only operation is private, so NumPubOps is 0. f has one "in" and one "return"
		// parameter and is expected to count 1.
		assertEquals("Class: NumAttr NumOps NumPubOps Size DIT NOC Dep_Out Dep_In NumAssEl DepComp\n"
				+ " M.A: 1 1 0 2 0 1 1 1 1 2\n"
				+ " M.B: 0 0 0 0 0 0 1 1 0 2\n"
				+ " M.C: 0 0 0 0 1 0 0 0 1 1\n"
				+ "Operation: NumParam\n M.A.f: 1\n"
				+ "Class: Rule Value Category Severity Description\n"
				+ " M.A: DependencyCycle 2\n M.B: EmptyClass -\n M.B: DependencyCycle 2\n M.C: EmptyClass -\n"
				+ "Attribute: Rule Value Category Severity Description\n M.A.x: PublicAttribute -\n"
				+ "ClassDependencies: M.A M.B\n M.A: - 1\n M.B: 1 -\n"
				+ "ClassGeneralizations: M.A\n M.C: 1\n",
				analyze("metamodel.xml", "xmiTrans1_1.xml", "metrics.xml", xmi));
	}

	@Test
	void uml2DefinitionsCountTheDesign() throws Exception {
		String xmi = "<xmi:XMI xmi:version='2.1' xmlns:xmi='http://schema.omg.org/spec/XMI/2.1' "
				+ "xmlns:uml='http://schema.omg.org/spec/UML/2.1'><uml:Model xmi:id='m' name='M'>"
				+ "<packagedElement xmi:type='uml:Package' xmi:id='p' name='P'>"
				+ "<packagedElement xmi:type='uml:Class' xmi:id='a' name='A'>"
				+ "<ownedAttribute xmi:id='a1' name='x' visibility='public'/>"
				+ "<ownedAttribute xmi:id='e2' name='toC' type='c' association='as'/>"
				+ "<ownedOperation xmi:id='o1' name='f'><ownedParameter xmi:id='p1' name='r' direction='return'/>"
				+ "<ownedParameter xmi:id='p2' name='y'/></ownedOperation></packagedElement>"
				+ "<packagedElement xmi:type='uml:Class' xmi:id='c' name='C'><generalization xmi:id='g' general='a'/></packagedElement>"
				+ "<packagedElement xmi:type='uml:Interface' xmi:id='i' name='I'/>"
				+ "<packagedElement xmi:type='uml:Association' xmi:id='as' memberEnd='e1 e2'>"
				+ "<ownedEnd xmi:id='e1' name='toA' type='a' association='as'/></packagedElement>"
				+ "<packagedElement xmi:type='uml:Dependency' xmi:id='d' client='c' supplier='a'/>"
				+ "</packagedElement></uml:Model></xmi:XMI>";
		// Package P holds the classes A and C and the interface I, giving 2 and 1. The single
		// dependency runs from C to A, so only C has a row in ClassDependencies and no cycle rule
		// fires. f has one return parameter and one without a direction, and is expected to count
		// 1.
		assertEquals("Package: NumCls NumInterf\n M.P: 2 1\n"
				+ "Class: NumAttr NumOps NumPubOps Size DIT NOC Dep_Out Dep_In NumAssEl DepComp\n"
				+ " M.P.A: 1 1 1 2 0 1 0 1 1 2\n"
				+ " M.P.C: 0 0 0 0 1 0 1 0 1 2\n"
				+ "Interface: NumOps\n M.P.I: 0\n"
				+ "Operation: NumParam\n M.P.A.f: 1\n"
				+ "Class: Rule Value Category Severity Description\n M.P.C: EmptyClass -\n"
				+ "Property: Rule Value Category Severity Description\n M.P.A.x: PublicAttribute -\n"
				+ "ClassDependencies: M.P.A\n M.P.C: 1\n"
				+ "ClassGeneralizations: M.P.A\n M.P.C: 1\n",
				analyze("metamodel2.xml", "xmiTrans2_0.xml", "metrics2.xml", xmi));
	}
}
