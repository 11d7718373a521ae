package com.misazo.model;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads an XMI file into a model, as the XMI
 * transformations direct it. An XMI element that the transformations map
 * to a metamodel type (and that is no reference to an element defined
 * elsewhere) becomes a model element, owned by the model element of the
 * nearest enclosing XMI element that became one. At the end of the
 * document, the cross-references are resolved; elements of other files that
 * are referred to in href form become elements without owner.
 */
public class XMIReader extends DefaultHandler {

    /**
     * Receives the progress messages of the reader.
     */
    public interface ProgressMessageHandler {
        /**
         * Called with a progress message while the XMI file is read.
         */
        void reportXMIProgress(String message);
    }

    /** Number of elements between two progress messages. */
    private static final int PROGRESS_STEP = 1000;

    private final XMITransformations transformations;
    private final Model model;
    private ProgressMessageHandler progressHandler;
    private int numberOfElements;

    /** The frames of the open XML elements. */
    private final Deque<Frame> stack = new ArrayDeque<>();

    /** References in href form, with their type attribute value or else element name. */
    private final Map<String, String> hrefTypes = new LinkedHashMap<>();

    /**
     * State of an open XML element.
     */
    private static class Frame {
        /** Model element that the XML element defines, or null. */
        ModelElement defined;
        /** Nearest enclosing model element, this one's included. */
        ModelElement owner;
        /** Element and attribute whose value the XML element holds, or null. */
        ModelElement sourceElement;
        String sourceAttribute;
        /** Text content, for an XML element that holds a value. */
        StringBuilder text;
    }

    /**
     * Creates a reader that fills the given model.
     *
     * @param transformations the XMI transformations to apply
     * @param model the model to fill
     */
    public XMIReader(XMITransformations transformations, Model model) {
        this.transformations = transformations;
        this.model = model;
    }

    /**
     * Sets the receiver of the progress messages (none if null).
     */
    public void setProgressMessageHandler(ProgressMessageHandler handler) {
        this.progressHandler = handler;
    }

    /**
     * Returns the number of model elements read.
     */
    public int getNumberOfElements() {
        return numberOfElements;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        // Null for the root element of the document.
        Frame parent = stack.peek();
        Frame frame = new Frame();
        if (parent != null) {
            // By default a child inherits the owner and the attribute its content belongs to, so
            // wrapper elements without a meaning of their own pass values through.
            frame.owner = parent.owner;
            frame.sourceElement = parent.sourceElement;
            frame.sourceAttribute = parent.sourceAttribute;
            // A child that the transformations map to an attribute of the element its parent
            // defined sends its content to that attribute.
            if (parent.defined != null) {
                String attribute = transformations.getChildAttribute(parent.defined.getType(), qName);
                if (attribute != null) {
                    frame.sourceElement = parent.defined;
                    frame.sourceAttribute = attribute;
                }
            }
        }
        // An element with an idref or href refers to an element defined elsewhere and defines none
        // itself.
        String idref = atts.getValue(transformations.idrefAttribute);
        String href = transformations.hrefAttribute == null ? null
                : atts.getValue(transformations.hrefAttribute);
        MetaModelElement type = null;
        if (idref == null && href == null) {
            // The type attribute takes precedence over the element name; if its value maps to no
            // type, the element name is tried.
            if (transformations.typeAttribute != null
                    && atts.getValue(transformations.typeAttribute) != null) {
                type = transformations.getElementType(atts.getValue(transformations.typeAttribute));
            }
            if (type == null) {
                type = transformations.getElementType(qName);
            }
        }
        if (idref != null) {
            // An id goes only to a cross-reference attribute.
            addValue(frame, idref, true);
        } else if (href != null) {
            // Only hrefs actually stored as references are remembered; putIfAbsent keeps the type
            // name of the first occurrence, and the linked map keeps first-seen order for creating
            // the elements at the end.
            if (addValue(frame, href, true)) {
                String typeName = transformations.typeAttribute == null ? null
                        : atts.getValue(transformations.typeAttribute);
                hrefTypes.putIfAbsent(href, typeName == null ? qName : typeName);
            }
        } else if (type != null) {
            String id = atts.getValue(transformations.idAttribute);
            // frame.owner is still the enclosing element here; it becomes the new element only
            // below.
            ModelElement element = model.createElement(type, id, frame.owner);
            countElement();
            if (id != null) {
                // An element defined inside a cross-reference attribute of another also counts as
                // a reference from that attribute to it.
                addValue(frame, id, true);
            }
            // Each mapping holds the model attribute name first, then the XML attribute name read.
            for (String[] mapping : transformations.getXmlAttributes(type)) {
                String value = atts.getValue(mapping[1]);
                if (value != null) {
                    addValue(element, mapping[0], value);
                }
            }
            frame.defined = element;
            frame.owner = element;
            // The children of a new element do not send content to any attribute of an enclosing
            // element.
            frame.sourceElement = null;
            frame.sourceAttribute = null;
        } else if (frame.sourceElement != null) {
            if (transformations.valueAttribute != null
                    && atts.getValue(transformations.valueAttribute) != null) {
                addValue(frame, atts.getValue(transformations.valueAttribute), false);
            }
            // Text is collected only for elements whose content is a value.
            frame.text = new StringBuilder();
        }
        stack.push(frame);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        Frame frame = stack.peek();
        if (frame != null && frame.text != null) {
            // The parser may hand one text over in several pieces, so they are appended.
            frame.text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        Frame frame = stack.pop();
        // The text is trimmed, and text of blanks only adds no value.
        if (frame.text != null && frame.text.toString().trim().length() > 0) {
            addValue(frame, frame.text.toString().trim(), false);
        }
    }

    @Override
    public void endDocument() {
        for (Map.Entry<String, String> entry : hrefTypes.entrySet()) {
            String href = entry.getKey();
            MetaModelElement type = transformations.getElementType(entry.getValue());
            // No element is created for an href that names an element of this file, either by the
            // whole href or by the part after '#'.
            if (type != null && model.getElement(href) == null) {
                ModelElement element = model.createElement(type, href, null);
                countElement();
                if (type.getAttribute("name") != null) {
                    // The part after the last '#' becomes the name: "lib.xmi#Foo" gives "Foo";
                    // without a '#' the whole href is used.
                    element.addValue("name", href.substring(href.lastIndexOf('#') + 1));
                }
            }
        }
        report("Resolving cross-references of " + numberOfElements + " model elements.");
        // Resolved after the href elements are created, so references to them resolve too.
        model.resolveReferences();
    }

    /**
     * Adds a value to the attribute that the frame's XML element holds a
     * value of, if any.
     *
     * @param onlyReferences true if the value is an XMI id, which is only
     *        added to a cross-reference attribute
     * @return true if the value was added
     */
    private boolean addValue(Frame frame, String value, boolean onlyReferences) {
        if (frame.sourceElement == null) {
            return false;
        }
        MetaModelAttribute attribute =
                frame.sourceElement.getType().getAttribute(frame.sourceAttribute);
        if (onlyReferences && !attribute.isReference()) {
            return false;
        }
        addValue(frame.sourceElement, frame.sourceAttribute, value);
        return true;
    }

    /**
     * Adds a value to an attribute of an element. A value of a
     * cross-reference attribute may hold several XMI ids separated by
     * blanks. A single-valued attribute keeps its first value.
     */
    private static void addValue(ModelElement element, String attributeName, String value) {
        MetaModelAttribute attribute = element.getType().getAttribute(attributeName);
        // A reference value may list several ids: "id1  id2" gives two ids, while a data value is
        // kept whole.
        String[] values = attribute.isReference() ? value.trim().split("\\s+") : new String[] {value};
        for (String v : values) {
            // Empty ids are skipped; a single-valued attribute takes a value only while it has
            // none, so its first value stays.
            if (v.length() > 0 && (attribute.isMultiValued() || element.getValue(attributeName) == null)) {
                element.addValue(attributeName, v);
            }
        }
    }

    private void countElement() {
        numberOfElements++;
        // A message after every 1000th element: at 1000, 2000, and so on.
        if (numberOfElements % PROGRESS_STEP == 0) {
            report("Read " + numberOfElements + " model elements.");
        }
    }

    private void report(String message) {
        if (progressHandler != null) {
            progressHandler.reportXMIProgress(message);
        }
    }
}
