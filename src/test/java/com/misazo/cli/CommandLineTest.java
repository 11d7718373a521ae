/*
 * Runs the two command-line tools, DesignAnalyzer and CoreAnalyzer, end to end on a small UML
 * design and checks the table files they write. Each test writes the design into a temporary
 * folder with a chosen name for its third class, runs a tool with a base output path and reads
 * back the files named from that base plus a table-set part and the table name, such as
 * outRM_ClassDependencies.csv. runDesignAnalyzer captures System.err so usage and error text can
 * be checked, and asserts the exit status the run returns.
 */
package com.misazo.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.misazo.config.AppSettings;
import com.misazo.graphs.ResultSet;

/** The two command line tools, run as MisaZo and their own start run them. */
class CommandLineTest {

    /** A UML 1.4 design: Base with two operations, Sub extends Base and depends on Other. */
    static final String DESIGN = "<?xml version='1.0'?>\n"
        + "<XMI xmi.version='1.2' xmlns:UML='org.omg.xmi.namespace.UML'><XMI.content>\n"
        + "<UML:Model xmi.id='m' name='M'><UML:Namespace.ownedElement>\n"
        + "<UML:Package xmi.id='p' name='p'><UML:Namespace.ownedElement>\n"
        + "<UML:Class xmi.id='c1' name='Base'><UML:Classifier.feature>\n"
        + "<UML:Operation xmi.id='o1' name='a' visibility='public'/>"
        + "<UML:Operation xmi.id='o2' name='b' visibility='private'/>\n"
        + "</UML:Classifier.feature></UML:Class>\n"
        + "<UML:Class xmi.id='c2' name='Sub'/>\n"
        + "<UML:Class xmi.id='c3' name='%s'/>\n"
        + "<UML:Generalization xmi.id='g'><UML:Generalization.child><UML:Class xmi.idref='c2'/>"
        + "</UML:Generalization.child><UML:Generalization.parent><UML:Class xmi.idref='c1'/>"
        + "</UML:Generalization.parent></UML:Generalization>\n"
        + "<UML:Dependency xmi.id='d'><UML:Dependency.client><UML:Class xmi.idref='c2'/>"
        + "</UML:Dependency.client><UML:Dependency.supplier><UML:Class xmi.idref='c3'/>"
        + "</UML:Dependency.supplier></UML:Dependency>\n"
        + "</UML:Namespace.ownedElement></UML:Package>\n"
        + "</UML:Namespace.ownedElement></UML:Model></XMI.content></XMI>\n";

    @TempDir
    Path dir;

    /**
     * Fills the %s in DESIGN with the third class's name, so two files that differ only in that
     * name can be compared as two versions; returns the written file's path.
     */
    private String design(String name, String otherClass) throws Exception {
        Path f = dir.resolve(name);
        Files.write(f, String.format(DESIGN, otherClass).getBytes(StandardCharsets.UTF_8));
        return f.toString();
    }

    private List<String> lines(String file) throws Exception {
        return Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8);
    }

    /** Runs the full command line tool as MisaZo does; returns the error output. */
    private String runDesignAnalyzer(int expectedStatus, String... args) {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldErr = System.err;
        // System.err is shared by the whole JVM, so the old stream is restored in finally even
        // when the status assertion fails; without that, later output would keep going into this
        // buffer.
        System.setErr(new PrintStream(err, true));
        try {
            // run returns the status instead of ending the JVM: 0 for a good run, -1 for the
            // argument errors checked further down.
            assertEquals(expectedStatus, new DesignAnalyzer().run(args));
        } finally {
            System.setErr(oldErr);
        }
        return err.toString();
    }

    @Test
    void designAnalyzerWritesEachTableSet() throws Exception {
        String base = dir.resolve("out").toString();
        // The files checked below show the naming: the plain tables get an underscore before the
        // table name, the other table sets get DS, MODEL, RM or RULES in its place, all after the
        // base path.
        runDesignAnalyzer(0, "-xmi", design("d.xmi", "Other"), "-stats", "-model", "-relmat",
                "-rules", "-f", "csv", base);
        // NumOps of Base, DIT of Sub, Dep_Out of Sub
        List<String> classes = lines("out_Class.csv");
        assertTrue(classes.get(0).startsWith("Name,NumAttr,NumOps,NumPubOps,Size,DIT,NOC,Dep_Out"));
        // Base has two operations, one of them public, so NumOps 2 and NumPubOps 1, and one child,
        // so NOC 1; Sub has one parent, so DIT 1, and one dependency, so Dep_Out 1.
        assertTrue(classes.contains("M.p.Base,0,2,1,2,0,1,0,0,0,1"), classes.toString());
        assertTrue(classes.contains("M.p.Sub,0,0,0,0,1,0,1,0,0,2"), classes.toString());
        // Statistics of NumOps over the values 2, 0 and 0: the count 3, the mean 2/3 printed as
        // 0.6666667 and the standard deviation sqrt((16/9 + 4/9 + 4/9) / 2) = sqrt(4/3) =
        // 1.1547005.
        assertTrue(lines("outDS_Class.csv").contains("NumOps,2.0,3,0.6666667,1.1547005,2.0,1.0,1.0,1.0,1.0,1.0,0.0,0.0"));
        assertTrue(Files.exists(dir.resolve("outMODEL_Class.csv")));
        // The dependency matrix has a row only for the client Sub and a column only for the
        // supplier Other, with 1 for their one dependency.
        assertEquals(List.of("Name,M.p.Other", "M.p.Sub,1"), lines("outRM_ClassDependencies.csv"));
        assertTrue(Files.exists(dir.resolve("outRULES_Class.csv")));
    }

    @Test
    void sanitizedRunHidesTheRowNamesInEveryTable() throws Exception {
        // With -s the matrix keeps Other as its column heading but loses the Name heading and
        // Sub's row label, and the rules table starts straight with its Rule column.
        runDesignAnalyzer(0, "-xmi", design("d.xmi", "Other"), "-s", "-relmat", "-rules", "-f", "csv",
                dir.resolve("s").toString());
        assertEquals(List.of("M.p.Other", "1"), lines("sRM_ClassDependencies.csv"));
        assertTrue(lines("sRULES_Class.csv").get(0).startsWith("Rule,"));
    }

    @Test
    void comparingTwoVersionsGivesDeltasAndAddedDeletedMarks() throws Exception {
        String base = dir.resolve("cmp").toString();
        // The second version renames Other to Renamed, so Renamed is only in the -compare file and
        // Other only in the -xmi file.
        runDesignAnalyzer(0, "-xmi", design("v1.xmi", "Other"), "-compare",
                design("v2.xmi", "Renamed"), base);
        // Without -f the tables are written as tab-separated .txt files.
        List<String> classes = lines("cmp_Class.txt");
        assertTrue(classes.get(0).endsWith("\tAD_Status"));
        // Base is in both versions, so each of its ten values has a delta of 0.0 and its status
        // cell is empty, which leaves the trailing tab.
        assertTrue(classes.contains("M.p.Base\t0.0\t0.0\t0.0\t0.0\t0.0\t0.0\t0.0\t0.0\t0.0\t0.0\t"),
                classes.toString());
        // A marks the class found only in the compared file, D the class found only in the -xmi
        // file.
        assertTrue(classes.stream().anyMatch(l -> l.startsWith("M.p.Renamed\t") && l.endsWith("\tA")));
        assertTrue(classes.stream().anyMatch(l -> l.startsWith("M.p.Other\t") && l.endsWith("\tD")));
    }

    @Test
    void projectSettingsFileSavedByTheProgramIsReadBackByProj() throws Exception {
        // the project uses its own metric definition file with a single metric
        Path metrics = dir.resolve("own.xml");
        // The definition file holds a single class metric, Ops, which counts operations.
        Files.write(metrics, ("<metrics><metric name='Ops' domain='class'><description>Ops.</description>"
                + "<count target='operation'/></metric></metrics>").getBytes(StandardCharsets.UTF_8));
        ResultSet project = new ResultSet();
        project.setSourceFile(design("d.xmi", "Other"));
        project.setMetricsFile(metrics.toString());
        // Turning off the default metrics file makes the saved project point at own.xml instead.
        project.setUseDefaultMetricsFile(false);
        String projectFile = dir.resolve("p.proj").toString();
        project.saveSettings(projectFile);

        // -proj takes both the source and the metrics file from the saved project, so the table
        // has only the Ops column: Base 2, Sub 0 and Other 0.
        runDesignAnalyzer(0, "-proj", projectFile, dir.resolve("out").toString());
        assertEquals(List.of("Name\tOps", "M.p.Base\t2", "M.p.Sub\t0", "M.p.Other\t0"), lines("out_Class.txt"));
        // loaded in the window, it leaves the rule filter as it is
        AppSettings.getInstance().setRulePhases("design");
        ResultSet loaded = new ResultSet();
        loaded.loadSettings(projectFile);
        loaded.applyTo(AppSettings.getInstance());
        assertEquals("design", AppSettings.getInstance().getRulePhases());
        // AppSettings.getInstance is shared by all tests in the JVM, so the rule phases set for
        // this check are cleared again.
        AppSettings.getInstance().setRulePhases("");
    }

    @Test
    void wrongArgumentsPrintTheUsageAndFail() throws Exception {
        // An unsupported -f value fails the run with -1 and prints the error followed by the usage
        // text.
        String err = runDesignAnalyzer(-1, "-xmi", design("d.xmi", "Other"), "-f", "doc", "out");
        assertTrue(err.contains("Illegal data table output format: doc"));
        assertTrue(err.contains("Arguments: -xmi xmifile"));
        // A run with only an output name has no -xmi source and fails too.
        err = runDesignAnalyzer(-1, "out");
        assertTrue(err.contains("No XMI source file specified"));
        // an unknown switch fails the run after the files are written
        err = runDesignAnalyzer(-1, "-xmi", design("d.xmi", "Other"), "-bogus", dir.resolve("x").toString());
        assertTrue(err.contains("Ignored unknown or duplicate argument: -bogus"));
        assertTrue(Files.exists(dir.resolve("x_Class.txt")));
        // -help alone prints no tables and still succeeds with status 0.
        assertEquals(0, new DesignAnalyzer().run(new String[] { "-help" }));
    }

    @Test
    void coreAnalyzerReadsItsOwnSwitches() throws Exception {
        String r = "MisaZoResource:";
        // CoreAnalyzer takes the metamodel, the transformation and the metric definition file each
        // through its own switch, here all with the same resource prefix.
        int status = new CoreAnalyzer().run(new String[] { "-xmi", design("d.xmi", "Other"),
                "-meta", r + "metamodel.xml", "-trans", r + "xmiTrans1_1.xml", "-metrics", r + "metrics.xml",
                "-filter", "M.p.Other", "-f", "csv", "-separator", ";", "-quotes", "always", "-sanitize",
                "-rules", dir.resolve("core").toString() });
        assertEquals(0, status);
        List<String> classes = lines("core_Class.csv");
        // names hidden, every value quoted, the filtered class left out
        assertTrue(classes.get(0).startsWith("\"NumAttr\";\"NumOps\";"), classes.get(0));
        assertEquals(List.of("\"0\";\"2\";\"1\";\"2\";\"0\";\"1\";\"0\";\"0\";\"0\";\"1\"",
                "\"0\";\"0\";\"0\";\"0\";\"1\";\"0\";\"1\";\"0\";\"0\";\"1\""), classes.subList(1, 3));
        // The header and the rows of Base and Sub make three lines; Other was left out by the
        // filter.
        assertEquals(3, classes.size());
        // the later tables hide the names too
        assertEquals("\"Rule\";\"Value\";\"Category\";\"Severity\";\"Description\"",
                lines("coreRULES_Class.csv").get(0));
        // An invalid -quotes value makes CoreAnalyzer return 1, where DesignAnalyzer's argument
        // errors above return -1.
        assertEquals(1, new CoreAnalyzer().run(new String[] { "-quotes", "sometimes" }));
    }
}
