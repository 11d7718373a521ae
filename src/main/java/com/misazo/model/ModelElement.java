package com.misazo.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a design (a class, an operation, a package, ...): its
 * metamodel type, its XMI id, its owner and owned elements, the values of
 * its data attributes and the elements its cross-reference attributes point
 * to. For a cross-reference attribute, the values are the XMI ids of the
 * elements referred to.
 */
public class ModelElement {

    private final Model model;
    private final MetaModelElement type;
    private final String xmiId;
    private final ModelElement owner;
    private final List<ModelElement> ownedElements = new ArrayList<>();

    /** Attribute values by attribute name. */
    private final Map<String, List<String>> values = new HashMap<>();

    /** Elements referred to, by attribute name. */
    private final Map<String, List<ModelElement>> links = new HashMap<>();

    /** Elements that refer to this one, by attribute name. */
    private final Map<String, List<ModelElement>> reverseLinks = new HashMap<>();

    private boolean rejected;

    ModelElement(Model model, MetaModelElement type, String xmiId, ModelElement owner) {
        this.model = model;
        this.type = type;
        this.xmiId = xmiId;
        this.owner = owner;
    }

    /**
     * Returns the metamodel type of the element.
     */
    public MetaModelElement getType() {
        return type;
    }

    /**
     * Returns the XMI id of the element ("" if it has none).
     */
    public String getXmiId() {
        return xmiId;
    }

    /**
     * Returns the name of the element: the value of its attribute "name",
     * or "" if it has none.
     */
    public String getName() {
        String name = getValue("name");
        // An element without a name has "" as its name, so its full name ends in a dot, such as
        // "pkg.".
        return name == null ? "" : name;
    }

    /**
     * Returns the full name of the element: the full name of its owner, a
     * dot, and its name; for an element without owner, its name.
     */
    public String getFullName() {
        // Built up through all owners: "Shape" owned by "pkg" gives "pkg.Shape".
        return owner == null ? getName() : owner.getFullName() + "." + getName();
    }

    /**
     * Returns the owner of the element, or null if it has none.
     */
    public ModelElement getOwner() {
        return owner;
    }

    /**
     * Returns the elements this element owns directly, in document order.
     */
    public List<ModelElement> getOwnedElements() {
        // A new list on each call, filtered by the filter in force at that time.
        return visible(ownedElements);
    }

    /**
     * Returns the first value of an attribute, or null if it has none. For a
     * cross-reference attribute this is an XMI id.
     */
    public String getValue(String attribute) {
        List<String> list = values.get(attribute);
        // For a single-valued attribute the first value is the only one kept by the reader.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns all values of an attribute (empty if it has none).
     */
    public List<String> getValues(String attribute) {
        List<String> list = values.get(attribute);
        // A read-only view, not a copy; later values show up in it.
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    /**
     * Adds a value to an attribute. For a cross-reference attribute the
     * value is the XMI id of the element referred to; it is resolved by
     * {@link Model#resolveReferences()}.
     */
    public void addValue(String attribute, String value) {
        // Not checked against the metamodel type: any attribute name is accepted and any number of
        // values kept.
        values.computeIfAbsent(attribute, a -> new ArrayList<>()).add(value);
    }

    /**
     * Returns the elements a cross-reference attribute of this element points
     * to (empty if none).
     */
    public List<ModelElement> getReferences(String attribute) {
        // No links for the attribute gives an empty list.
        return visible(links.get(attribute));
    }

    /**
     * Returns the elements whose cross-reference attribute of the given name
     * points to this element (reverse links).
     *
     * @param type only elements of this type or its subtypes are returned;
     *        null for elements of any type
     * @param attribute the name of the cross-reference attribute
     */
    public List<ModelElement> getReferencingElements(MetaModelElement type, String attribute) {
        List<ModelElement> result = new ArrayList<>();
        for (ModelElement source : visible(reverseLinks.get(attribute))) {
            // Elements of subtypes of the type are included.
            if (type == null || source.getType().isSubtypeOf(type)) {
                result.add(source);
            }
        }
        return result;
    }

    /**
     * Tells whether the element filter rejects this element.
     */
    public boolean isRejected() {
        return rejected;
    }

    void setRejected(boolean rejected) {
        this.rejected = rejected;
    }

    void addOwnedElement(ModelElement element) {
        ownedElements.add(element);
    }

    void addLink(String attribute, ModelElement target) {
        links.computeIfAbsent(attribute, a -> new ArrayList<>()).add(target);
        // The reverse link is kept under the same attribute name on the target, so
        // getReferencingElements finds it with the name of the source's attribute.
        target.reverseLinks.computeIfAbsent(attribute, a -> new ArrayList<>()).add(this);
    }

    void clearLinks() {
        // Only this element's own lists are cleared; the targets' reverse lists are cleared
        // because Model.resolveReferences clears all elements first.
        links.clear();
        reverseLinks.clear();
    }

    /**
     * Returns the elements of a list that are not hidden by the filter.
     */
    private List<ModelElement> visible(List<ModelElement> list) {
        List<ModelElement> result = new ArrayList<>();
        if (list != null) {
            for (ModelElement element : list) {
                // Hidden only when the model ignores filtered links and the element is rejected.
                if (!model.isHiddenInLinks(element)) {
                    result.add(element);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
