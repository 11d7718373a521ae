package com.misazo.graphs;

import com.misazo.config.ProjectFileSetLoader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the head of an XMI file to find out what produced it: the root
 * element, the XMI version (from the root's version attribute, or else from
 * the XMI namespace), and the exporter and its version from the XMI
 * documentation. Parsing stops when the header has been read.
 */
public class XmiHeaderParser {

    private final ProjectFileSetLoader loader;
    private String errorMessage = "";
    private String rootElementName;
    private String xmiVersion;
    private boolean versionFromNamespace;
    private String exporter;
    private String exporterVersion;

    /**
     * Creates a header parser that reads files through the given loader.
     */
    public XmiHeaderParser(ProjectFileSetLoader loader) {
        this.loader = loader;
    }

    /**
     * Reads the header of an XMI file.
     *
     * @param file path or URL of the XMI file
     * @return true if the header was read, false on failure (see
     *         {@link #getErrorMessage()})
     */
    public boolean parse(String file) {
        // Every result is reset first, so nothing from an earlier file survives a failed or
        // shorter parse.
        rootElementName = null;
        xmiVersion = null;
        versionFromNamespace = false;
        exporter = null;
        exporterVersion = null;
        errorMessage = "";
        try {
            // HeaderDone is a SAXException, so its catch must come before the general one.
            // Reaching it counts as success.
            loader.load(file, new HeaderHandler());
        } catch (HeaderDone done) {
            // the header has been read
        } catch (Exception e) {
            // The message comes from the loader, not from the caught exception.
            errorMessage = loader.getErrorMessage();
            return false;
        }
        // True is also returned when the document ends without a header being closed, for example
        // a root with no children.
        return true;
    }

    /**
     * Returns the description of the last failure.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the XMI version, or null if the file states none.
     */
    public String getXmiVersion() {
        return xmiVersion;
    }

    /**
     * Tells whether the XMI version was taken from the XMI namespace.
     */
    public boolean isVersionFromNamespace() {
        return versionFromNamespace;
    }

    /**
     * Returns the name of the root element, as written.
     */
    public String getRootElementName() {
        return rootElementName;
    }

    /**
     * Returns the exporter, or null if the file names none.
     */
    public String getExporter() {
        return exporter;
    }

    /**
     * Returns the exporter version, or null if the file states none.
     */
    public String getExporterVersion() {
        return exporterVersion;
    }

    /** Thrown to stop parsing once the header has been read. */
    private static class HeaderDone extends SAXException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * SAX handler for the head of an XMI file. In XMI 1.x the header is the
     * element XMI.header; in XMI 2.x the documentation is the element
     * xmi:Documentation, with the exporter given as attributes or child
     * elements.
     */
    private class HeaderHandler extends DefaultHandler {
        private int depth;
        private boolean inHeader;
        private StringBuilder text;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException {
            depth++;
            if (depth == 1) {
                rootElementName = qName;
                xmiVersion = atts.getValue("xmi.version");
                if (xmiVersion == null) {
                    xmiVersion = atts.getValue("xmi:version");
                }
                String ns = atts.getValue("xmlns:xmi");
                if (xmiVersion == null && ns != null) {
                    // This takes the text after the last slash: a namespace ending in "/2.1" gives
                    // "2.1", and one without a slash is used whole.
                    xmiVersion = ns.substring(ns.lastIndexOf('/') + 1);
                    versionFromNamespace = true;
                }
                return;
            }
            // The header counts only as a direct child of the root.
            if (depth == 2 && ("XMI.header".equals(qName) || "xmi:Documentation".equals(qName))) {
                inHeader = true;
                if (atts.getValue("exporter") != null) {
                    exporter = atts.getValue("exporter");
                }
                if (atts.getValue("exporterVersion") != null) {
                    exporterVersion = atts.getValue("exporterVersion");
                }
            } else if (!inHeader) {
                // Any element outside the header ends parsing, so a header that is not the first
                // child of the root is never read.
                throw new HeaderDone();
            }
            // Each start restarts the buffer, so only the text of the innermost element is
            // collected.
            text = new StringBuilder();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (text != null) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            depth--;
            if (text != null) {
                String value = text.toString().trim();
                if ("XMI.exporter".equals(qName) || "exporter".equals(qName)) {
                    exporter = value;
                } else if ("XMI.exporterVersion".equals(qName) || "exporterVersion".equals(qName)) {
                    exporterVersion = value;
                }
                // Clearing the buffer keeps whitespace between elements from being collected.
                text = null;
            }
            // depth is back to 1 once the header element itself closes, and that ends parsing.
            if (depth == 1 && inHeader) {
                throw new HeaderDone();
            }
        }
    }
}
