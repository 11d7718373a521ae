/*
 * Checks how ProjectFileSetArchive reads project file sets from a zip file or from a plain XML
 * file and rewrites the file links inside each set. contents() writes one set with JAXB whose
 * links name trans.xml, meta.xml and a file in a subfolder; each test places some of those files
 * next to the contents and checks which links come back rewritten and which stay as written. The
 * last test checks isXmi2 on its own.
 */
package com.misazo.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.helpers.DefaultHandler;

class ProjectFileSetArchiveTest {

    @TempDir
    Path dir;

    /**
     * Small well-formed XML written as each linked file, so a rewritten link points at something
     * the loader can parse.
     */
    private static final byte[] DEFINITIONS = "<definitions/>".getBytes(StandardCharsets.UTF_8);

    private static byte[] contents() throws Exception {
        ProjectFileSet set = new ProjectFileSet();
        set.setName("Tool 7");
        set.setXmiVersion("1.1;1.2");
        set.setExporter("Tool");
        set.setExporterVersion("7");
        set.setXmiTransFile("trans.xml");
        set.setMetaModelFile("meta.xml");
        set.setMetricsFile("elsewhere/metrics.xml");
        set.setAutoSelect(false);
        ProjectFileSetArchive archive = new ProjectFileSetArchive();
        archive.getFileSets().add(set);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Marshalling the archive class with JAXB gives the XML form that readZipArchive and
        // readXmlArchive read back.
        JAXBContext.newInstance(ProjectFileSetArchive.class).createMarshaller().marshal(archive, out);
        return out.toByteArray();
    }

    private static void assertSet(ProjectFileSet set, String trans, String meta) {
        // The plain fields come back the same from either archive form; only the two links differ
        // between the tests.
        assertEquals("Tool 7|1.1;1.2|Tool|7|false|false",
                set.getName() + "|" + set.getXmiVersion() + "|" + set.getExporter() + "|"
                + set.getExporterVersion() + "|" + set.isAutoSelect() + "|" + set.isReadOnly());
        assertEquals(trans, set.getXmiTransFile());
        assertEquals(meta, set.getMetaModelFile());
        // a link to a file the archive does not hold is kept as written
        assertEquals("elsewhere/metrics.xml", set.getMetricsFile());
    }

    @Test
    void setsInAZipComeBackWholeWithLinksIntoTheZip() throws Exception {
        Path zip = dir.resolve("sets.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            // contents.xml holds the sets, and trans.xml and meta.xml lie beside it in the zip.
            for (String name : new String[] { "contents.xml", "trans.xml", "meta.xml" }) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.equals("contents.xml") ? contents() : DEFINITIONS);
            }
        }
        ProjectFileSetArchive archive = ProjectFileSetArchive.readZipArchive(zip.toString());
        assertEquals(1, archive.getFileSets().size());
        // A link to an entry in the zip becomes a jar: URL, made of the zip's file URI, then !/
        // and the entry name.
        String prefix = "jar:" + zip.toFile().toURI() + "!/";
        ProjectFileSet set = archive.getFileSets().get(0);
        assertSet(set, prefix + "trans.xml", prefix + "meta.xml");
        // the rewritten link is one the loader reads
        new ProjectFileSetLoader().load(set.getMetaModelFile(), new DefaultHandler());

        // A zip without a contents.xml entry gives an archive with no sets rather than an error.
        Path empty = dir.resolve("empty.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(empty.toFile()))) {
            out.putNextEntry(new ZipEntry("other.xml"));
        }
        assertTrue(ProjectFileSetArchive.readZipArchive(empty.toString()).getFileSets().isEmpty());
    }

    @Test
    void setsInAnXmlFileLinkToFilesBesideIt() throws Exception {
        Path xml = dir.resolve("sets.xml");
        Files.write(xml, contents());
        Files.write(dir.resolve("trans.xml"), DEFINITIONS);
        ProjectFileSet set = ProjectFileSetArchive.readXmlArchive(xml.toString()).getFileSets().get(0);
        // Only trans.xml lies beside sets.xml, so only that link becomes a file: URI, while
        // meta.xml stays as written.
        assertSet(set, dir.resolve("trans.xml").toFile().toURI().toString(), "meta.xml");
        // an empty link stays empty
        Files.write(xml, new String(contents(), StandardCharsets.UTF_8).replace(">trans.xml<", "><")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals("", ProjectFileSetArchive.readXmlArchive(xml.toString()).getFileSets().get(0).getXmiTransFile());
    }

    @Test
    void xmi2SetsAreThoseWithAVersionStartingWithTwo() {
        ProjectFileSet set = new ProjectFileSet();
        set.setXmiVersion("1.1;1.2");
        assertFalse(set.isXmi2());
        // The second entry starts with 2 once its leading space is dropped, which is enough
        // although the first entry does not.
        set.setXmiVersion("1.0; 20110701");
        assertTrue(set.isXmi2());
    }
}
