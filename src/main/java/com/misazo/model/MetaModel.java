package com.misazo.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The metamodel: the element types a design consists of, and their
 * attributes. It is read from a metamodel definition file of the form
 * <pre>
 * &lt;metamodel&gt;
 *   &lt;type name="classifier"&gt;
 *     &lt;attribute name="name"/&gt;
 *   &lt;/type&gt;
 *   &lt;type name="class" parent="classifier"&gt;
 *     &lt;attribute name="supplier" ref="true" multiple="true"/&gt;
 *   &lt;/type&gt;
 * &lt;/metamodel&gt;
 * </pre>
 * A parent type must be defined before its subtypes. An attribute is a data
 * attribute unless <code>ref="true"</code> makes it a cross-reference to
 * other elements; <code>multiple="true"</code> makes it multi-valued.
 * Iterating over the metamodel yields the types in file order.
 */
public class MetaModel implements Iterable<MetaModelElement> {

    /** The types in file order. */
    private final List<MetaModelElement> types = new ArrayList<>();

    /** The types by name. */
    private final Map<String, MetaModelElement> typesByName = new HashMap<>();

    /**
     * Creates an empty metamodel; fill it by parsing a metamodel file with
     * the handler of {@link #getSAXParserHandler()}.
     */
    public MetaModel() {
    }

    /**
     * Returns the SAX handler that reads a metamodel definition file into
     * this metamodel.
     */
    public DefaultHandler getSAXParserHandler() {
        // A new handler starts with no current type, but it fills the maps of this metamodel, so
        // types from several files add up and must not repeat a name.
        return new MetaModelHandler();
    }

    /**
     * Returns the type of the given name, or null if there is none.
     */
    public MetaModelElement getType(String name) {
        return typesByName.get(name);
    }

    /**
     * Returns all types in file order.
     */
    public List<MetaModelElement> getTypes() {
        // A read-only view of the list, not a copy; later types show up in it.
        return Collections.unmodifiableList(types);
    }

    @Override
    public Iterator<MetaModelElement> iterator() {
        return types.iterator();
    }

    /**
     * SAX handler for the metamodel definition file.
     */
    class MetaModelHandler extends DefaultHandler {
        private MetaModelElement current;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException {
            if ("type".equals(qName)) {
                String name = required(atts, "name", qName);
                // The map holds one type per name, so a second definition is refused rather than
                // hiding the first.
                if (typesByName.containsKey(name)) {
                    throw new SAXException("Metamodel type \"" + name + "\" is defined twice.");
                }
                MetaModelElement parent = null;
                String parentName = atts.getValue("parent");
                if (parentName != null) {
                    // Only types already read can be parents, so a parent must come first in the
                    // file; this also rules out cycles of parents.
                    parent = typesByName.get(parentName);
                    if (parent == null) {
                        throw new SAXException("Parent type \"" + parentName + "\" of metamodel type \""
                                + name + "\" is not defined before it.");
                    }
                }
                // The following attribute elements go to this type until it ends.
                current = new MetaModelElement(name, parent);
                types.add(current);
                typesByName.put(name, current);
            } else if ("attribute".equals(qName)) {
                if (current == null) {
                    throw new SAXException("Attribute outside of a metamodel type.");
                }
                String name = required(atts, "name", qName);
                current.addAttribute(new MetaModelAttribute(name,
                        "true".equals(atts.getValue("ref")),
                        "true".equals(atts.getValue("multiple"))));
            } else if (!"metamodel".equals(qName)) {
                throw new SAXException("Unknown element <" + qName + "> in metamodel file.");
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if ("type".equals(qName)) {
                // After the end of a type, an attribute element has no type to go to and fails.
                current = null;
            }
        }
    }

    /**
     * Returns the value of a mandatory XML attribute, or fails naming it.
     */
    static String required(Attributes atts, String name, String element) throws SAXException {
        String value = atts.getValue(name);
        // An empty value counts as missing.
        if (value == null || value.length() == 0) {
            throw new SAXException("Element <" + element + "> lacks the attribute \"" + name + "\".");
        }
        return value;
    }
}
