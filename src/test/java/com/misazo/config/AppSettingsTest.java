/*
 * Checks that AppSettings writes its settings to a props file in the user's home folder and that a
 * newly created store reads them back, also when only a file under an older name is there. Before
 * each test user.home is pointed at a temporary folder, and it is restored after. start() calls
 * the private constructor through reflection, so each call acts like a new start of the program
 * rather than handing back the shared instance.
 */
package com.misazo.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppSettingsTest {

    @TempDir
    Path home;

    /**
     * The real home folder, restored after each test so that later code sees it again.
     */
    private String oldHome;

    @BeforeEach
    void setHome() {
        oldHome = System.getProperty("user.home");
        // This has to happen before start(), because the constructor reads its file from
        // user.home.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    /** A fresh settings store, as the next start of the program creates it. */
    private static AppSettings start() throws Exception {
        Constructor<AppSettings> c = AppSettings.class.getDeclaredConstructor();
        // The constructor is private; setAccessible lets the test create fresh instances.
        c.setAccessible(true);
        return c.newInstance();
    }

    @Test
    void settingsWrittenAreReadBackByTheNextStart() throws Exception {
        AppSettings s = start();
        s.setPercentiles(new float[] { 10f, 90f });
        s.setFilters(new String[] { "#.java.*" });
        s.setUseDefaultBrowser(false);
        s.setCustomBrowser("/usr/bin/browser");
        s.setUseMetricsFile(false);
        s.setFileEncoding("UTF-8");
        s.setViewState("Histograms", 0);
        ProjectFileSet own = new ProjectFileSet();
        own.setName("Own set");
        own.setXmiVersion("2.1");
        own.setExporter("Tool");
        own.setExporterVersion("7;8");
        own.setXmiTransFile("/t.xml");
        own.setMetaModelFile("/m.xml");
        own.setMetricsFile("/x.xml");
        own.setAutoSelect(false);
        // The list from getXmiTranslations is copied before the own set is added, and the grown
        // list is handed back through setXmiTranslations.
        List<ProjectFileSet> sets = new ArrayList<ProjectFileSet>(s.getXmiTranslations());
        sets.add(own);
        s.setXmiTranslations(sets);
        DiagramSettings d = new DiagramSettings();
        d.setGraphType(2);
        d.setExportScope(1);
        d.setImageFormat(1);
        d.setSize(300, 200);
        d.setFileName("graphs");
        d.setWriteGroupPage(true);
        d.setUseFrames(true);
        s.setDiagramSettings(d);
        // save writes the props file that the second start() below reads.
        s.save();

        AppSettings r = start();
        assertArrayEquals(new float[] { 10f, 90f }, r.getPercentiles());
        assertArrayEquals(new String[] { "#.java.*" }, r.getFilters());
        assertFalse(r.isUseDefaultBrowser());
        assertEquals("/usr/bin/browser", r.getCustomBrowser());
        assertFalse(r.isUseMetricsFile());
        // The metamodel-file flag was never set here and comes back as true.
        assertTrue(r.isUseMetaFile());
        assertEquals("UTF-8", r.getFileEncoding());
        assertEquals(0, r.getViewStateInt("Histograms", 1));
        // A fresh store already holds three file sets, the third named DEFAULT_UML2_XMI2_NAME, so
        // the user's set comes back as the fourth.
        assertEquals(4, r.getXmiTranslations().size());
        assertEquals(AppSettings.DEFAULT_UML2_XMI2_NAME, r.getXmiTranslations().get(2).getName());
        ProjectFileSet back = r.getXmiTranslations().get(3);
        // Every field survives the round trip, including the semicolon inside the exporter
        // version, and the set read back is not read-only.
        assertEquals("Own set|2.1|Tool|7;8|/t.xml|/m.xml|/x.xml|false|false",
                back.getName() + "|" + back.getXmiVersion() + "|" + back.getExporter() + "|"
                + back.getExporterVersion() + "|" + back.getXmiTransFile() + "|"
                + back.getMetaModelFile() + "|" + back.getMetricsFile() + "|"
                + back.isAutoSelect() + "|" + back.isReadOnly());
        DiagramSettings e = r.getDiagramSettings();
        // Read as graph type 2, scope 1, format 1, 300 by 200, then the flags HTML page false,
        // group page true, index page false and frames true; the HTML and index flags were never
        // set.
        assertEquals("2 1 1 300 200 graphs false true false true",
                e.getGraphType() + " " + e.getExportScope() + " " + e.getImageFormat() + " "
                + e.getWidth() + " " + e.getHeight() + " " + e.getFileName() + " "
                + e.isWriteHtmlPage() + " " + e.isWriteGroupPage() + " "
                + e.isWriteIndexPage() + " " + e.isUseFrames());
    }

    @Test
    void previousVersionFileIsReadWhenThereIsNoCurrentOne() throws Exception {
        // Only the file under the older name exists, so the new store has to fall back to it.
        try (Writer w = new FileWriter(home.resolve(".MisaZo2.3.props").toFile())) {
            w.write("misazo.fontSize=17\n");
        }
        assertEquals(17, start().getFontSize());
    }

    @Test
    void previousVersionFileKeepsTheUsersOwnFileSets() throws Exception {
        AppSettings s = start();
        ProjectFileSet own = new ProjectFileSet();
        own.setName("Own set");
        List<ProjectFileSet> sets = new ArrayList<ProjectFileSet>(s.getXmiTranslations());
        sets.add(own);
        s.setXmiTranslations(sets);
        s.save();
        // Renaming the just-saved file to the older name checks that the fallback keeps the user's
        // own set: three built-in sets plus the one added.
        Files.move(home.resolve(".MisaZo2.5.props"), home.resolve(".MisaZo2.3.props"));
        List<ProjectFileSet> back = start().getXmiTranslations();
        assertEquals(4, back.size());
        assertEquals("Own set", back.get(3).getName());
    }
}
