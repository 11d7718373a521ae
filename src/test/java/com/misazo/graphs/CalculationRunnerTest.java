/*
 * Runs whole calculations on small XMI documents and checks the boolean result, the log text and
 * the metric rows the runner produces. `session` writes each document into the temporary directory
 * and wraps it in a `ResultSet` with metrics requested; `calculator` builds a runner with an
 * `ErrorSink` and the shared `AppSettings`. The reuse test calls `runCalculation` several times on
 * one runner and one `ResultSet`, so its order of calls matters. A failed run is expected to
 * return false, log a message and leave no model view.
 */
package com.misazo.graphs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.misazo.config.AppSettings;

/** The calculation run: project file set choice, reuse of unchanged files, filters, failures. */
class CalculationRunnerTest {

    /**
     * XMI 1.0 document in the long element-name form: model M owning one class C, so the first row
     * of table 0 is named "M.C".
     */
    static final String XMI10 = "<XMI xmi.version='1.0'><XMI.content><Model_Management.Model xmi.id='m'>"
        + "<Foundation.Core.ModelElement.name>M</Foundation.Core.ModelElement.name>"
        + "<Foundation.Core.Namespace.ownedElement><Foundation.Core.Class xmi.id='c'>"
        + "<Foundation.Core.ModelElement.name>C</Foundation.Core.ModelElement.name>"
        + "</Foundation.Core.Class></Foundation.Core.Namespace.ownedElement>"
        + "</Model_Management.Model></XMI.content></XMI>";
    /**
     * XMI 1.2 document using the UML prefix with two classes, C and D, which gives the two rows
     * the filter test later cuts to one.
     */
    static final String XMI12 = "<XMI xmi.version='1.2' xmlns:UML='org.omg.xmi.namespace.UML'><XMI.content>"
        + "<UML:Model xmi.id='m' name='M'><UML:Namespace.ownedElement><UML:Class xmi.id='c' name='C'/>"
        + "<UML:Class xmi.id='d' name='D'/></UML:Namespace.ownedElement></UML:Model></XMI.content></XMI>";
    /**
     * XMI 2.1 document whose version comes from the `xmi:version` attribute; one class C in model
     * M.
     */
    static final String XMI21 = "<xmi:XMI xmi:version='2.1' xmlns:xmi='http://schema.omg.org/spec/XMI/2.1'"
        + " xmlns:uml='http://schema.omg.org/spec/UML/2.1'><uml:Model xmi:id='m' name='M'>"
        + "<packagedElement xmi:type='uml:Class' xmi:id='c' name='C'/></uml:Model></xmi:XMI>";
    /** XMI 2.x whose version is known only from a namespace date. */
    static final String XMI_NS = "<xmi:XMI xmlns:xmi='http://www.omg.org/spec/XMI/20990101'"
        + " xmlns:uml='http://www.omg.org/spec/UML/20990101'><uml:Model xmi:id='m' name='M'>"
        + "<packagedElement xmi:type='uml:Class' xmi:id='c' name='C'/></uml:Model></xmi:XMI>";

    /**
     * JUnit supplies this temporary directory and removes it after the test.
     */
    @TempDir
    Path dir;

    /**
     * `createTempFile` gives each call a unique name, so several sessions in one test never
     * overwrite each other's file.
     */
    private ResultSet session(String xmi) throws Exception {
        Path f = Files.createTempFile(dir, "d", ".xmi");
        Files.write(f, xmi.getBytes(StandardCharsets.UTF_8));
        ResultSet s = new ResultSet();
        s.setSourceFile(f.toString());
        s.requestMetrics(); // metrics requested
        return s;
    }

    private static CalculationRunner calculator() {
        // The anonymous `ErrorSink` overrides nothing, so it keeps the base class behavior. Each
        // call returns a new runner, with nothing left from earlier runs.
        return new CalculationRunner(new ErrorSink() { }, AppSettings.getInstance());
    }

    @Test
    void picksTheDefaultProjectFileSetFromTheHeader() throws Exception {
        // Each case pairs a document with the project file set it must select; the set name
        // doubles as the assertion message. `XMI_NS` has no version attribute, so only its
        // namespaces can lead to the 2.x set.
        String[][] cases = { { XMI10, "Default UML 1.x and XMI 1.0" },
                { XMI12, "Default UML 1.x and XMI 1.1-1.3" },
                { XMI21, "Default UML 2.x and XMI 2.x" },
                { XMI_NS, "Default UML 2.x and XMI 2.x" } };
        // A new runner per case keeps one case's selection from being reused by the next.
        for (String[] c : cases) {
            CalculationRunner m = calculator();
            assertTrue(m.runCalculation(session(c[0])), c[1]);
            // The whole log is the failure message, so a mismatch shows what the runner did
            // select.
            assertTrue(m.getLog().contains("Selected project file set \"" + c[1] + "\""), m.getLog());
            assertEquals("M.C", m.getMetricComputer().getRowName(0, 0));
        }
    }

    @Test
    void unchangedFilesAndFiltersAreReusedByTheNextRun() throws Exception {
        CalculationRunner m = calculator();
        ResultSet s = session(XMI12);
        // The first run on the two-class document yields rows for C and D.
        assertTrue(m.runCalculation(s));
        assertEquals(2, m.getMetricComputer().getRowCount(0));
        // Running again with the same file and settings must take every reuse path, which the
        // three log lines below confirm.
        assertTrue(m.runCalculation(s));
        String log = m.getLog();
        assertTrue(log.contains("Same metamodel as previous calculation run - reusing it."), log);
        assertTrue(log.contains("Same XMI file as previous calculation run"), log);
        assertTrue(log.contains("Metric data has not changed from previous run - reusing it"), log);
        // a new filter is applied to the reused model
        s.setFilters(new String[] { "M.D" });
        // The count drops from 2 to 1 and C remains, so filter "M.D" drops the element it names
        // from the reused model.
        assertTrue(m.runCalculation(s));
        assertTrue(m.getLog().contains("Applying element filters"));
        assertEquals(1, m.getMetricComputer().getRowCount(0));
        assertEquals("M.C", m.getMetricComputer().getRowName(0, 0));
    }

    @Test
    void unknownProjectFileSetOrBadXmiFailsTheRunWithAMessage() throws Exception {
        CalculationRunner m = calculator();
        ResultSet s = session(XMI12);
        // Naming a set and enabling its use forces a lookup by name; no set has this name, so the
        // run fails and the log quotes the name.
        s.setProjectFileSetName("No such set");
        s.setUseNamedProjectFileSet(true);
        assertFalse(m.runCalculation(s));
        assertTrue(m.getLog().contains("No project file settings \"No such set\" found."), m.getLog());

        // The unclosed `<broken>` element makes the XML malformed; the same runner is reused after
        // the earlier failed run.
        s = session("<XMI xmi.version='1.2'><XMI.content><broken></XMI.content></XMI>");
        assertFalse(m.runCalculation(s));
        assertTrue(m.getLog().contains("Error reading XMI file"), m.getLog());
        // A run that fails while reading leaves the runner with no model view.
        assertNull(m.getModelView());
    }
}
