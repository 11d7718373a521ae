package com.misazo.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A design: the model elements read from an XMI file, each of a type of the
 * metamodel. Elements can be filtered by name pattern: rejected elements are
 * left out of the accepted elements, and also out of the links between
 * elements if filtered links are to be ignored.
 */
public class Model {

    private final MetaModel metaModel;

    /** All elements in document order. */
    private final List<ModelElement> elements = new ArrayList<>();

    /** The elements by XMI id. */
    private final Map<String, ModelElement> elementsById = new HashMap<>();

    /** All elements by type. */
    private final Map<MetaModelElement, List<ModelElement>> elementsByType = new HashMap<>();

    /** The accepted elements by type. */
    private final Map<MetaModelElement, List<ModelElement>> acceptedByType = new HashMap<>();

    /** True if links to rejected elements are left out. */
    private boolean ignoreFilteredLinks;

    /**
     * Creates an empty model of the given metamodel.
     */
    public Model(MetaModel metaModel) {
        this.metaModel = metaModel;
    }

    /**
     * Returns the metamodel of this model.
     */
    public MetaModel getMetaModel() {
        return metaModel;
    }

    /**
     * Creates a new element and adds it to the model and to its owner.
     *
     * @param type  the metamodel type of the element
     * @param xmiId the XMI id of the element, or null if it has none
     * @param owner the owner of the element, or null if it has none
     * @return the new element
     */
    public ModelElement createElement(MetaModelElement type, String xmiId, ModelElement owner) {
        // A missing id is kept as "", so getXmiId never returns null.
        ModelElement element = new ModelElement(this, type, xmiId == null ? "" : xmiId, owner);
        elements.add(element);
        // The first element with an id keeps it: a later element with the same id is not found by
        // id, and an empty id is never registered.
        if (xmiId != null && xmiId.length() > 0 && !elementsById.containsKey(xmiId)) {
            elementsById.put(xmiId, element);
        }
        elementsByType.computeIfAbsent(type, t -> new ArrayList<>()).add(element);
        // A new element counts as accepted until the next setFilter call, even if a filter is
        // already set.
        acceptedByType.computeIfAbsent(type, t -> new ArrayList<>()).add(element);
        if (owner != null) {
            owner.addOwnedElement(element);
        }
        return element;
    }

    /**
     * Returns the element with the given XMI id, or null if there is none.
     * For an id in href form (<code>file#id</code>) that no element has, the
     * part after the '#' is looked up.
     */
    public ModelElement getElement(String xmiId) {
        ModelElement element = elementsById.get(xmiId);
        // An exact match wins; otherwise "other.xmi#id5" is looked up as "id5".
        int hash = xmiId.lastIndexOf('#');
        if (element == null && hash >= 0) {
            element = elementsById.get(xmiId.substring(hash + 1));
        }
        return element;
    }

    /**
     * Returns the number of elements in the model.
     */
    public int getNumberOfElements() {
        return elements.size();
    }

    /**
     * Returns all elements of the given type (not of its subtypes), in
     * document order, rejected ones included.
     */
    public List<ModelElement> getElements(MetaModelElement type) {
        List<ModelElement> list = elementsByType.get(type);
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    /**
     * Returns the elements of the given type (not of its subtypes) that the
     * element filter accepts, in document order.
     */
    public List<ModelElement> getAcceptedElements(MetaModelElement type) {
        List<ModelElement> list = acceptedByType.get(type);
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    /**
     * Sets the element filter. A filter string is a pattern for the full
     * name of an element, in which '*' stands for any sequence of characters
     * and '?' for any one character; an element matches if its full name
     * matches at least one of the patterns.
     *
     * @param filters the patterns; null accepts every element
     * @param rejectNonMatching true to reject the elements that match no
     *        pattern, false to reject the elements that match a pattern
     * @param ignoreFilteredLinks true to leave rejected elements out of the
     *        links between elements (owned elements, references and
     *        referencing elements) as well
     */
    public void setFilter(String[] filters, boolean rejectNonMatching, boolean ignoreFilteredLinks) {
        List<Pattern> patterns = new ArrayList<>();
        if (filters != null) {
            for (String filter : filters) {
                patterns.add(toPattern(filter));
            }
        }
        // Links are hidden only when there is a filter to reject anything.
        this.ignoreFilteredLinks = filters != null && ignoreFilteredLinks;
        // The accepted lists are rebuilt from scratch, so each call replaces the earlier filter.
        acceptedByType.clear();
        for (ModelElement element : elements) {
            boolean rejected = false;
            if (filters != null) {
                boolean matches = false;
                // The full name holds the names of all owners, so "pkg.*" matches everything in
                // pkg that lies within named owners.
                String fullName = element.getFullName();
                for (Pattern p : patterns) {
                    // The whole full name must match, and letter case counts.
                    if (p.matcher(fullName).matches()) {
                        matches = true;
                        break;
                    }
                }
                // With patterns ["*Test"], an element named "FooTest" is rejected when
                // rejectNonMatching is false and accepted when it is true.
                rejected = rejectNonMatching ? !matches : matches;
            }
            element.setRejected(rejected);
            List<ModelElement> accepted =
                    acceptedByType.computeIfAbsent(element.getType(), t -> new ArrayList<>());
            if (!rejected) {
                accepted.add(element);
            }
        }
    }

    /**
     * Turns a filter string with the wildcards '*' and '?' into a pattern.
     */
    private static Pattern toPattern(String filter) {
        // Text between wildcards is quoted so that characters like '.' match only themselves;
        // "a.*b?" becomes the literal "a.", any sequence, the literal "b", then any one character.
        StringBuilder regex = new StringBuilder();
        int start = 0;
        for (int i = 0; i < filter.length(); i++) {
            char c = filter.charAt(i);
            if (c == '*' || c == '?') {
                if (i > start) {
                    regex.append(Pattern.quote(filter.substring(start, i)));
                }
                regex.append(c == '*' ? ".*" : ".");
                start = i + 1;
            }
        }
        if (start < filter.length()) {
            regex.append(Pattern.quote(filter.substring(start)));
        }
        // DOTALL lets '*' and '?' match line breaks in names as well.
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /**
     * Tells whether an element is left out of the links between elements.
     */
    boolean isHiddenInLinks(ModelElement element) {
        // Depends on the filter in force at the time of the call, not when the links were made.
        return ignoreFilteredLinks && element.isRejected();
    }

    /**
     * Resolves the XMI ids held by the cross-reference attributes of all
     * elements to the elements they name; ids that name no element are
     * skipped. Call this after all elements have been added.
     */
    public void resolveReferences() {
        for (ModelElement element : elements) {
            // All links are cleared before any are added, so a repeated call does not double them
            // and clearing one element never drops links another element has just added.
            element.clearLinks();
        }
        for (ModelElement element : elements) {
            for (MetaModelAttribute attribute : element.getType().getAttributes()) {
                if (!attribute.isReference()) {
                    continue;
                }
                for (String id : element.getValues(attribute.getName())) {
                    // Uses the href fallback, so "file#id" also resolves to an element of this
                    // file with id "id".
                    ModelElement target = getElement(id);
                    if (target != null) {
                        // Each id gives one link; an id listed twice gives two.
                        element.addLink(attribute.getName(), target);
                    }
                }
            }
        }
    }
}
