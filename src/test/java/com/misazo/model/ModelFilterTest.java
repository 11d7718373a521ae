/*
 * Checks how Model.setFilter decides which elements getAcceptedElements returns and which ones the
 * reference lists still show. One design is read once and shared by all tests: a package lib
 * holding List, and a package app holding Main, Helper and a dependency from Main to List and
 * Helper. Each test sets its own filter before it asserts anything. The helpers turn element lists
 * into name lists, so assertions compare plain strings in model order.
 */
package com.misazo.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The element filters as the command line's -filter, -nonmatching and -ignore set them. */
class ModelFilterTest {

    /**
     * Shared by all tests, so a filter set by one test stays on the model until the next setFilter
     * call.
     */
    private static Model model;
    private static MetaModel mm;

    @BeforeAll
    static void readDesign() throws Exception {
        model = Designs.readUml1("xmiTrans1_1.xml", "<XMI xmi.version=\"1.2\"><XMI.content>"
                + "<UML:Model xmi.id=\"m\" name=\"Shop\"><UML:Namespace.ownedElement>"
                + "<UML:Package xmi.id=\"lib\" name=\"lib\"><UML:Namespace.ownedElement>"
                + "<UML:Class xmi.id=\"list\" name=\"List\"/></UML:Namespace.ownedElement></UML:Package>"
                + "<UML:Package xmi.id=\"app\" name=\"app\"><UML:Namespace.ownedElement>"
                + "<UML:Class xmi.id=\"main\" name=\"Main\"/><UML:Class xmi.id=\"helper\" name=\"Helper\"/>"
                + "<UML:Dependency xmi.id=\"d\" name=\"uses\" client=\"main\" supplier=\"list helper\"/>"
                + "</UML:Namespace.ownedElement></UML:Package>"
                + "</UML:Namespace.ownedElement></UML:Model></XMI.content></XMI>");
        mm = model.getMetaModel();
    }

    /**
     * Names of the accepted elements of the named metamodel type, in the order the model returns
     * them.
     */
    private static List<String> accepted(String type) {
        List<String> names = new ArrayList<>();
        for (ModelElement e : model.getAcceptedElements(mm.getType(type))) {
            names.add(e.getName());
        }
        return names;
    }

    private static List<String> names(List<ModelElement> elements) {
        List<String> names = new ArrayList<>();
        for (ModelElement e : elements) {
            names.add(e.getName());
        }
        return names;
    }

    @Test
    void matchingElementsAreRejectedByDefault() {
        // Patterns match full names: 'Shop.lib*' catches the package Shop.lib and Shop.lib.List
        // below it, and '*.He?per' catches Shop.app.Helper, with ? for one character. With both
        // flags false, matches are rejected, so only Main and app remain.
        model.setFilter(new String[] {"Shop.lib*", "*.He?per"}, false, false);
        assertEquals(List.of("Main"), accepted("class"));
        assertEquals(List.of("app"), accepted("package"));
        // without -ignore, rejected elements still count in the links
        assertEquals(List.of("List", "Helper"), names(model.getElement("d").getReferences("supplier")));
        // A null pattern array clears the filter, so all three classes come back in reading order.
        model.setFilter(null, false, false);
        assertEquals(List.of("List", "Main", "Helper"), accepted("class"));
    }

    @Test
    void nonMatchingRejectsWhatMatchesNoFilter() {
        // With the second argument true the rule turns round: elements matching no pattern are
        // rejected. '*.app.*' needs a dot after app, so the package Shop.app itself fails and only
        // its classes stay.
        model.setFilter(new String[] {"*.app.*"}, true, false);
        assertEquals(List.of("Main", "Helper"), accepted("class"));
        assertEquals(List.of(), accepted("package"));
        // '.' is no wildcard
        model.setFilter(new String[] {"Shop.app.Mai."}, true, false);
        // 'Shop.app.Mai.' would match Shop.app.Main only if '.' stood for any character.
        assertEquals(List.of(), accepted("class"));
    }

    @Test
    void ignoreLeavesRejectedElementsOutOfTheLinks() {
        // With the third argument true, rejected elements also leave the links: List leaves the
        // supplier list, lib leaves the model's owned elements, and the dependency named uses
        // leaves Helper's reverse links.
        model.setFilter(new String[] {"Shop.lib*", "*.uses"}, false, true);
        ModelElement d = model.getElement("d");
        assertEquals(List.of("Helper"), names(d.getReferences("supplier")));
        assertEquals(List.of("app"), names(model.getElement("m").getOwnedElements()));
        assertEquals(List.of(), names(model.getElement("helper").getReferencingElements(null, "supplier")));
        // With no patterns the ignore flag has nothing to drop, so both suppliers are back.
        model.setFilter(null, false, true);
        assertEquals(List.of("List", "Helper"), names(d.getReferences("supplier")));
    }
}
