package com.misazo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A type of the metamodel (such as class, operation or package), with its
 * attributes and its parent type. A type has the attributes of its parent
 * type as well as its own.
 */
public class MetaModelElement {

    private final String name;
    private final MetaModelElement parent;
    private final List<MetaModelAttribute> ownAttributes = new ArrayList<>();

    /**
     * Types are created only in this package; parent is null for a root type.
     */
    MetaModelElement(String name, MetaModelElement parent) {
        this.name = name;
        this.parent = parent;
    }

    /**
     * Returns the name of the type.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the parent type of this type, or null if it has none.
     */
    public MetaModelElement getParent() {
        return parent;
    }

    /**
     * Tells whether this type is the given type or one of its descendants.
     */
    public boolean isSubtypeOf(MetaModelElement type) {
        // Walks up the chain of parents, comparing by identity; a type counts as a subtype of
        // itself.
        for (MetaModelElement t = this; t != null; t = t.parent) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the attributes of the type: those inherited from its parent
     * types first, then its own.
     */
    public List<MetaModelAttribute> getAttributes() {
        // Each call builds a new list, starting with the attributes of the root type, so a caller
        // may change the result without affecting the type.
        List<MetaModelAttribute> result = parent == null
                ? new ArrayList<>() : parent.getAttributes();
        result.addAll(ownAttributes);
        return result;
    }

    /**
     * Returns the attribute of the given name, own or inherited, or null
     * if the type has none.
     */
    public MetaModelAttribute getAttribute(String attributeName) {
        // Own attributes are searched before inherited ones, so an own attribute hides an
        // inherited one of the same name.
        for (MetaModelElement t = this; t != null; t = t.parent) {
            for (MetaModelAttribute a : t.ownAttributes) {
                if (a.getName().equals(attributeName)) {
                    return a;
                }
            }
        }
        return null;
    }

    void addAttribute(MetaModelAttribute attribute) {
        ownAttributes.add(attribute);
    }

    @Override
    public String toString() {
        return name;
    }
}
