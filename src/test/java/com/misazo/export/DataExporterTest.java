/*
 * Tests DataExporter by exporting small ReportModels and reading the written files back. tables()
 * builds a model from arrays, twoTables() gives two tables with values that need escaping or
 * special handling, and expectedCells() gives the text each of their cells must read back as. The
 * parameterized test exports in every format, in one-file or per-table mode, and readTables turns
 * each file into table name, rows and cells: txt and csv through splitCsv, HTML through regular
 * expressions, and the spreadsheet XML or the zipped content.xml through collect. The other tests
 * cover CSV quoting, output file names and failing exports, as seen through the Log.
 */
package com.misazo.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.misazo.graphs.ErrorEntry;
import com.misazo.graphs.ErrorSink;
import com.misazo.graphs.ReportModel;
import com.misazo.math.HashMultiSet;

class DataExporterTest {

    @TempDir
    Path dir;

    /** Records the progress messages and errors of an export. */
    static class Log extends ErrorSink {
        /**
         * Progress messages in order; the percentage that comes with each is not kept.
         */
        final List<String> messages = new ArrayList<String>();
        final List<String> errors = new ArrayList<String>();

        @Override
        public void printMessage(String message, int percent) {
            messages.add(message);
        }

        @Override
        public void printErrors(List<ErrorEntry> list) {
            for (ErrorEntry e : list) {
                errors.add(e.getMessage());
            }
        }
    }

    /** A table set held in arrays: names[t], columns[t], rows[t], values[t][r][c]. */
    static ReportModel tables(String title, String[] names, String[][] columns, String[][] rows,
            Object[][][] values) {
        // The model reads the captured arrays on each call, so values[t][r][c] must match the row
        // and column counts of table t; descriptions are always null.
        return new ReportModel() {
            public int getTableCount() { return names.length; }
            public String getTableName(int t) { return names[t]; }
            public int getRowCount(int t) { return rows[t].length; }
            public int getColumnCount(int t) { return columns[t].length; }
            public Object getValue(int t, int r, int c) { return values[t][r][c]; }
            public String getRowName(int t, int r) { return rows[t][r]; }
            public String getColumnName(int t, int c) { return columns[t][c]; }
            public String getColumnDescription(int t, int c) { return null; }
            public String getTableDescription(int t) { return null; }
            public String getTitle() { return title; }
        };
    }

    /** Two tables: numbers, a NaN, a null, names and text that XML must escape, and a multiset. */
    static ReportModel twoTables() {
        HashMultiSet<String> bag = new HashMultiSet<String>();
        // HashMultiSet keeps duplicates, so 9 is held twice and shows up twice in the written
        // cell.
        bag.add("9");
        bag.add("10");
        bag.add("9");
        // The table name P&Q and the text a<b & "c" must be escaped in HTML and XML, 1.5 and 3 are
        // numbers, and the null and NaN cells test empty and non-numeric output.
        return tables("metrics", new String[] { "Class", "P&Q" },
                new String[][] { { "WMC", "Note" }, { "Members" } },
                new String[][] { { "A", "B" }, { "p", "q" } },
                new Object[][][] { { { 3, "a<b & \"c\"" }, { 1.5, null } }, { { bag }, { Double.NaN } } });
    }

    /** The cells of twoTables() as every format must give them back, by table name. */
    static Map<String, List<List<String>>> expectedCells() {
        Map<String, List<List<String>>> m = new LinkedHashMap<String, List<List<String>>>();
        // The null cell reads back as the empty string, and each table starts with the Name
        // heading over the row names.
        m.put("Class", Arrays.asList(Arrays.asList("Name", "WMC", "Note"),
                Arrays.asList("A", "3", "a<b & \"c\""), Arrays.asList("B", "1.5", "")));
        // the multiset is written sorted by string form, not in hash order ("9" before "10")
        m.put("P&Q", Arrays.asList(Arrays.asList("Name", "Members"),
                Arrays.asList("p", "[10, 9, 9]"), Arrays.asList("q", "NaN")));
        return m;
    }

    static ExportOptions options(boolean singleFile) {
        ExportOptions o = new ExportOptions();
        // The readers below decode every file as UTF-8, so the export has to write that encoding.
        o.setEncoding("UTF-8");
        o.setSingleFile(singleFile);
        return o;
    }

    /**
     * Six formats, each in one-file and per-table mode, give twelve runs.
     */
    @ParameterizedTest
    @CsvSource({ "txt,true", "txt,false", "csv,true", "csv,false", "html,true", "html,false",
            "xml,true", "xml,false", "ods,true", "ods,false", "sxc,true", "sxc,false" })
    void eachFormatWritesTwoTablesReadBackCellForCell(String format, boolean singleFile)
            throws Exception {
        Log log = new Log();
        String base = dir.resolve("out").toString();
        // export returns true for a written set; the collected errors serve as the failure
        // message.
        assertTrue(new DataExporter(log, options(singleFile)).export(twoTables(), base,
                FileFilterFactory.createExporter(format)), log.errors.toString());
        assertEquals(List.of(), log.errors);
        // Exactly one progress message, built from the model title metrics.
        assertEquals(List.of("Wrote metrics."), log.messages);

        Map<String, List<List<String>>> read = new LinkedHashMap<String, List<List<String>>>();
        if (singleFile) {
            // One-file mode writes base plus the format as extension; per-table mode adds an
            // underscore and the table name, as in out_Class.csv.
            read.putAll(readTables(format, new File(base + "." + format), null));
        } else {
            for (String table : expectedCells().keySet()) {
                read.putAll(readTables(format, new File(base + "_" + table + "." + format), table));
            }
        }
        assertEquals(expectedCells(), read);
        // Per-table HTML also writes a frame index that loads a navigation page, which links to
        // each table's file.
        if (format.equals("html") && !singleFile) {
            String nav = Files.readString(dir.resolve("out_framenav.html"));
            assertTrue(nav.contains("href=\"out_Class.html\"") && nav.contains("href=\"out_P&Q.html\""), nav);
            assertTrue(Files.readString(dir.resolve("out_index.html")).contains("src=\"out_framenav.html\""));
        }
        if (format.equals("xml")) {
            // not a number: a text cell
            assertTrue(Files.readString(Path.of(base + (singleFile ? "" : "_P&Q") + ".xml"))
                    .contains("<Data ss:Type=\"String\">NaN</Data>"));
        }
        if (format.equals("ods")) {
            // In per-table mode only the Class file is opened; its mimetype entry must hold the
            // OpenDocument spreadsheet media type as plain ASCII.
            try (ZipFile zip = new ZipFile(base + (singleFile ? "" : "_Class") + ".ods")) {
                assertEquals("application/vnd.oasis.opendocument.spreadsheet",
                        new String(zip.getInputStream(zip.getEntry("mimetype")).readAllBytes(),
                                StandardCharsets.US_ASCII));
                for (String part : List.of("META-INF/manifest.xml", "styles.xml", "meta.xml")) {
                    // Parsing each part only proves it is well-formed XML; its contents are not
                    // checked.
                    parse(zip.getInputStream(zip.getEntry(part)).readAllBytes());
                }
            }
        }
        if (format.equals("sxc")) {
            try (ZipFile zip = new ZipFile(base + (singleFile ? "" : "_Class") + ".sxc")) {
                for (String part : List.of("META-INF/manifest.xml", "styles.xml", "meta.xml",
                        "settings.xml")) {
                    parse(zip.getInputStream(zip.getEntry(part)).readAllBytes());
                }
            }
        }
    }

    /**
     * Read the tables of one written file. In several-file mode the table name is the one in
     * the file name where the format itself does not carry it.
     */
    static Map<String, List<List<String>>> readTables(String format, File file, String table)
            throws Exception {
        // Map equality ignores order, so the comparison with expectedCells depends only on names,
        // rows and cells.
        Map<String, List<List<String>>> tables = new LinkedHashMap<String, List<List<String>>>();
        switch (format) {
        case "txt":
        case "csv": {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            char sep = format.equals("txt") ? '\t' : ',';
            List<List<String>> rows = null;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                // Blank lines are skipped as rows, but the look-back below still sees them to find
                // where a table starts.
                if (line.isEmpty()) continue;
                // in one-file mode a title starts the file, or follows two blank lines
                if (rows == null || (table == null && lines.get(i - 1).isEmpty()
                        && lines.get(i - 2).isEmpty())) {
                    rows = new ArrayList<List<String>>();
                    // In one-file mode the title line only becomes the table's key and is not a
                    // row; in per-table mode the key comes from the file name and the first line
                    // is already the header row.
                    tables.put(table == null ? line : table, rows);
                    if (table == null) continue;
                }
                rows.add(splitCsv(line, sep));
            }
            break;
        }
        case "html": {
            String html = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            // Group 1 is the optional anchor name before the table's heading, used as the key in
            // one-file mode; group 2 is the table body.
            Matcher t = Pattern.compile("(?s)(?:<a name=\"([^\"]*)\"></a>[^<]*</h3>\\s*)?<table[^>]*>(.*?)</table>")
                    .matcher(html);
            while (t.find()) {
                List<List<String>> rows = new ArrayList<List<String>>();
                Matcher r = Pattern.compile("(?s)<tr>(.*?)</tr>").matcher(t.group(2));
                while (r.find()) {
                    List<String> cells = new ArrayList<String>();
                    // Header and data cells are read alike, so the Name heading comes back as the
                    // first cell of the first row.
                    Matcher c = Pattern.compile("(?s)<t[hd]>(.*?)</t[hd]>").matcher(r.group(1));
                    while (c.find()) {
                        // &amp; is undone last, so a written &amp;lt; comes back as &lt; and not
                        // wrongly as <.
                        cells.add(c.group(1).replace("&lt;", "<").replace("&gt;", ">")
                                .replace("&quot;", "\"").replace("&amp;", "&"));
                    }
                    rows.add(cells);
                }
                tables.put(table == null ? t.group(1) : table, rows);
            }
            break;
        }
        case "xml":
            // The spreadsheet XML names each Worksheet by ss:Name and holds its cells as Data
            // elements inside Row elements.
            collect(parse(Files.readAllBytes(file.toPath())), "Worksheet", "ss:Name", "Row", "Data", tables);
            break;
        default:
            // ods and sxc both keep their tables in content.xml under the same table, row and
            // paragraph element names.
            try (ZipFile zip = new ZipFile(file)) {
                collect(parse(zip.getInputStream(zip.getEntry("content.xml")).readAllBytes()),
                        "table:table", "table:name", "table:table-row", "text:p", tables);
            }
        }
        return tables;
    }

    /** Split one CSV line, honouring quotes and doubled quotes. */
    static List<String> splitCsv(String line, char sep) {
        List<String> cells = new ArrayList<String>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            // Inside quotes two quote characters stand for one, and i++ skips the second; "say
            // ""hi""" gives say "hi".
            if (ch == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                cell.append('"');
                i++;
            } else if (ch == '"') {
                // Any other quote opens or closes a quoted part and is itself dropped, so a
                // separator inside quotes stays in the cell.
                quoted = !quoted;
            } else if (ch == sep && !quoted) {
                cells.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(ch);
            }
        }
        // The last cell has no separator after it, so it is added after the loop; an empty line
        // gives one empty cell.
        cells.add(cell.toString());
        return cells;
    }

    static Document parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml));
    }

    /** Gather table / row / cell text of a spreadsheet XML document by element names. */
    static void collect(Document doc, String tableTag, String nameAttr, String rowTag,
            String cellTag, Map<String, List<List<String>>> tables) {
        // The factory is not namespace-aware, so getElementsByTagName matches prefixed names such
        // as table:table as written.
        NodeList ts = doc.getElementsByTagName(tableTag);
        for (int i = 0; i < ts.getLength(); i++) {
            Element t = (Element) ts.item(i);
            List<List<String>> rows = new ArrayList<List<String>>();
            NodeList rs = t.getElementsByTagName(rowTag);
            for (int j = 0; j < rs.getLength(); j++) {
                List<String> cells = new ArrayList<String>();
                NodeList cs = ((Element) rs.item(j)).getElementsByTagName(cellTag);
                for (int k = 0; k < cs.getLength(); k++) {
                    cells.add(cs.item(k).getTextContent());
                }
                rows.add(cells);
            }
            // A table without the name attribute is keyed by the empty string, which getAttribute
            // returns for a missing attribute.
            tables.put(t.getAttribute(nameAttr), rows);
        }
    }

    @Test
    void csvQuotingSeparatorAndHiddenNames() throws IOException {
        // One table T with headings x and y and one row r whose cells hold the separator ; and
        // quote characters.
        ReportModel data = tables("q", new String[] { "T" }, new String[][] { { "x", "y" } },
                new String[][] { { "r" } }, new Object[][][] { { { "a;b", "say \"hi\"" } } });
        // Pairs of quote mode and expected lines joined by |; names are hidden, so there is no
        // Name heading and no row label. AS_NEEDED quotes only a cell holding the separator or a
        // quote and doubles inner quotes, which leaves the plain headings x and y unquoted.
        String[] expected = {
            "NEVER", "x;y|a;b;say \"hi\"",
            "AS_NEEDED", "x;y|\"a;b\";\"say \"\"hi\"\"\"",
            "ALWAYS", "\"x\";\"y\"|\"a;b\";\"say \"\"hi\"\"\"" };
        for (int i = 0; i < expected.length; i += 2) {
            ExportOptions o = options(false);
            o.setSeparator(";");
            o.setNamesHidden(true);
            o.setQuoteMode(ExportOptions.QuoteMode.valueOf(expected[i]));
            Log log = new Log();
            assertTrue(new DataExporter(log, o).export(data, dir.resolve(expected[i]).toString(),
                    FileFilterFactory.createExporter("csv")));
            // Per-table mode with one table still writes a single file, named after the mode and
            // the table.
            assertEquals(expected[i + 1], String.join("|",
                    Files.readAllLines(dir.resolve(expected[i] + "_T.csv"))), expected[i]);
        }
    }

    @Test
    void fileNamesKeepGivenExtensionAndDropTableSuffix() throws IOException {
        FileFilterSpec csv = FileFilterFactory.createExporter("csv");
        // A name that already ends in the format's extension, even in upper case, is used as is
        // and gets no second .csv.
        assertTrue(new DataExporter(new Log(), options(true)).export(twoTables(),
                dir.resolve("Rep.CSV").toString(), csv));
        assertTrue(Files.exists(dir.resolve("Rep.CSV")));
        // a name picked from an earlier per-table file is cut back to its base
        assertTrue(new DataExporter(new Log(), options(false)).export(twoTables(),
                dir.resolve("rep_P&Q").toString(), csv));
        assertTrue(Files.exists(dir.resolve("rep_Class.csv")));
        assertTrue(Files.exists(dir.resolve("rep_P&Q.csv")));

        // The format names come in this fixed order, and an unknown name gives null instead of an
        // exporter.
        assertEquals(List.of("csv", "txt", "html", "ods", "xml", "sxc"),
                new ArrayList<String>(FileFilterFactory.getFormatNames()));
        assertNull(FileFilterFactory.createExporter("pdf"));
    }

    @Test
    void refusedOverwriteBadEncodingAndNoDataFail() throws IOException {
        ExportOptions o = options(false);
        List<String> asked = new ArrayList<String>();
        // Refuses every overwrite and records the file name and the allTables flag of each
        // question.
        o.setOverwritePolicy(new OverwritePolicy() {
            @Override
            public boolean confirmOverwrite(String fileName, boolean allTables) {
                asked.add(new File(fileName).getName() + " " + allTables);
                return false;
            }
        });
        Log log = new Log();
        // the HTML frame index is the first file, and refusing it stops the export
        assertFalse(new DataExporter(log, o).export(twoTables(), dir.resolve("r").toString(),
                FileFilterFactory.createExporter("html")));
        // A single question, with allTables false, shows that the refusal ended the export at
        // once.
        assertEquals(List.of("r_index.html false"), asked);
        assertEquals(List.of("Data export aborted"), log.messages);
        // The folder stays empty, so no file was written before the refused one.
        try (var files = Files.list(dir)) {
            assertEquals(0, files.count());
        }

        ExportOptions bad = options(true);
        // An unknown charset name makes the export fail with one error and no file.
        bad.setEncoding("no-such-charset");
        assertFalse(new DataExporter(log, bad).export(twoTables(), dir.resolve("e").toString(),
                FileFilterFactory.createExporter("xml")));
        assertEquals(1, log.errors.size());
        assertTrue(log.errors.get(0).startsWith("Could not save metrics to "), log.errors.get(0));

        // A null model is reported as a message, not as an error, and the export returns false.
        assertFalse(new DataExporter(log, bad).export(null, "x",
                FileFilterFactory.createExporter("xml")));
        assertEquals("No data to export.", log.messages.get(log.messages.size() - 1));
    }
}
