/*
 * Builds the design described in the class comment, with known metric values, violations, cycles
 * and relations. The metamodel and metric texts are written to files in the given directory and
 * read through ProjectFileSetLoader, while the elements are created directly in code rather than
 * read from XMI. The steps must run in order: the metamodel first because the store and model
 * depend on it, then the elements, then resolveReferences to turn the stored names into
 * references, and only then the engine. Tests get either the engine alone, values through value(),
 * or the load error text through readError.
 */
package com.misazo.metrics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.xml.sax.helpers.DefaultHandler;

import com.misazo.config.ProjectFileSetLoader;
import com.misazo.model.MetaModel;
import com.misazo.model.Model;
import com.misazo.model.ModelElement;

/**
 * A small design with known metric values, violations, cycles and relations,
 * read through the program's own loaders from temporary files.
 * <pre>
 * package p: A (attributes a1 public, a2 private; uses B), B (parent A; uses C),
 *            C (uses B; exempt from NoCycle), D (parent B; uses A twice), E
 * </pre>
 */
public class TestDesign {

	/**
	 * Reference attributes parent and uses are marked ref and multiple, so one class may hold
	 * several. Their values are element names until they are resolved.
	 */
	static final String METAMODEL = "<metamodel>"
			+ "<type name='package'><attribute name='name'/></type>"
			+ "<type name='class'><attribute name='name'/><attribute name='exempt'/>"
			+ "<attribute name='parent' ref='true' multiple='true'/>"
			+ "<attribute name='uses' ref='true' multiple='true'/></type>"
			+ "<type name='attribute'><attribute name='name'/><attribute name='visibility'/></type>"
			+ "</metamodel>";

	/**
	 * Tests add definitions by replacing "</metrics>", so the text must contain that tag exactly
	 * once, at its end. The exemptions entry lets a class's exempt attribute name the rules it is
	 * excused from.
	 */
	static final String METRICS = "<metrics>"
			+ "<metric name='NumAttr' domain='class' category='Size'>"
			+ "<description>The number of attributes. See <a href='metric://class/NumPub/'>NumPub</a>.</description>"
			+ "<count target='attribute'/></metric>"
			+ "<metric name='NumPub' domain='class'><description>Public attributes.</description>"
			+ "<count target='attribute' condition=\"visibility = 'public'\"/></metric>"
			+ "<set name='Parents' domain='class'><elements relation='parent'/></set>"
			+ "<set name='Used' domain='class'><elements relation='uses' multiset='true'/></set>"
			+ "<metric name='DIT' domain='class' category='Inheritance'><description>Depth.</description>"
			+ "<depth relation='parent'/></metric>"
			+ "<metric name='NOC' domain='class'><description>Children.</description>"
			+ "<count relation=\"referrers('parent')\"/></metric>"
			+ "<metric name='Total' domain='class'><description>Sum.</description>"
			+ "<expression value='NumAttr + NOC * 2 - size(Parents)'/></metric>"
			+ "<metric name='Ancestors' domain='class'><description>All ancestors.</description>"
			+ "<count relation='parent' recursive='true'/></metric>"
			+ "<metric name='Comp' domain='class'><description>Component size.</description>"
			+ "<connectedcomponents relation='uses'/></metric>"
			+ "<metric name='ClassAttr' domain='package'><description>Attributes of classes.</description>"
			+ "<sum target='class' value='NumAttr'/></metric>"
			+ "<rule name='LargeClass' domain='class' category='Size' severity='high' applies='design, code'>"
			+ "<description>Too many attributes.</description>"
			+ "<violation condition='NumAttr &gt; 1' value='NumAttr'/></rule>"
			+ "<rule name='NoCycle' domain='class' category='Coupling' severity='low'>"
			+ "<description>No cycles.</description><cycle nodes='uses'/></rule>"
			+ "<rule name='Off' domain='class' enabled='false'><description>Off.</description>"
			+ "<violation condition='true'/></rule>"
			+ "<exemptions domain='class' rules='exempt'/>"
			+ "<matrix name='Uses' from='class' to='class'><description>Uses.</description>"
			+ "<elements relation='uses'/></matrix>"
			+ "<term name='Coupling'><description>How much elements depend on others.</description></term>"
			+ "<reference name='R1'><description>J. Doe: A book. Second sentence.</description></reference>"
			+ "</metrics>";

	final MetaModel metaModel = new MetaModel();
	final Model model;
	final MetricStore store;
	final MetricsEngine engine;
	/**
	 * Elements keyed by their name. Names must stay unique, because a second element with the same
	 * name would replace the first in this map.
	 */
	final HashMap<String, ModelElement> elements = new HashMap<>();

	TestDesign(Path dir) throws Exception {
		this(dir, METRICS);
	}

	/**
	 * Each step depends on the one before: the store needs the loaded metamodel, the elements need
	 * the model, and the engine needs the resolved model.
	 */
	TestDesign(Path dir, String metrics) throws Exception {
		ProjectFileSetLoader loader = new ProjectFileSetLoader();
		load(loader, dir, "metamodel.xml", METAMODEL, metaModel.getSAXParserHandler());
		store = new MetricStore(metaModel);
		load(loader, dir, "metrics.xml", metrics, store.getSAXParserHandler());
		model = new Model(metaModel);
		ModelElement p = add("package", "p", null);
		ModelElement a = add("class", "A", p);
		add("attribute", "a1", a).addValue("visibility", "public");
		add("attribute", "a2", a).addValue("visibility", "private");
		// The reference is stored as the plain name "B" and linked to B's element only at
		// resolveReferences.
		a.addValue("uses", "B");
		ModelElement b = add("class", "B", p);
		b.addValue("parent", "A");
		b.addValue("uses", "C");
		ModelElement c = add("class", "C", p);
		c.addValue("uses", "B");
		c.addValue("exempt", "NoCycle");
		ModelElement d = add("class", "D", p);
		d.addValue("parent", "B");
		d.addValue("uses", "A");
		// Adding A twice gives D's multiset Used a count of 2 and the Uses matrix a cell of 2.
		d.addValue("uses", "A");
		add("class", "E", p);
		// Runs after every element exists, because C uses B and B uses C, so neither could be
		// resolved while the other was missing.
		model.resolveReferences();
		engine = new MetricsEngine(store, model);
	}

	/**
	 * Writes the text to a file under dir and loads it. A second call with the same name
	 * overwrites the earlier file.
	 */
	private static void load(ProjectFileSetLoader loader, Path dir, String name, String text,
			DefaultHandler handler) throws Exception {
		Path file = dir.resolve(name);
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		loader.load(file.toString(), handler);
	}

	/**
	 * Sets the name attribute as well as the element name, so conditions and names in expressions
	 * can read it. The element is also recorded for lookup by name.
	 */
	private ModelElement add(String type, String name, ModelElement owner) {
		ModelElement element = model.createElement(metaModel.getType(type), name, owner);
		element.addValue("name", name);
		elements.put(name, element);
		return element;
	}

	/**
	 * @param dir A directory for the definition files.
	 * @return The metrics engine of the design.
	 */
	public static MetricsEngine engine(Path dir) throws Exception {
		return new TestDesign(dir).engine;
	}

	/**
	 * Finds the metric definition through the element's own type, so the same metric name can mean
	 * different metrics on different types.
	 */
	Object value(String element, String metric) throws MisaZoException {
		ModelElement e = elements.get(element);
		return engine.getMetricValue(e, store.getMetric(e.getType(), metric));
	}

	/**
	 * Returns null when the design and definitions load, otherwise the message of the exception
	 * that stopped construction.
	 */
	static String readError(Path dir, String metrics) throws IOException {
		try {
			new TestDesign(dir, metrics);
			return null;
		} catch (Exception ex) {
			return ex.getMessage();
		}
	}
}
