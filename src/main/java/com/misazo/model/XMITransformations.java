package com.misazo.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The XMI transformations: which XMI elements become elements of which
 * metamodel type, and where the values of their attributes come from. They
 * are read from a transformation file of the form
 * <pre>
 * &lt;xmitransformations id="xmi.id" idref="xmi.idref" value="xmi.value"&gt;
 *   &lt;type name="class"&gt;
 *     &lt;element name="UML:Class"/&gt;
 *     &lt;attribute name="name" xmlattribute="name" child="UML:ModelElement.name"/&gt;
 *   &lt;/type&gt;
 * &lt;/xmitransformations&gt;
 * </pre>
 * The root names the XML attributes that carry an element's XMI id
 * (<code>id</code>), a reference to another element (<code>idref</code>,
 * and <code>href</code> for references in href form), a value
 * (<code>value</code>) and, for XMI 2.x, the element's type
 * (<code>xmitype</code>). An <code>element</code> maps an XMI element name,
 * or a value of the type attribute, to the type. An <code>attribute</code>
 * takes the value of a metamodel attribute from an XML attribute of the XMI
 * element, or from a child element (its text, its value attribute, or the
 * ids of the elements it refers to or defines). Attribute sources given for
 * a type also hold for its subtypes.
 */
public class XMITransformations {

    private final MetaModel metaModel;

    /**
     * Only id and idref keep these defaults when the root element omits them. href, value and
     * xmitype are overwritten by every root element, so an omitted one becomes null.
     */
    String idAttribute = "xmi.id";
    String idrefAttribute = "xmi.idref";
    String hrefAttribute;
    String valueAttribute;
    String typeAttribute;

    /** Metamodel types by XMI element name or type attribute value. */
    private final Map<String, MetaModelElement> elementTypes = new HashMap<>();

    /** Per type: pairs of metamodel attribute name and XML attribute name. */
    private final Map<MetaModelElement, List<String[]>> xmlAttributes = new HashMap<>();

    /** Per type: metamodel attribute names by child element name. */
    private final Map<MetaModelElement, Map<String, String>> childAttributes = new HashMap<>();

    /**
     * Creates empty transformations for the given metamodel; fill them by
     * parsing a transformation file with the handler of
     * {@link #getSAXParserHandler()}.
     */
    public XMITransformations(MetaModel metaModel) {
        this.metaModel = metaModel;
    }

    /**
     * Returns the SAX handler that reads a transformation file into this
     * object.
     */
    public DefaultHandler getSAXParserHandler() {
        return new TransformationHandler();
    }

    /**
     * Returns the metamodel type for an XMI element name or type attribute
     * value, or null if it is not mapped.
     */
    MetaModelElement getElementType(String xmiName) {
        return elementTypes.get(xmiName);
    }

    /**
     * Returns the pairs (metamodel attribute, XML attribute) of a type and
     * its parent types.
     */
    List<String[]> getXmlAttributes(MetaModelElement type) {
        List<String[]> result = new ArrayList<>();
        // Walks from the type up through its parents, so the type's own pairs come first. An
        // attribute mapped at several levels yields one pair per level, nearest first.
        for (MetaModelElement t = type; t != null; t = t.getParent()) {
            List<String[]> own = xmlAttributes.get(t);
            if (own != null) {
                result.addAll(own);
            }
        }
        return result;
    }

    /**
     * Returns the metamodel attribute whose value a child element of the
     * given name holds for an element of the given type, or null.
     */
    String getChildAttribute(MetaModelElement type, String childName) {
        // The nearest type that maps the child name wins, so a subtype's mapping hides its
        // parent's mapping for the same child.
        for (MetaModelElement t = type; t != null; t = t.getParent()) {
            Map<String, String> own = childAttributes.get(t);
            if (own != null && own.containsKey(childName)) {
                return own.get(childName);
            }
        }
        return null;
    }

    /**
     * SAX handler for the transformation file.
     */
    class TransformationHandler extends DefaultHandler {
        private MetaModelElement current;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException {
            // The root is tested before the type test, so it is accepted outside a type. Every
            // other element must come inside one.
            if ("xmitransformations".equals(qName)) {
                if (atts.getValue("id") != null) {
                    idAttribute = atts.getValue("id");
                }
                if (atts.getValue("idref") != null) {
                    idrefAttribute = atts.getValue("idref");
                }
                hrefAttribute = atts.getValue("href");
                valueAttribute = atts.getValue("value");
                typeAttribute = atts.getValue("xmitype");
            } else if ("type".equals(qName)) {
                String name = MetaModel.required(atts, "name", qName);
                current = metaModel.getType(name);
                if (current == null) {
                    throw new SAXException("Type \"" + name + "\" is not in the metamodel.");
                }
            } else if (current == null) {
                throw new SAXException("Element <" + qName + "> outside of a type.");
            } else if ("element".equals(qName)) {
                // A repeated element name replaces the earlier mapping, even when the earlier one
                // was given for another type.
                elementTypes.put(MetaModel.required(atts, "name", qName), current);
            } else if ("attribute".equals(qName)) {
                String name = MetaModel.required(atts, "name", qName);
                if (current.getAttribute(name) == null) {
                    throw new SAXException("Type \"" + current.getName() + "\" has no attribute \""
                            + name + "\" in the metamodel.");
                }
                String xml = atts.getValue("xmlattribute");
                if (xml != null) {
                    // xmlattribute and child are recorded independently. One attribute element may
                    // set both, and with neither it is only checked against the metamodel.
                    xmlAttributes.computeIfAbsent(current, t -> new ArrayList<>())
                            .add(new String[] {name, xml});
                }
                String child = atts.getValue("child");
                if (child != null) {
                    // Keyed by child name, so a second attribute with the same child in the same
                    // type replaces the first.
                    childAttributes.computeIfAbsent(current, t -> new HashMap<>()).put(child, name);
                }
            } else {
                throw new SAXException("Unknown element <" + qName + "> in XMI transformation file.");
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if ("type".equals(qName)) {
                // Clearing current makes any element after the type's end fail instead of
                // attaching to that type.
                current = null;
            }
        }
    }
}
