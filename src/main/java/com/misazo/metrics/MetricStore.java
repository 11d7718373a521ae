package com.misazo.metrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.misazo.model.MetaModel;
import com.misazo.model.MetaModelElement;

/**
 * The definitions of a metric definition file: metrics and sets per element
 * type, design rules and rule exemptions per element type, relation matrices,
 * glossary terms and literature references.
 * <p>
 * File format (element and attribute names; the data files
 * <code>metrics.xml</code> and <code>metrics2.xml</code> are examples):
 * <pre>
 * &lt;metrics&gt;
 *   &lt;metric name= domain= [category=] [internal="true"]&gt; description procedure &lt;/metric&gt;
 *   &lt;set name= domain= [internal="false"]&gt; description procedure &lt;/set&gt;
 *   &lt;rule name= domain= [category=] [severity=] [applies="a, b"] [enabled="false"]&gt;
 *       description procedure &lt;/rule&gt;
 *   &lt;exemptions domain= rules="expression"/&gt;
 *   &lt;matrix name= from="row type" to="column type"&gt; description procedure &lt;/matrix&gt;
 *   &lt;term name=&gt; description &lt;/term&gt;
 *   &lt;reference name=&gt; description &lt;/reference&gt;
 * &lt;/metrics&gt;
 * </pre>
 * A description is <code>&lt;description&gt;</code> with HTML text; its
 * first sentence is the brief description. A procedure is one element whose
 * name is the procedure and whose attributes are its parameters, see
 * {@link MetricsEngine} and {@link RuleEngine}.
 */
public class MetricStore {

	/** Procedure names allowed for each kind of definition. */
	private static final HashMap<String, List<String>> PROCEDURES = new HashMap<>();

	static {
		// A kind with an entry here must have exactly one procedure. Terms and references have
		// none and accept only a description.
		PROCEDURES.put("metric", Arrays.asList("count", "sum", "expression", "depth",
				"connectedcomponents"));
		PROCEDURES.put("set", Arrays.asList("elements"));
		PROCEDURES.put("rule", Arrays.asList("violation", "cycle"));
		PROCEDURES.put("matrix", Arrays.asList("elements"));
	}

	/** Procedure attributes that hold plain values, not expressions. */
	private static final List<String> PLAIN_ATTRIBUTES = Arrays.asList("target", "recursive",
			"multiset");

	private final MetaModel metaModel;
	private final HashMap<MetaModelElement, LinkedHashMap<String, Metric>> metrics = new HashMap<>();
	private final HashMap<MetaModelElement, LinkedHashMap<String, Rule>> rules = new HashMap<>();
	private final HashMap<MetaModelElement, Expression> exemptions = new HashMap<>();
	private final ArrayList<Matrix> matrices = new ArrayList<>();
	private final ArrayList<MetricEntry> glossary = new ArrayList<>();
	private final ArrayList<MetricEntry> references = new ArrayList<>();

	/**
	 * @param metaModel The metamodel whose element types the definitions name.
	 */
	public MetricStore(MetaModel metaModel) {
		this.metaModel = metaModel;
	}

	/**
	 * @return The SAX handler that reads a metric definition file into this
	 *         store.
	 */
	public DefaultHandler getSAXParserHandler() {
		return new Handler();
	}

	/**
	 * @return The metamodel of the definitions.
	 */
	public MetaModel getMetaModel() {
		return metaModel;
	}

	/**
	 * @param type An element type.
	 * @return The metrics and sets of the type, in file order.
	 */
	public Iterable<Metric> getMetrics(MetaModelElement type) {
		LinkedHashMap<String, Metric> map = metrics.get(type);
		return map == null ? Collections.<Metric>emptyList() : map.values();
	}

	/**
	 * @param type An element type.
	 * @param name A metric or set name.
	 * @return The metric or set of that name for the type, null if none.
	 */
	public Metric getMetric(MetaModelElement type, String name) {
		LinkedHashMap<String, Metric> map = metrics.get(type);
		return map == null ? null : map.get(name);
	}

	/**
	 * @param type An element type.
	 * @return The design rules of the type, in file order.
	 */
	public Collection<Rule> getRules(MetaModelElement type) {
		LinkedHashMap<String, Rule> map = rules.get(type);
		return map == null ? Collections.<Rule>emptyList() : map.values();
	}

	/**
	 * @param type An element type.
	 * @return The expression giving the names of the rules an element of the
	 *         type is exempted from; null if none is defined.
	 */
	public Expression getExemptions(MetaModelElement type) {
		return exemptions.get(type);
	}

	/**
	 * @return The relation matrices, in file order.
	 */
	public List<Matrix> getMatrices() {
		return matrices;
	}

	/**
	 * @return The glossary terms, in file order.
	 */
	public Collection<MetricEntry> getGlossary() {
		return glossary;
	}

	/**
	 * @return The literature references, in file order.
	 */
	public Collection<MetricEntry> getLiteratureReferences() {
		return references;
	}

	/** Reads the definition file. */
	private class Handler extends DefaultHandler {
		private Locator locator;
		/** The definition being read, null between definitions. */
		private MetricEntry current;
		private String currentKind;
		private ProcedureAttributes procedure;
		/** The description text being read, null outside descriptions. */
		private StringBuilder description;
		private int descriptionDepth;
		/** The number of open elements outside descriptions. */
		private int level;

		@Override
		public void setDocumentLocator(Locator documentLocator) {
			locator = documentLocator;
		}

		private SAXException error(String message) {
			// The parser may supply no locator; messages then carry no line.
			String where = locator == null ? "" : "line " + locator.getLineNumber() + ": ";
			return new SAXException(where + message);
		}

		private String required(Attributes attributes, String name, String element)
				throws SAXException {
			String value = attributes.getValue(name);
			// A blank value counts as missing; the value is returned trimmed.
			if (value == null || value.trim().isEmpty()) {
				throw error("<" + element + "> needs the attribute '" + name + "'");
			}
			return value.trim();
		}

		private MetaModelElement type(Attributes attributes, String name, String element)
				throws SAXException {
			String typeName = required(attributes, name, element);
			MetaModelElement type = metaModel.getType(typeName);
			if (type == null) {
				throw error("<" + element + "> names the unknown element type '" + typeName + "'");
			}
			return type;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			// Inside a description every element is copied as markup, with its depth tracked, so a
			// <metric> there is text, not a definition.
			if (description != null) {
				descriptionDepth++;
				description.append('<').append(qName);
				for (int i = 0; i < attributes.getLength(); i++) {
					description.append(' ').append(attributes.getQName(i)).append("=\"")
							.append(escape(attributes.getValue(i))).append('"');
				}
				description.append('>');
				return;
			}
			// Counts only elements outside descriptions: the root is level 1, definitions level 2.
			level++;
			if (current != null) {
				if (qName.equals("description")) {
					description = new StringBuilder();
					descriptionDepth = 0;
				} else if (procedure == null && PROCEDURES.containsKey(currentKind)) {
					startProcedure(qName, attributes);
				} else {
					throw error("unexpected <" + qName + "> in " + current);
				}
				return;
			}
			switch (qName) {
			case "metric":
			case "set": {
				MetaModelElement type = type(attributes, "domain", qName);
				boolean set = qName.equals("set");
				String internal = attributes.getValue("internal");
				Metric metric = new Metric(required(attributes, "name", qName), type,
						value(attributes, "category"),
						internal == null ? set : Boolean.parseBoolean(internal), set);
				LinkedHashMap<String, Metric> map = metrics.computeIfAbsent(type,
						t -> new LinkedHashMap<>());
				// Names must be unique per element type and kind; the same name for another type
				// is fine.
				if (map.put(metric.getName(), metric) != null) {
					throw error("duplicate " + metric);
				}
				begin(metric, qName);
				break;
			}
			case "rule": {
				MetaModelElement type = type(attributes, "domain", qName);
				String applies = attributes.getValue("applies");
				List<String> areas = null;
				if (applies != null) {
					areas = new ArrayList<>();
					// "a, ,b" gives [a, b]. A missing attribute gives null, which differs from an
					// empty list.
					for (String area : applies.split(",")) {
						if (!area.trim().isEmpty()) {
							areas.add(area.trim());
						}
					}
				}
				Rule rule = new Rule(required(attributes, "name", qName), type,
						value(attributes, "category"), value(attributes, "severity"), areas,
						!"false".equals(attributes.getValue("enabled")));
				LinkedHashMap<String, Rule> map = rules.computeIfAbsent(type,
						t -> new LinkedHashMap<>());
				if (map.put(rule.getName(), rule) != null) {
					throw error("duplicate " + rule);
				}
				begin(rule, qName);
				break;
			}
			case "matrix": {
				Matrix matrix = new Matrix(required(attributes, "name", qName),
						type(attributes, "from", qName), type(attributes, "to", qName));
				// Matrix names are not checked for duplicates.
				matrices.add(matrix);
				begin(matrix, qName);
				break;
			}
			case "exemptions": {
				MetaModelElement type = type(attributes, "domain", qName);
				try {
					// A later exemptions element for the same type replaces the earlier one. Parse
					// errors are prefixed with the type, since no entry is named.
					exemptions.put(type, Expression.parse(required(attributes, "rules", qName), null));
				} catch (MisaZoException ex) {
					throw error("exemptions of " + type.getName() + ": " + ex.getMessage());
				}
				break;
			}
			case "term":
			case "reference": {
				MetricEntry entry = new MetricEntry(required(attributes, "name", qName));
				(qName.equals("term") ? glossary : references).add(entry);
				begin(entry, qName);
				break;
			}
			default:
				// the root element may have any name
				if (level > 1) {
					throw error("unknown element <" + qName + ">");
				}
				break;
			}
		}

		private String value(Attributes attributes, String name) {
			String value = attributes.getValue(name);
			return value == null ? "" : value.trim();
		}

		private void begin(MetricEntry entry, String kind) {
			current = entry;
			currentKind = kind;
			procedure = null;
		}

		private void startProcedure(String name, Attributes attributes) throws SAXException {
			// Never null here: the caller checked that the kind has procedures.
			if (!PROCEDURES.get(currentKind).contains(name)) {
				throw error("unknown procedure <" + name + "> in " + current);
			}
			procedure = new ProcedureAttributes(name, current);
			for (int i = 0; i < attributes.getLength(); i++) {
				procedure.put(attributes.getQName(i), attributes.getValue(i));
				if (!PLAIN_ATTRIBUTES.contains(attributes.getQName(i))) {
					try {
						// Each expression is parsed here so that errors carry the line of the
						// file.
						procedure.getExpression(attributes.getQName(i));
					} catch (MisaZoException ex) {
						throw error(ex.getMessage());
					}
				}
			}
			if (current instanceof Metric) {
				((Metric) current).attributes = procedure;
			} else if (current instanceof Rule) {
				((Rule) current).attributes = procedure;
			} else {
				((Matrix) current).attributes = procedure;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (description != null) {
				// Escaped so literal "<" and "&" stay text in the HTML. The text may arrive in
				// several chunks, appended in order.
				description.append(escape(new String(ch, start, length)));
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (description != null) {
				// A positive depth closes a nested tag; depth 0 is the closing description tag
				// itself.
				if (descriptionDepth > 0) {
					descriptionDepth--;
					description.append("</").append(qName).append('>');
				} else {
					current.setFullDescription(description.toString().trim());
					description = null;
					// Balances the level increase made when the description opened.
					level--;
				}
				return;
			}
			level--;
			// A definition ends at the closing tag of its own kind, and only then is the missing
			// procedure reported.
			if (current != null && qName.equals(currentKind)) {
				if (procedure == null && PROCEDURES.containsKey(currentKind)) {
					throw error(current + " has no procedure");
				}
				current = null;
			}
		}
	}

	private static String escape(String text) {
		// "&" is replaced first so entities inserted afterwards are not escaped again; ">" and
		// single quotes are left as they are.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
