/*
 * Drives the Swing dialogs of the ui package and checks what they store in the shared AppSettings
 * instance and what files they write. A modal dialog blocks the call that opens it. For that
 * reason answering runs the call on the event thread while a helper thread finds each dialog that
 * shows and answers it with steps built from find, choose or answer. keep and restore copy the
 * settings the tests change before each test and put them back after it. restart saves into a
 * temporary home folder and builds a fresh AppSettings by reflection, to check what survives a
 * restart. Tests that need a display call needDisplay first.
 */
package com.misazo.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.misazo.config.AppSettings;
import com.misazo.config.ProjectFileSet;
import com.misazo.config.ProjectFileSetArchive;
import com.misazo.graphs.ErrorSink;
import com.misazo.graphs.ExportPalette;
import com.misazo.graphs.CalculationRunner;
import com.misazo.graphs.ResultSet;

/**
 * The preferences pages, the project file set editor, the export dialogs, the element mapping
 * dialog and the help pages. All but the help test need a display (e.g. xvfb-run).
 */
class DialogsTest {

	/**
	 * JUnit makes a fresh folder for each test; it serves as home for restart, as export target
	 * and as help location.
	 */
	@TempDir
	Path dir;

	/**
	 * The single settings store, so changes made here or by the dialogs are seen by every later
	 * test in the same JVM.
	 */
	AppSettings settings = AppSettings.getInstance();
	float[] percentiles;
	List<ProjectFileSet> sets;
	String encoding, separator, quotes, browser, helpLocation;
	boolean warn, defaultBrowser, defaultHelp;

	@BeforeEach
	void keep() {
		// Copied into a new array and, below, a new list, so restore gets the values as they were
		// even if the settings' own objects change later.
		percentiles = settings.getPercentiles().clone();
		sets = new ArrayList<ProjectFileSet>(settings.getXmiTranslations());
		encoding = settings.getFileEncoding();
		separator = settings.getCsvColumnSeparator();
		quotes = settings.getQuoteOutput();
		warn = settings.isWarnOverwrite();
		browser = settings.getCustomBrowser();
		defaultBrowser = settings.isUseDefaultBrowser();
		defaultHelp = settings.isUseDefaultHelpLocation();
		helpLocation = settings.getCustomHelpLocation();
		// the icon size defaults from the main window's screen, and there is no main window here
		if (settings.getIconSize() <= 0) settings.setIconSize(16);
	}

	/** Other tests share the settings store: what the dialogs changed goes back. */
	@AfterEach
	void restore() {
		// The icon size set in keep is not put back here.
		settings.setPercentiles(percentiles);
		settings.setXmiTranslations(sets);
		settings.setFileEncoding(encoding);
		settings.setCsvColumnSeparator(separator);
		settings.setQuoteOutput(quotes);
		settings.setWarnOverwrite(warn);
		settings.setCustomBrowser(browser);
		settings.setUseDefaultBrowser(defaultBrowser);
		settings.setUseDefaultHelpLocation(defaultHelp);
		settings.setCustomHelpLocation(helpLocation);
	}

	/**
	 * assumeFalse marks the test as skipped, not failed, on a headless JVM.
	 */
	static void needDisplay() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
	}

	/** Runs call on the event thread; each modal dialog it opens gets the next step, in turn. */
	@SafeVarargs
	static void answering(Runnable call, Consumer<JDialog>... steps) throws Exception {
		// The helper's first error is kept here and rethrown on the test thread after the join.
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		// Set once the call returns, which tells the helper to stop watching for extra dialogs.
		java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
		Thread helper = new Thread(() -> {
			try {
				for (Consumer<JDialog> step : steps) {
					JDialog shown = null;
					// Each step has ten seconds to see its dialog appear and close again.
					long end = System.currentTimeMillis() + 10000;
					while (shown == null && System.currentTimeMillis() < end) {
						Thread.sleep(50);
						for (Window w : Window.getWindows()) {
							// If several dialogs show, the last one in getWindows order is taken.
							if (w instanceof JDialog && w.isShowing()) shown = (JDialog) w;
						}
					}
					if (shown == null) throw new AssertionError("no dialog showed");
					final JDialog d = shown;
					// The step runs on the event thread, as Swing requires. The modal call keeps
					// events flowing while its dialog shows, so this request is served even though
					// the call has not returned.
					SwingUtilities.invokeAndWait(() -> step.accept(d));
					while (d.isShowing() && System.currentTimeMillis() < end) Thread.sleep(50);
				}
				// After the last step, any further dialog shown before the call returns fails the
				// run.
				while (!done.get()) {
					Thread.sleep(50);
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) throw new AssertionError("one dialog too many");
					}
				}
			} catch (Throwable t) {
				failure.set(t);
				// a dialog left open would block the call for good
				SwingUtilities.invokeLater(() -> {
					// Hiding each dialog ends its modal loop, so the invokeAndWait below can
					// return.
					for (Window w : Window.getWindows()) if (w instanceof JDialog) w.setVisible(false);
				});
			}
		});
		helper.start();
		try {
			// For a modal call this returns only after the helper's step has closed the dialog.
			SwingUtilities.invokeAndWait(call);
		} finally {
			done.set(true);
		}
		// A bounded wait, so a stuck helper cannot hang the build; its failure, if any, is
		// rethrown next.
		helper.join(20000);
		if (failure.get() != null) throw new AssertionError(failure.get());
	}

	/** The first component of the type inside c whose text is the given text (any, if null). */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		// Pre-order search: each child is tested before its own descendants, and those before the
		// next sibling.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(text(child)))) return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type, text);
				if (t != null) return t;
			}
		}
		return null;
	}

	/**
	 * Only buttons and labels have text here, so other components never match a non-null text.
	 */
	static String text(Component c) {
		if (c instanceof AbstractButton) return ((AbstractButton) c).getText();
		if (c instanceof JLabel) return ((JLabel) c).getText();
		return null;
	}

	/**
	 * A step that selects the file in the dialog's chooser and approves it, as the approve button
	 * would.
	 */
	static Consumer<JDialog> choose(File file) {
		return d -> {
			JFileChooser chooser = find(d, JFileChooser.class, null);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		};
	}

	/**
	 * Setting the value of a pane shown by JOptionPane's static methods closes it. The value is a
	 * constant such as OK_OPTION or the text of one of the custom options.
	 */
	static Consumer<JDialog> answer(Object value) {
		return d -> find(d, JOptionPane.class, null).setValue(value);
	}

	/** A fresh settings store reading the settings file, as the next start of the program. */
	private AppSettings restart() throws Exception {
		// The save and the new instance both see the temporary folder as home; the real home comes
		// back whatever happens.
		String home = System.getProperty("user.home");
		System.setProperty("user.home", dir.toString());
		try {
			settings.save();
			// Reflection builds a second store beside the single one, as a new start of the
			// program would.
			Constructor<AppSettings> c = AppSettings.class.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	void preferencesTakeEffectOnOkAndAreThereAfterARestart() throws Exception {
		needDisplay();
		int fontSize = settings.getFontSize();
		PreferencesDialog[] prefs = new PreferencesDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			// Built with no owner.
			PreferencesDialog p = prefs[0] = new PreferencesDialog(null);
			p.cancel(); // loads the pages as openDialog does
			p.percentilesPage.percentileField.setText("42");
			p.percentilesPage.addPercentile();
			p.outputPage.encodingBox.setSelectedItem("UTF-16");
			p.outputPage.separatorField.setText(";");
			// Index 2 of the quotes box is stored as ALWAYS, as the check after the restart shows.
			p.outputPage.quotesBox.setSelectedIndex(2);
			p.outputPage.overwriteCheck.setSelected(false);
			p.behaviorPage.customBrowserRadio.setSelected(true);
			p.behaviorPage.browserPathField.setText("/opt/browser");
			p.appearancePage.fontSizeSpinner.setValue(fontSize + 3);
			// applyChanges writes all pages to the settings; the restart below shows that they
			// were also saved to the file.
			p.applyChanges();
		});
		assertEquals("UTF-16", settings.getFileEncoding());
		assertEquals(fontSize + 3, settings.getFontSize());

		// Cancel drops what was edited since
		SwingUtilities.invokeAndWait(() -> {
			prefs[0].outputPage.separatorField.setText("|");
			prefs[0].percentilesPage.percentileField.setText("43");
			prefs[0].percentilesPage.addPercentile();
			// cancel reloads the pages from the settings, so the separator field shows ';' again
			// and 43 is not kept.
			prefs[0].cancel();
			prefs[0].dispose();
		});
		assertEquals(";", prefs[0].outputPage.separatorField.getText());

		AppSettings next = restart();
		// The font size goes back by hand, since restore does not cover it.
		settings.setFontSize(fontSize);
		List<Float> levels = new ArrayList<Float>();
		for (float f : next.getPercentiles()) levels.add(f);
		assertTrue(levels.contains(42f) && !levels.contains(43f), levels.toString());
		assertEquals("UTF-16", next.getFileEncoding());
		assertEquals(";", next.getCsvColumnSeparator());
		assertEquals("ALWAYS", next.getQuoteOutput());
		assertFalse(next.isWarnOverwrite());
		assertFalse(next.isUseDefaultBrowser());
		assertEquals("/opt/browser", next.getCustomBrowser());
		assertEquals(fontSize + 3, next.getFontSize());
	}

	@Test
	void percentilesStaySortedUniqueAndWithin0To100() throws Exception {
		needDisplay();
		// Start from a known list, so the indices used below are fixed.
		settings.setPercentiles(new float[] { 10, 50, 90 });
		PercentilePanel panel = new PercentilePanel();
		SwingUtilities.invokeAndWait(() -> {
			panel.loadPercentiles();
			panel.percentileField.setText("30");
			panel.addPercentile();
			panel.percentileField.setText("100");
			// 100 is in range, giving 10, 30, 50, 90, 100.
			panel.addPercentile();
			// a duplicate is dropped without a word and stays in the field
			panel.percentileField.setText("50");
			panel.addPercentile();
		});
		assertEquals("50", panel.percentileField.getText());
		// 100.5 is above the range, -1 below it and x is no number; each opens a message that OK
		// closes, and none of them is added.
		for (String wrong : new String[] { "100.5", "-1", "x" }) {
			panel.percentileField.setText(wrong);
			answering(panel::addPercentile, answer(JOptionPane.OK_OPTION));
		}
		SwingUtilities.invokeAndWait(() -> {
			// Indices 0 and 4 of the sorted 10, 30, 50, 90, 100 are 10 and 100, which leaves 30,
			// 50, 90.
			panel.percentileList.setSelectedIndices(new int[] { 0, 4 });
			panel.deleteSelected();
			// Only savePercentiles writes the list back to the settings.
			panel.savePercentiles();
		});
		assertArrayEquals(new float[] { 30, 50, 90 }, settings.getPercentiles());
	}

	/**
	 * A set with made-up file names and XMI version 9.9; that version later shows whether an
	 * import replaced a set.
	 */
	private static ProjectFileSet set(String name) {
		ProjectFileSet set = new ProjectFileSet();
		set.setName(name);
		set.setXmiVersion("9.9");
		set.setXmiTransFile("t.xml");
		set.setMetaModelFile("m.xml");
		set.setMetricsFile("x.xml");
		return set;
	}

	/**
	 * Names in list order, read from the panel's list model.
	 */
	private static List<String> names(ProjectFileSetPanel panel) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < panel.entries.size(); i++) names.add(panel.entries.get(i).getName());
		return names;
	}

	@Test
	void theDesignFileChooserOpensWithNoFileChosenAndOffersXmiFiles() throws Exception {
		needDisplay();
		ProjectFilesPanel panel = new ProjectFilesPanel();
		// browse opens the chooser; the step only checks its filters and cancels.
		answering(panel.xmiChooser::browse, d -> {
			JFileChooser chooser = find(d, JFileChooser.class, null);
			assertEquals("[All Files, XMI files]", Arrays.stream(chooser.getChoosableFileFilters())
					.map(f -> f.getDescription()).collect(Collectors.toList()).toString());
			chooser.cancelSelection();
		});
	}

	@Test
	void defaultFileSetsAreReadOnlyAndTheirCopiesAreNot() throws Exception {
		needDisplay();
		// Starts from the factory sets only; the count of 4 after one copy shows there are three
		// of them.
		settings.resetXmiTranslations(true);
		// The panel is placed in a window before use.
		JDialog host = new JDialog();
		ProjectFileSetPanel panel = new ProjectFileSetPanel();
		SwingUtilities.invokeAndWait(() -> {
			host.add(panel);
			// Index 0 is the first factory set, which is read-only.
			panel.entryList.setSelectedIndex(0);
		});
		assertFalse(panel.deleteButton.isEnabled());
		assertTrue(panel.editButton.isEnabled() && panel.copyButton.isEnabled());

		// the editor of a read-only set leaves only the file locations open
		answering(panel::editEntry, d -> {
			ProjectFileSetPanel.ProjectFileSetEditor editor = panel.editor;
			assertFalse(editor.nameField.isEnabled() || editor.xmiVersionField.isEnabled()
					|| editor.autoSelectCheck.isEnabled());
			assertTrue(editor.metricsFileField.isEnabled());
			editor.metricsFileField.setText("own.xml");
			// OK keeps the new metrics file even on a read-only set.
			editor.okButton.doClick();
		});
		assertEquals("own.xml", panel.entries.get(0).getMetricsFile());
		assertTrue(panel.entries.get(0).isReadOnly());

		answering(panel::copyEntry, d -> {
			assertTrue(panel.editor.nameField.isEnabled());
			// OK needs every required field
			panel.editor.xmiVersionField.setText("");
			// A key release in the name field makes the editor recheck the required fields; with
			// the version cleared, OK turns off.
			panel.editor.nameField.dispatchEvent(new java.awt.event.KeyEvent(panel.editor.nameField,
					java.awt.event.KeyEvent.KEY_RELEASED, 0, 0, java.awt.event.KeyEvent.VK_A, 'a'));
			assertFalse(panel.editor.okButton.isEnabled());
			panel.editor.xmiVersionField.setText("1.0");
			panel.editor.nameField.dispatchEvent(new java.awt.event.KeyEvent(panel.editor.nameField,
					java.awt.event.KeyEvent.KEY_RELEASED, 0, 0, java.awt.event.KeyEvent.VK_A, 'a'));
			panel.editor.okButton.doClick();
		});
		// The copy was added, next to the three factory sets.
		assertEquals(4, panel.entries.size());
		// a new set whose editor is closed by its window is not added
		answering(panel::addEntry, d -> d.dispatchEvent(new java.awt.event.WindowEvent(d,
				java.awt.event.WindowEvent.WINDOW_CLOSING)));
		assertEquals(4, panel.entries.size());
		// The copy goes to the end of the list and is named 'Copy of' followed by the source's
		// name.
		ProjectFileSet copy = panel.entries.get(3);
		assertEquals("Copy of Default UML 1.x and XMI 1.0", copy.getName());
		assertFalse(copy.isReadOnly());
		SwingUtilities.invokeAndWait(() -> panel.entryList.setSelectedIndex(3));
		assertTrue(panel.deleteButton.isEnabled());

		// restoring the factory sets keeps the own sets
		SwingUtilities.invokeAndWait(() -> panel.deleteEntry());
		// An own set added straight to the list model, to check that restoreDefaults keeps it.
		SwingUtilities.invokeAndWait(() -> panel.entries.addElement(set("Own")));
		// restoreDefaults asks first. YES puts the factory sets back and drops edits such as
		// own.xml.
		answering(panel::restoreDefaults, answer(JOptionPane.YES_OPTION));
		assertEquals("[Default UML 1.x and XMI 1.0, Default UML 1.x and XMI 1.1-1.3, Default UML 2.x and XMI 2.x, Own]",
				names(panel).toString());
		// The restored list was also passed to the settings.
		assertEquals(4, settings.getXmiTranslations().size());
		// the factory set is back as it was
		assertTrue(panel.entries.get(0).getMetricsFile().endsWith("metrics.xml"));
		host.dispose();
	}

	@Test
	void importedSetsWithTakenNamesAreKeptAsUpdatesOrReplaceTheOldOnes() throws Exception {
		needDisplay();
		settings.resetXmiTranslations(true);
		ProjectFileSetArchive archive = new ProjectFileSetArchive();
		archive.getFileSets().add(set("Default UML 2.x and XMI 2.x"));
		archive.getFileSets().add(set("Tool 7"));
		File xml = dir.resolve("sets.xml").toFile();
		// JAXB writes the archive as XML, the same format importEntries reads.
		JAXBContext.newInstance(ProjectFileSetArchive.class).createMarshaller().marshal(archive, xml);
		ProjectFileSetPanel panel = new ProjectFileSetPanel();
		javax.swing.JFrame host = new javax.swing.JFrame();
		host.add(panel); // the error dialog's owner

		// One question per import covers all of its taken names. Keep adds imported sets under new
		// names: the first import adds the 2.x set as '(Update)' and Tool 7 as it is. The second
		// adds '(Update 2)' and 'Tool 7 (Update)'.
		answering(panel::importEntries, choose(xml), answer("Keep"));
		answering(panel::importEntries, choose(xml), answer("Keep"));
		assertEquals("[Default UML 1.x and XMI 1.0, Default UML 1.x and XMI 1.1-1.3, Default UML 2.x and XMI 2.x,"
				+ " Default UML 2.x and XMI 2.x (Update), Tool 7, Default UML 2.x and XMI 2.x (Update 2), Tool 7 (Update)]",
				names(panel).toString());

		// Replace overwrites the sets with taken names in place, so index 2, the factory 2.x set,
		// now has version 9.9 and the count stays 7.
		answering(panel::importEntries, choose(xml), answer("Replace"));
		assertEquals(7, panel.entries.size());
		assertEquals("9.9", panel.entries.get(2).getXmiVersion());
		// Cancel adds nothing, yet the chosen file is still remembered as the import path.
		answering(panel::importEntries, choose(xml), answer("Cancel"));
		assertEquals(7, panel.entries.size());
		assertEquals(xml.getAbsolutePath(), settings.getImportProjDialogPath());

		// a file that is no archive is reported and adds nothing
		Files.write(xml.toPath(), "no sets".getBytes(StandardCharsets.UTF_8));
		// The error dialog is closed by its Close button, not by an option pane value.
		answering(panel::importEntries, choose(xml), d -> {
			assertEquals("MisaZo error message", d.getTitle());
			find(d, AbstractButton.class, "Close").doClick();
		});
		assertEquals(7, panel.entries.size());
		host.dispose();
	}

	@Test
	void mappingFilesAreLoadedSortedAndSavedBack() throws Exception {
		needDisplay();
		// The mapping file layout: a header line, the pair count, then the first and second name
		// of each pair in turn; here orders goes with sales and billing with invoicing.
		Path in = dir.resolve("in.map");
		Files.write(in, "MisaZo Mappings File\n2\nShop.orders\nShop.sales\nShop.billing\nShop.invoicing\n"
				.getBytes(StandardCharsets.UTF_8));
		List<String> status = new ArrayList<String>();
		ErrorSink sink = new ErrorSink() {
			@Override
			public void printMessage(String message, int percent) { status.add(message); }
		};
		ElementMappingDialog dialog = new ElementMappingDialog(null, sink);
		// loaded while hidden, the mappings are in force at once
		SwingUtilities.invokeAndWait(() -> {
			try {
				// The lambda given to invokeAndWait cannot throw IOException, so it is wrapped.
				dialog.loadMappings(in.toString());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		// Pairs are sorted by first name, billing before orders, and each keeps its partner, so
		// the second list reads invoicing, sales.
		assertEquals("[Shop.billing, Shop.orders]", settings.getFirstMappings().toString());
		assertEquals("[Shop.invoicing, Shop.sales]", settings.getSecondMappings().toString());
		assertTrue(dialog.clearButton.isEnabled());

		File out = dir.resolve("out.map").toFile();
		// browseSave writes the sorted pairs to the chosen file and reports the path through the
		// sink.
		answering(dialog::browseSave, choose(out));
		assertEquals("MisaZo Mappings File\n2\nShop.billing\nShop.invoicing\nShop.orders\nShop.sales\n",
				Files.readString(out.toPath()).replace("\r", ""));
		assertEquals("Saved mappings: " + out.getAbsolutePath(), status.get(status.size() - 1));

		// a file of another kind changes nothing
		Files.write(in, "something else\n".getBytes(StandardCharsets.UTF_8));
		// The header does not match, so loading fails and the two pairs loaded before stay.
		assertThrows(IOException.class, () -> dialog.loadMappings(in.toString()));
		assertEquals(2, settings.getFirstMappings().size());
		dialog.dispose();
	}

	/** A view with nothing in it, to export a table through. */
	static class PlainView extends View {
		/**
		 * The members View needs; one empty panel serves as both main and side panel.
		 */
		JPanel panel = new JPanel();
		String getName() { return "Plain"; }
		String getManualPage() { return ""; }
		JPanel createMainPanel() { return panel; }
		JPanel createSidePanel() { return panel; }
		void prepareSettings(ResultSet settings) { }
		void refreshWithResults(CalculationRunner model) { }
	}

	@Test
	void dataTableExportWritesTheChosenFormatToSeparateSanitizedFiles() throws Exception {
		needDisplay();
		// The export chooser starts from this path. One-file export is on, so the test can see the
		// separate-files choice switch it off.
		settings.setExportDialogPath(dir.resolve("last.csv").toString());
		settings.setExportOneFile(true);
		PlainView view = new PlainView();
		List<String> status = new ArrayList<String>();
		view.setProgress(new ErrorSink() {
			@Override
			public void printMessage(String message, int percent) { status.add(message); }
		});
		File target = dir.resolve("metrics.csv").toFile();
		// The step checks the approve text, picks separate files and sanitized data, then chooses
		// metrics.csv.
		answering(() -> view.exportView("Metrics", new SortedTableModelTest.Table(), true), d -> {
			assertEquals("Export", find(d, JFileChooser.class, null).getApproveButtonText());
			find(d, AbstractButton.class, "separate files").doClick();
			find(d, AbstractButton.class, "Sanitize data").doClick();
			choose(target).accept(d);
		});
		// Separate files are named from the chosen file with a suffix before .csv; the test table
		// gives _Class.
		Path written = dir.resolve("metrics_Class.csv");
		assertTrue(Files.exists(written), String.join(",", dir.toFile().list()));
		String csv = Files.readString(written);
		// Sanitized output begins with the column names M0 and M1, and the word Name appears
		// nowhere.
		assertTrue(csv.startsWith("M0,M1") && !csv.contains("Name"), csv);
		// The export choices were stored back in the settings, as was the chosen path.
		assertFalse(settings.isExportOneFile());
		assertEquals(target.getAbsolutePath(), settings.getExportDialogPath());
	}

	@Test
	void overwritingAskedOnlyForExistingFilesWhileTheOutputPreferenceSaysSo() throws Exception {
		needDisplay();
		// An empty existing file and a path with no file, to see that only the first one prompts.
		String file = Files.write(dir.resolve("old.csv"), new byte[0]).toString();
		String fresh = dir.resolve("new.csv").toString();
		settings.setWarnOverwrite(true);
		OverwriteConfirm confirm = new OverwriteConfirm(null);
		// One slot per call, compared at the end.
		boolean[] answers = new boolean[5];
		answering(() -> {
			// The fresh path is not asked about, so only the second call shows a dialog, and No
			// answers it.
			answers[0] = confirm.confirmOverwrite(fresh, true);
			answers[1] = confirm.confirmOverwrite(file, true);
		}, answer("No"));
		// Yes to all answers this call with true.
		answering(() -> answers[2] = confirm.confirmOverwrite(file, false), answer("Yes to all"));
		SwingUtilities.invokeAndWait(() -> {
			// "Yes to all" holds for the rest of this export
			answers[3] = confirm.confirmOverwrite(file, true);
			settings.setWarnOverwrite(false);
			// A new confirm object does not ask while warnings are off in the settings.
			answers[4] = new OverwriteConfirm(null).confirmOverwrite(file, true);
		});
		// Expected order: fresh file true, No false, Yes to all true, the remembered answer true,
		// warnings off true.
		assertArrayEquals(new boolean[] { true, false, true, true, true }, answers);
	}

	@Test
	void graphExportDialogWritesTheGraphsAtLeast25PixelsWide() throws Exception {
		needDisplay();
		SortedTableModelTest.Table table = new SortedTableModelTest.Table();
		List<String> status = new ArrayList<String>();
		ErrorSink sink = new ErrorSink() {
			@Override
			public synchronized void printMessage(String message, int percent) { status.add(message); }
		};
		GraphExportDialog[] dialog = new GraphExportDialog[1];
		// The dialog is built and given its data on the event thread, as Swing requires.
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new GraphExportDialog(null, sink);
			dialog[0].setData(table, new ExportPalette(table, new float[] { 50 }));
			dialog[0].selectCurrentGraph();
		});
		String file = dir.resolve("graph").toString();
		// The width 10 is below the allowed minimum and height 40 is kept as given.
		answering(() -> dialog[0].open(0, 0, 1, 0, null), d -> {
			find(d, AbstractButton.class, "PNG").doClick();
			((JTextField) find(d, JLabel.class, "width:").getLabelFor()).setText("10");
			((JTextField) find(d, JLabel.class, "height:").getLabelFor()).setText("40");
			((JTextField) find(d, JLabel.class, "Save to file:").getLabelFor()).setText(file);
			find(d, AbstractButton.class, "Save Graphs").doClick();
		});
		// The graphs are saved after the dialog step returns and reported through the sink, so the
		// test polls for up to twenty seconds; printMessage is synchronized because it runs on
		// another thread than the one reading status.
		long end = System.currentTimeMillis() + 20000;
		while (!status.contains("Wrote graph.") && System.currentTimeMillis() < end) Thread.sleep(50);
		assertTrue(status.contains("Wrote graph."), status.toString());
		File[] files = dir.toFile().listFiles((d, name) -> name.endsWith(".png"));
		assertEquals(1, files.length);
		// The width 10 was raised to 25, both in the image and in the stored diagram settings.
		assertEquals(25, javax.imageio.ImageIO.read(files[0]).getWidth());
		assertEquals(25, settings.getDiagramSettings().getWidth());
		dialog[0].dispose();
	}

	@Test
	void aMissingHelpPageIsReportedWithItsPath() throws Exception {
		needDisplay();
		// The help location is the empty temporary folder, so the index page is missing.
		settings.setUseDefaultHelpLocation(false);
		settings.setCustomHelpLocation(dir + File.separator);
		String[] message = new String[1];
		answering(() -> new ManualHelper().showManualPage(ManualHelper.indexPage, null), d -> {
			message[0] = (String) find(d, JOptionPane.class, null).getMessage();
			answer(JOptionPane.OK_OPTION).accept(d);
		});
		// The message names the full missing path and then goes on to a new line.
		assertTrue(message[0].startsWith("Could not find the requested user manual page "
				+ dir.resolve("index.html") + "\nPlease verify"), message[0]);
	}

	/** Sets a custom browser that writes what it is asked to open to the returned file. */
	private Path browserLog() throws Exception {
		// The script appends its first argument to the log, so each opened address ends up there.
		Path log = dir.resolve("opened.txt");
		Path script = dir.resolve("browser.sh");
		Files.write(script, ("#!/bin/sh\necho \"$1\" >> '" + log + "'\n").getBytes(StandardCharsets.UTF_8));
		// The script must be executable, or the browser could not be started.
		assertTrue(script.toFile().setExecutable(true));
		settings.setUseDefaultBrowser(false);
		settings.setCustomBrowser(script.toString());
		return log;
	}

	private static String opened(Path log) throws Exception {
		// Waits up to ten seconds for the script to create the log, then a little longer so the
		// echo can finish writing.
		long end = System.currentTimeMillis() + 10000;
		while (!Files.exists(log) && System.currentTimeMillis() < end) Thread.sleep(50);
		Thread.sleep(100);
		return Files.readString(log).trim();
	}

	@Test
	void theAboutDialogsLinkOpensTheBrowser() throws Exception {
		needDisplay();
		Path log = browserLog();
		SwingUtilities.invokeAndWait(() -> {
			AboutDialog about = new AboutDialog(null);
			javax.swing.JEditorPane text = find(about, javax.swing.JEditorPane.class, null);
			// The about text shows where the settings file is.
			assertTrue(text.getText().contains(settings.getPropertiesFilePath()));
			// Fires the activation event that a click on the link would fire.
			text.fireHyperlinkUpdate(new javax.swing.event.HyperlinkEvent(text,
					javax.swing.event.HyperlinkEvent.EventType.ACTIVATED, null, "http://www.metrics-vendor.example/"));
			about.dispose();
		});
		assertEquals("http://www.metrics-vendor.example/", opened(log));
	}

	@Test
	void helpPagesOfTheCodeAreHandedToTheBrowserFromTheManualFolder() throws Exception {
		// No needDisplay here, since only the browser script is started.
		Path log = browserLog();
		settings.setUseDefaultHelpLocation(true);

		// With the default help location the page is opened from the manual folder.
		new ManualHelper().showManualPage(ManualHelper.compMapPage, null);
		String opened = opened(log);
		assertTrue(opened.endsWith(File.separator + "manual" + File.separator + "CompMap.html"), opened);

		// every page the code names ships in that folder
		File manual = new File(opened).getParentFile();
		// Counts the static String fields of ManualHelper, each taken as a page name; every one
		// must exist in the manual folder, and there must be 23.
		int pages = 0;
		for (Field f : ManualHelper.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
				f.setAccessible(true);
				String page = (String) f.get(null);
				assertTrue(new File(manual, page).isFile(), page);
				pages++;
			}
		}
		assertEquals(23, pages);
	}
}
