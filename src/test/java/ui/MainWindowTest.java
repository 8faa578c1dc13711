/*
 * Starts the window through ProgramDriver and checks its state on an empty database, the File
 * menu's About box and language switch, the fallback to English when config.ini names no language,
 * and that every language bundle holds the same keys as the base one. The language lives in
 * config.ini: run writes English, while runAgain keeps whatever the last run left, so the order of
 * runs within a test matters.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ui.ProgramDriver.add;
import static ui.ProgramDriver.answer;
import static ui.ProgramDriver.button;
import static ui.ProgramDriver.click;
import static ui.ProgramDriver.leneda;
import static ui.ProgramDriver.shell;
import static ui.ProgramDriver.widgets;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swtchart.Chart;
import org.junit.jupiter.api.Test;

class MainWindowTest {

	@Test
	void opensOnAnEmptyDatabase() throws Exception {
		ProgramDriver.run(() -> {
			assertTrue(shell().isVisible());
			assertEquals("File", shell().getMenuBar().getItem(0).getText());
			assertEquals(2, widgets(shell(), Tree.class).size());
			// Tree 0 lists the consumers, tree 1 the producers.
			assertEquals(0, widgets(shell(), Tree.class).get(0).getItemCount());
			// Each table holds only its TOTAL row
			assertEquals("TOTAL", EnergeticCommunitiesSimulator.tableConsumers.getItem(0).getText(1));
			assertEquals("0,00", EnergeticCommunitiesSimulator.tableProducers.getItem(0).getText(2));
			assertEquals(0, widgets(shell(), Chart.class).get(0).getSeriesSet().getSeries().length);
			assertFalse(button(shell(), "Compute").getEnabled());
			assertFalse(button(shell(), "Key configuration").getEnabled());
			assertFalse(button(shell(), "Export results").getEnabled());
			// Export chart stays enabled even with no member.
			assertTrue(button(shell(), "Export chart").getEnabled());
		});
	}

	@Test
	void fileMenuShowsAboutAndSwitchesLanguage() throws Exception {
		ProgramDriver.run(() -> {
			final Menu file = shell().getMenuBar().getItem(0).getMenu();
			final ProgramDriver.Answer about = answer(SWT.OK, null);
			// Item 4 is About; its box is answered with OK and its message read.
			click(file.getItem(4));
			assertTrue(about.text.startsWith("Energetic Communities Simulator"));

			// Declining keeps the language
			final MenuItem french = file.getItem(0).getMenu().getItem(1);
			// Answering NO to the confirmation leaves the texts in English although the French
			// item was selected.
			answer(SWT.NO, null);
			french.setSelection(true);
			click(french);
			assertEquals("File", shell().getMenuBar().getItem(0).getText());

			// The French item is still selected from above, so this click, confirmed with YES,
			// switches the texts.
			answer(SWT.YES, null);
			click(french);
			assertEquals("Fichier", shell().getMenuBar().getItem(0).getText());
			assertTrue(button(shell(), "Calculer").isVisible());
		});
		// The choice is kept as JSON in config.ini.
		assertEquals("{\"language\":\"fr\"}", Files.readString(Path.of("config.ini")));
		// The choice holds at the next start
		ProgramDriver.runAgain(() -> assertEquals("Fichier", shell().getMenuBar().getItem(0).getText()));
	}

	@Test
	void worksWithoutALanguageInConfig() throws Exception {
		// Without config.ini, then with one that names no language, every window is in English
		new File("energetic-communities.mv.db").delete();
		// With both files gone the program starts on its defaults.
		Files.deleteIfExists(Path.of("config.ini"));
		ProgramDriver.runAgain(() -> {
			assertNull(add(0, "House", 0, leneda("house.csv", "LU01", "2026-01-01 00:00:00", 2.0)));
			assertNull(add(1, "Solar", 0, leneda("solar.csv", "LU02", "2026-01-01 00:00:00", 8.0)));
			// The tree shows dates as dd-MM-yyyy.
			assertEquals("Start date: 01-01-2026", widgets(shell(), Tree.class).get(1).getItem(0).getItem(0).getText());
		});
		// An empty JSON object: the file exists but holds no language key.
		Files.writeString(Path.of("config.ini"), "{}");
		ProgramDriver.runAgain(() -> {
			assertEquals("File", shell().getMenuBar().getItem(0).getText());
			assertNull(add(0, "Shop", 0, leneda("shop.csv", "LU03", "2026-01-01 00:00:00", 2.0)));
			assertNull(add(1, "Wind", 0, leneda("wind.csv", "LU04", "2026-01-01 00:00:00", 8.0)));
			click(button(shell(), "Key configuration"));
			assertEquals("Consumers", widgets(ProgramDriver.dialog(), Label.class).get(0).getText());
			ProgramDriver.dialog().dispose();
		});
	}

	@Test
	void everyLanguageHasEveryText() {
		final ResourceBundle english = ResourceBundle.getBundle("languages", Locale.ROOT);
		for (String language : new String[] { "fr", "de", "lu" }) {
			final ResourceBundle bundle = ResourceBundle.getBundle("languages", new Locale(language));
			// The bundle found must be the language's own, not the base bundle reached by
			// fallback.
			assertEquals(language, bundle.getLocale().getLanguage());
			// Equal key sets mean no text is missing in any language.
			assertEquals(english.keySet(), bundle.keySet());
		}
		// English holds on a machine whose default language is another
		final Locale defaultLocale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.FRENCH);
			// getBundle falls back to the default locale before the base bundle when no bundle
			// matches the requested one, so a missing English bundle would yield French here;
			// clearing the cache makes the lookup run again under the new default.
			ResourceBundle.clearCache();
			assertEquals("File", ResourceBundle.getBundle("languages", new Locale("en")).getString("file"));
		} finally {
			// Restores the default and clears the cache again so that later tests do not get
			// bundles looked up under French.
			Locale.setDefault(defaultLocale);
			ResourceBundle.clearCache();
		}
	}
}
