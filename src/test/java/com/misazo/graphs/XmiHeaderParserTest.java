/*
 * Checks that XmiHeaderParser reads the root element name, the XMI version and the exporter
 * details from the head of an XMI 1.x or 2.x file written by Designs.write. In 2.x files the
 * version can come from the xmi namespace URI when no attribute gives it. It also checks that a
 * malformed head makes parse return false with the loader's message. The parse helper fails the
 * test with that message whenever parsing does not succeed.
 */
package com.misazo.graphs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.misazo.config.ProjectFileSetLoader;
import com.misazo.model.Designs;

class XmiHeaderParserTest {

    private static XmiHeaderParser parse(String xmi) throws Exception {
        XmiHeaderParser header = new XmiHeaderParser(new ProjectFileSetLoader());
        assertTrue(header.parse(Designs.write(xmi, ".xmi")), header.getErrorMessage());
        return header;
    }

    @Test
    void readsVersionAndExporterOfXmi1xHeaders() throws Exception {
        // only the head is read: the broken content after the header does not matter
        XmiHeaderParser header = parse("<XMI xmi.version=\"1.2\"><XMI.header><XMI.documentation>"
                + "<XMI.exporter> Tool </XMI.exporter><XMI.exporterVersion>3.1</XMI.exporterVersion>"
                + "</XMI.documentation><XMI.metamodel xmi.name=\"UML\" xmi.version=\"1.4\"/></XMI.header>"
                + "<XMI.content><broken></XMI.content></XMI>");
        assertEquals("XMI", header.getRootElementName());
        assertEquals("1.2", header.getXmiVersion());
        assertEquals("Tool", header.getExporter());
        assertEquals("3.1", header.getExporterVersion());
        assertFalse(header.isVersionFromNamespace());
        // A head without XMI.header still yields the version attribute, but no exporter.
        header = parse("<XMI xmi.version=\"1.0\"><XMI.content/></XMI>");
        assertEquals("1.0", header.getXmiVersion());
        assertNull(header.getExporter());
    }

    @Test
    void readsVersionOfXmi2xFromTheAttributeOrTheNamespace() throws Exception {
        XmiHeaderParser header = parse("<xmi:XMI xmi:version=\"2.1\" xmlns:xmi=\"http://schema.omg.org/spec/XMI/2.1\">"
                + "<xmi:Documentation exporter=\"Tool\" exporterVersion=\"2\"/><uml:Model/></xmi:XMI>");
        assertEquals("xmi:XMI", header.getRootElementName());
        assertEquals("2.1", header.getXmiVersion());
        assertEquals("Tool", header.getExporter());
        assertEquals("2", header.getExporterVersion());
        assertFalse(header.isVersionFromNamespace());
        // No version attribute here, so the version is the last path segment of the xmi namespace,
        // "20131001", and the namespace flag is set.
        header = parse("<uml:Model xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" name=\"m\">"
                + "<packagedElement/></uml:Model>");
        assertEquals("uml:Model", header.getRootElementName());
        assertEquals("20131001", header.getXmiVersion());
        assertTrue(header.isVersionFromNamespace());
        // A root element with neither a version attribute nor an xmi namespace gives a null
        // version.
        header = parse("<Design/>");
        assertNull(header.getXmiVersion());
    }

    @Test
    void malformedHeadFailsWithTheLoadersMessage() throws Exception {
        XmiHeaderParser header = new XmiHeaderParser(new ProjectFileSetLoader());
        // The first start tag lacks its closing '>', so the head cannot be parsed and the message
        // names a line.
        assertFalse(header.parse(Designs.write("<XMI xmi.version=\"1.2\"\n<XMI.header/></XMI>", ".xmi")));
        assertTrue(header.getErrorMessage().contains("line"), header.getErrorMessage());
    }
}
