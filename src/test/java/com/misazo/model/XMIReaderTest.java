/*
 * Reads small XMI designs through Designs and checks the resulting Model: element types, owners,
 * full names, plain values, references and reverse references. The tests cover the shipped UML 1.x
 * transformations for XMI 1.0 (properties as child elements) and XMI 1.2 (XML attributes), and the
 * UML 2.x ones for XMI 2.1 (xmi:type and href). One design is read with its own metamodel and
 * transformation file, written at run time. The last two tests drive ProjectFileSetLoader directly
 * and check that a failed load leaves a message in getErrorMessage naming the line or the unknown
 * name.
 */
package com.misazo.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.misazo.config.ProjectFileSetLoader;

class XMIReaderTest {

    /**
     * Maps elements to their xmi ids and keeps their order, so assertions also check the order of
     * owned elements and references.
     */
    private static List<String> ids(List<ModelElement> elements) {
        List<String> ids = new ArrayList<>();
        for (ModelElement e : elements) {
            ids.add(e.getXmiId());
        }
        return ids;
    }

    @Test
    void readsXmi10WithPropertiesAsChildElements() throws Exception {
        // In XMI 1.0 the name is a child element, here with spaces around it (' Customer '), and
        // visibility comes as an xmi.value attribute. The generalization ends are idref children
        // nested one level below each property element.
        Model model = Designs.readUml1("xmiTrans1_0.xml", "<XMI xmi.version=\"1.0\"><XMI.content>"
                + "<Model_Management.Model xmi.id=\"m\"><Foundation.Core.ModelElement.name>Shop</Foundation.Core.ModelElement.name>"
                + "<Foundation.Core.Namespace.ownedElement>"
                + "<Foundation.Core.Class xmi.id=\"c1\"><Foundation.Core.ModelElement.name> Customer </Foundation.Core.ModelElement.name>"
                + "<Foundation.Core.ModelElement.visibility xmi.value=\"public\"/></Foundation.Core.Class>"
                + "<Foundation.Core.Class xmi.id=\"c2\"><Foundation.Core.ModelElement.name>Vip</Foundation.Core.ModelElement.name></Foundation.Core.Class>"
                + "<Foundation.Core.Generalization xmi.id=\"g\">"
                + "<Foundation.Core.Generalization.child><Foundation.Core.GeneralizableElement xmi.idref=\"c2\"/></Foundation.Core.Generalization.child>"
                + "<Foundation.Core.Generalization.parent><Foundation.Core.GeneralizableElement xmi.idref=\"c1\"/></Foundation.Core.Generalization.parent>"
                + "</Foundation.Core.Generalization>"
                + "</Foundation.Core.Namespace.ownedElement></Model_Management.Model></XMI.content></XMI>");
        MetaModel mm = model.getMetaModel();
        ModelElement customer = model.getElement("c1");
        assertSame(mm.getType("class"), customer.getType());
        // The name child ' Customer ' ends up trimmed; the full name is the owner's name, a dot
        // and the element's own name.
        assertEquals("Shop.Customer", customer.getFullName());
        assertEquals("public", customer.getValue("visibility"));
        assertSame(model.getElement("m"), customer.getOwner());
        // Owned elements keep document order, including the generalization after the two classes.
        assertEquals(List.of("c1", "c2", "g"), ids(model.getElement("m").getOwnedElements()));
        ModelElement g = model.getElement("g");
        assertEquals(List.of("c2"), ids(g.getReferences("child")));
        assertEquals(List.of("c1"), ids(g.getReferences("parent")));
        // no stray values from the reference children
        assertNull(g.getValue("name"));
    }

    @Test
    void readsXmi12WithAttributesAndIdrefChildren() throws Exception {
        // XMI 1.2 gives names and flags as XML attributes. The dependency's client is an attribute
        // holding an id and its supplier an idref child, and one attribute type is an href into
        // another file.
        Model model = Designs.readUml1("xmiTrans1_1.xml", "<XMI xmi.version=\"1.2\" xmlns:UML=\"org.omg.xmi.namespace.UML\">"
                + "<XMI.content><UML:Model xmi.id=\"m\" name=\"Shop\"><UML:Namespace.ownedElement>"
                + "<UML:DataType xmi.id=\"dt\" name=\"int\"/>"
                + "<UML:Class xmi.id=\"c1\" name=\"Order\" isAbstract=\"false\"><UML:Classifier.feature>"
                + "<UML:Attribute xmi.id=\"a1\" name=\"total\"><UML:StructuralFeature.type><UML:DataType xmi.idref=\"dt\"/>"
                + "</UML:StructuralFeature.type></UML:Attribute></UML:Classifier.feature></UML:Class>"
                + "<UML:Class xmi.id=\"c2\" name=\"Invoice\"><UML:Classifier.feature><UML:Attribute xmi.id=\"a2\" name=\"id\">"
                + "<UML:StructuralFeature.type><UML:DataType href=\"profile.xmi#long\"/></UML:StructuralFeature.type>"
                + "</UML:Attribute></UML:Classifier.feature></UML:Class>"
                + "<UML:Dependency xmi.id=\"d\" client=\"c2\"><UML:Dependency.supplier><UML:Class xmi.idref=\"c1\"/>"
                + "</UML:Dependency.supplier></UML:Dependency>"
                + "</UML:Namespace.ownedElement></UML:Model></XMI.content></XMI>");
        MetaModel mm = model.getMetaModel();
        ModelElement attribute = model.getElement("a1");
        // The attribute belongs to its class through Classifier.feature, so its full name has
        // three parts.
        assertEquals("Shop.Order.total", attribute.getFullName());
        assertSame(model.getElement("c1"), attribute.getOwner());
        assertEquals(List.of("dt"), ids(attribute.getReferences("type")));
        assertEquals("false", model.getElement("c1").getValue("isAbstract"));
        // An href target is not part of the design; the reader makes an element for it whose full
        // name is the part after '#', here 'long'.
        assertEquals("long", model.getElement("a2").getReferences("type").get(0).getFullName());
        // reverse links: who refers to the data type, and through which attribute
        assertEquals(List.of("a1"), ids(model.getElement("dt").getReferencingElements(mm.getType("attribute"), "type")));
        // getReferencingElements filters by the referrer's type and the reference name. The
        // supplier given as a child and the client given as an attribute both count.
        assertEquals(List.of("d"), ids(model.getElement("c1").getReferencingElements(mm.getType("dependency"), "supplier")));
        assertEquals(List.of("d"), ids(model.getElement("c2").getReferencingElements(null, "client")));
        // d is read as a dependency, and asking for abstraction referrers finds nothing.
        assertTrue(model.getElement("c1").getReferencingElements(mm.getType("abstraction"), "supplier").isEmpty());
        // The data type is no class, so only the two classes are accepted, in reading order.
        assertEquals(List.of("c1", "c2"), ids(model.getAcceptedElements(mm.getType("class"))));
    }

    @Test
    void readsXmi21WithTypesIdsAndHrefs() throws Exception {
        // In XMI 2.1 the kind comes from xmi:type on generic tags such as packagedElement. Here a1
        // and the association's ownedEnd e both map to property, and the comment x maps to
        // nothing. The upper bound is a nested element whose value attribute becomes the value
        // 'upper'.
        Model model = Designs.readUml2("<xmi:XMI xmi:version=\"2.1\" xmlns:xmi=\"http://schema.omg.org/spec/XMI/2.1\">"
                + "<uml:Model xmi:id=\"m\" name=\"Shop\">"
                + "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"c1\" name=\"Customer\">"
                + "<ownedAttribute xmi:id=\"a1\" name=\"orders\" type=\"c2\" association=\"as\"/>"
                + "<ownedAttribute xmi:id=\"a2\" name=\"age\"><type xmi:type=\"uml:PrimitiveType\" href=\"lib.uml#Integer\"/>"
                + "<upperValue xmi:type=\"uml:LiteralUnlimitedNatural\" xmi:id=\"u\" value=\"*\"/></ownedAttribute>"
                + "</packagedElement>"
                + "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"c2\" name=\"Order\">"
                + "<generalization xmi:id=\"g\"><general xmi:idref=\"c1\"/></generalization></packagedElement>"
                + "<packagedElement xmi:type=\"uml:Association\" xmi:id=\"as\" memberEnd=\"a1 e\">"
                + "<ownedEnd xmi:id=\"e\" type=\"c1\" association=\"as\"/></packagedElement>"
                + "<packagedElement xmi:type=\"uml:Comment\" xmi:id=\"x\"/>"
                + "</uml:Model></xmi:XMI>");
        MetaModel mm = model.getMetaModel();
        assertSame(mm.getType("property"), model.getElement("a1").getType());
        assertSame(mm.getType("property"), model.getElement("e").getType());
        // A kind with no transformation is skipped, so no element exists for its id.
        assertNull(model.getElement("x"));
        assertEquals(List.of("c2"), ids(model.getElement("a1").getReferences("type")));
        // A space-separated id list in one attribute gives several references, in the listed
        // order.
        assertEquals(List.of("a1", "e"), ids(model.getElement("as").getReferences("memberEnd")));
        assertEquals(List.of("c1"), ids(model.getElement("g").getReferences("general")));
        // The generalization is owned by the class whose tag contains it, here Order.
        assertSame(model.getElement("c2"), model.getElement("g").getOwner());
        assertEquals("*", model.getElement("a2").getValue("upper"));
        // a type from another file becomes an element without owner, named by the href's fragment
        ModelElement integer = model.getElement("a2").getReferences("type").get(0);
        assertSame(mm.getType("datatype"), integer.getType());
        assertEquals("Integer", integer.getFullName());
        assertNull(integer.getOwner());
    }

    @Test
    void readsADesignWithItsOwnMetamodelAndTransformations() throws Exception {
        // A minimal metamodel: box inherits name and label from node and adds the multiple
        // reference links.
        String meta = Designs.write("<metamodel><type name=\"node\"><attribute name=\"name\"/>"
                + "<attribute name=\"label\"/></type>"
                + "<type name=\"box\" parent=\"node\"><attribute name=\"links\" ref=\"true\" multiple=\"true\"/></type>"
                + "</metamodel>", ".xml");
        // The root attributes id and idref name the XML attributes that carry element ids and
        // reference ids, here key and to. Type node reads name from the title attribute and label
        // from a caption child. Type box is read from Box tags and its links from link children.
        String trans = Designs.write("<xmitransformations id=\"key\" idref=\"to\">"
                + "<type name=\"node\"><attribute name=\"name\" xmlattribute=\"title\"/>"
                + "<attribute name=\"label\" child=\"caption\"/></type>"
                + "<type name=\"box\"><element name=\"Box\"/><attribute name=\"links\" child=\"link\"/></type>"
                + "</xmitransformations>", ".xml");
        // Nested Box tags become owned elements, and the second link points forward to key 3,
        // which is read later.
        Model model = Designs.read(meta, trans, "<Diagram><Box key=\"1\" title=\"outer\"><caption>Big</caption>"
                + "<Box key=\"2\" title=\"inner\"><link to=\"1\"/><link to=\"3\"/></Box></Box>"
                + "<Box key=\"3\" title=\"other\"/></Diagram>");
        ModelElement inner = model.getElement("2");
        // inner is nested in outer, so its full name is outer.inner. The Diagram root makes no
        // element, which leaves three elements in all.
        assertEquals("outer.inner", inner.getFullName());
        assertEquals("Big", model.getElement("1").getValue("label"));
        // The outer box's caption child does not carry over to the inner box.
        assertNull(inner.getValue("label"));
        assertEquals(List.of("1", "3"), ids(inner.getReferences("links")));
        assertEquals(3, model.getNumberOfElements());
        assertTrue(model.getMetaModel().getType("box").isSubtypeOf(model.getMetaModel().getType("node")));
    }

    @Test
    void malformedXmiGivesAMessageNamingTheProblem() throws Exception {
        // The project files are loaded by hand because the malformed design must go through this
        // same loader, whose error message is checked afterwards.
        ProjectFileSetLoader loader = new ProjectFileSetLoader();
        MetaModel mm = new MetaModel();
        loader.load("MisaZoResource:metamodel2.xml", mm.getSAXParserHandler());
        XMITransformations trans = new XMITransformations(mm);
        loader.load("MisaZoResource:xmiTrans2_0.xml", trans.getSAXParserHandler());
        String path = Designs.write("<xmi:XMI xmi:version=\"2.1\">\n<uml:Model xmi:id=\"m\" name=\"Shop\">\n</xmi:XMI>", ".xmi");
        assertThrows(Exception.class, () -> loader.load(path, new XMIReader(trans, new Model(mm))));
        String message = loader.getErrorMessage();
        assertTrue(message.contains("line 3") && message.contains("uml:Model"), message);
    }

    @Test
    void transformationsNamingWhatTheMetamodelLacksAreRejected() throws Exception {
        // Each load below fails while parsing, and each check reads the loader's message right
        // after its own load.
        ProjectFileSetLoader loader = new ProjectFileSetLoader();
        MetaModel mm = new MetaModel();
        loader.load("MisaZoResource:metamodel.xml", mm.getSAXParserHandler());
        // widget is no type of the UML 1.x metamodel.
        String unknownType = Designs.write("<xmitransformations><type name=\"widget\"/></xmitransformations>", ".xml");
        assertThrows(Exception.class, () -> loader.load(unknownType, new XMITransformations(mm).getSAXParserHandler()));
        assertTrue(loader.getErrorMessage().contains("\"widget\""), loader.getErrorMessage());
        // class exists, but colour is no attribute of it.
        String unknownAttribute = Designs.write("<xmitransformations><type name=\"class\">"
                + "<attribute name=\"colour\" xmlattribute=\"c\"/></type></xmitransformations>", ".xml");
        assertThrows(Exception.class, () -> loader.load(unknownAttribute, new XMITransformations(mm).getSAXParserHandler()));
        assertTrue(loader.getErrorMessage().contains("\"colour\""), loader.getErrorMessage());
        // A metamodel type naming an undefined parent b is refused too, with b quoted in the
        // message.
        String badParent = Designs.write("<metamodel><type name=\"a\" parent=\"b\"/></metamodel>", ".xml");
        assertThrows(Exception.class, () -> loader.load(badParent, new MetaModel().getSAXParserHandler()));
        assertTrue(loader.getErrorMessage().contains("\"b\""), loader.getErrorMessage());
    }
}
