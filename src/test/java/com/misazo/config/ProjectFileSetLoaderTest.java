/*
 * Checks that ProjectFileSetLoader parses a file with a given SAX handler and what getErrorMessage
 * says after each load: an empty string on success, the file and the line for malformed XML, and
 * the name as given for a file that is not found. One loader serves all three loads, so the
 * message always reflects the latest one.
 */
package com.misazo.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class ProjectFileSetLoaderTest {

    @TempDir
    Path dir;

    @Test
    void readsAFileAndNamesAMalformedOneWithItsLine() throws Exception {
        Path good = dir.resolve("good.xml");
        Files.writeString(good, "<a><b/></a>");
        Path bad = dir.resolve("bad.xml");
        // </a> closes while <b> is still open, an error the parser first meets on the second line.
        Files.writeString(bad, "<a>\n<b></a>");
        List<String> elements = new ArrayList<String>();
        DefaultHandler handler = new DefaultHandler() {
            @Override
            public void startElement(String uri, String local, String qName, Attributes atts) {
                elements.add(qName);
            }
        };
        ProjectFileSetLoader loader = new ProjectFileSetLoader();
        loader.load(good.toString(), handler);
        assertEquals(List.of("a", "b"), elements);
        assertEquals("", loader.getErrorMessage());

        assertThrows(SAXParseException.class, () -> loader.load(bad.toString(), handler));
        assertTrue(loader.getErrorMessage().startsWith("Error in file " + bad + " at line 2"),
                loader.getErrorMessage());

        // A resource name that does not exist ends in FileNotFoundException, and the message
        // repeats the name exactly as given.
        assertThrows(FileNotFoundException.class,
                () -> loader.load("MisaZoResource:none.xml", handler));
        assertEquals("File not found: MisaZoResource:none.xml", loader.getErrorMessage());
    }
}
