/*
 * Checks how ArgumentList consumes command-line arguments and which errors it reports to an
 * ErrorSink. Each test builds the list over a String array, takes switches and the output name out
 * of it, then calls checkNoUnknownArgs, which reports whatever is still left. The Collector keeps
 * every error message in arrival order, so the tests can check both the exact wording and the
 * order of the reports.
 */
package com.misazo.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.misazo.graphs.ErrorEntry;
import com.misazo.graphs.ErrorSink;

class ArgumentListTest {

    /** Collects the messages of the single errors that reach the error-list hook. */
    static class Collector extends ErrorSink {
        /**
         * Filled in the order printErrors delivers the entries; the tests index into it, so that
         * order matters.
         */
        final List<String> errors = new ArrayList<String>();

        @Override
        public void printErrors(List<ErrorEntry> list) {
            for (ErrorEntry e : list) {
                errors.add(e.getMessage());
            }
        }
    }

    @Test
    void switchWithValueIsConsumedCaseInsensitively() {
        // Switch names match regardless of case: -XMI is found when asking for -xmi, and -one is
        // removed when asking for -ONE.
        String[] args = { "-XMI", "design.xmi", "-one", "out" };
        Collector sink = new Collector();
        ArgumentList list = new ArgumentList(args, sink);
        assertEquals("design.xmi", list.getSwitchValue("-xmi"));
        assertTrue(list.removeSwitch("-ONE"));
        // A removed switch is gone for good, so a second removal of the same switch returns false.
        assertFalse(list.removeSwitch("-one"));
        assertEquals("out", list.getOutputFileName());
        assertTrue(list.checkNoUnknownArgs());
        // Every consumed argument is nulled in the caller's own array, so all four entries end up
        // null and checkNoUnknownArgs has nothing to report.
        assertArrayEquals(new String[4], args);
        assertTrue(sink.errors.isEmpty());
    }

    @Test
    void missingValueAndSwitchAsValueAreErrors() {
        Collector sink = new Collector();
        ArgumentList list = new ArgumentList(new String[] { "-gWidth", "-5", "-f" }, sink);
        // The would-be value -5 starts with a dash and is refused, giving the first error; -f is
        // the last argument with no value after it and gives the second.
        assertNull(list.getSwitchValue("-gwidth"));
        assertNull(list.getSwitchValue("-f"));
        assertEquals(2, sink.errors.size());
        assertTrue(sink.errors.get(0).contains("must not be followed by a switch"));
        assertTrue(sink.errors.get(1).contains("requires argument"));
        // the value that looked like a switch stays and is reported as unknown
        assertFalse(list.checkNoUnknownArgs());
        assertEquals("Ignored unknown or duplicate argument: -5", sink.errors.get(2));
    }

    @Test
    void secondOutputNameAndUnknownArgumentsAreReported() {
        Collector sink = new Collector();
        ArgumentList list = new ArgumentList(new String[] { "first", "second", "-bogus" }, sink);
        // Only one bare argument may be the output name; with two, the result is null and the
        // second name is reported.
        assertNull(list.getOutputFileName());
        assertEquals("Too many output file names: second", sink.errors.get(0));
        assertFalse(list.checkNoUnknownArgs());
        // The refused second name is never consumed, so checkNoUnknownArgs reports it again before
        // -bogus, after the earlier error.
        assertEquals(List.of("Too many output file names: second",
                "Ignored unknown or duplicate argument: second",
                "Ignored unknown or duplicate argument: -bogus"), sink.errors);
    }
}
