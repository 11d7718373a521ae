package com.misazo.model;

/**
 * An attribute of a metamodel type: a data attribute (text values) or a
 * cross-reference to other model elements, single or multi-valued.
 */
public class MetaModelAttribute {

    private final String name;
    private final boolean reference;
    private final boolean multiValued;

    /**
     * Attributes are created only in this package, while reading a metamodel file.
     */
    MetaModelAttribute(String name, boolean reference, boolean multiValued) {
        this.name = name;
        this.reference = reference;
        this.multiValued = multiValued;
    }

    /**
     * Returns the name of the attribute.
     */
    public String getName() {
        return name;
    }

    /**
     * Tells whether the attribute is a cross-reference to other elements
     * (true) or a data attribute (false).
     */
    public boolean isReference() {
        return reference;
    }

    /**
     * Tells whether the attribute may hold several values.
     */
    public boolean isMultiValued() {
        return multiValued;
    }

    @Override
    public String toString() {
        // Only the name, so an attribute can appear as it stands in messages.
        return name;
    }
}
