/*
 * Drives the window through ProgramDriver: imports members from generated files, sets keys,
 * presses Compute and Export results, then checks the table rows, the button states and the CSV
 * written. Native file choosers and message boxes are answered from a queue, so each answer must
 * be queued, in the order its dialog opens, before the click that opens it. The export test also
 * calls Export directly to reach the error box for a path that cannot be written.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ui.ProgramDriver.add;
import static ui.ProgramDriver.answer;
import static ui.ProgramDriver.button;
import static ui.ProgramDriver.click;
import static ui.ProgramDriver.leneda;
import static ui.ProgramDriver.shell;
import static ui.ProgramDriver.widgets;

import com.opencsv.CSVReader;

import exportation.Export;

import java.io.File;
import java.io.FileReader;
import java.time.LocalDate;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class ComputeAndExportTest {

	@Test
	void computeSharesTheProductionAndShowsIt() throws Exception {
		ProgramDriver.run(() -> {
			// Readings are stored divided by 4, so P has 10, A 4 and B 8.
			add(1, "P", 0, leneda("p.csv", "LU10", "2026-01-01 12:00:00", 40.0));
			add(0, "A", 0, leneda("a.csv", "LU11", "2026-01-01 12:00:00", 16.0));
			add(0, "B", 0, leneda("b.csv", "LU12", "2026-01-01 12:00:00", 32.0));
			click(button(shell(), "Key configuration"));
			// The key dialog is the newest shell; row 0 of its consumer table is A, and priority 1
			// serves A before B.
			final Shell keys = ProgramDriver.dialog();
			((Text) widgets(keys, Table.class).get(0).getItem(0).getData("priority")).setText("1");
			click(button(keys, "OK"));

			click(button(shell(), "Compute"));
			final Table consumers = EnergeticCommunitiesSimulator.tableConsumers;
			// A's 4 come first out of P's 10, B takes the 6 left and 2 more from the network;
			// amounts show with a decimal comma.
			assertArrayEquals(new String[] { "A", "4,00", "4,00", "0,00" }, row(consumers, 0));
			assertArrayEquals(new String[] { "B", "8,00", "6,00", "2,00" }, row(consumers, 1));
			assertArrayEquals(new String[] { "TOTAL", "12,00", "10,00", "2,00" }, row(consumers, 2));
			assertArrayEquals(new String[] { "P", "10,00", "10,00", "0,00" }, row(EnergeticCommunitiesSimulator.tableProducers, 0));
			assertTrue(((Button) consumers.getItem(0).getData("communitySelected")).getEnabled());
			assertFalse(button(shell(), "Compute").getEnabled());
			assertTrue(button(shell(), "Export results").getEnabled());
		});
	}

	/**
	 * Columns 1 to 4 hold name, total, community and network energy.
	 */
	static String[] row(final Table table, final int index) {
		return new String[] { table.getItem(index).getText(1), table.getItem(index).getText(2),
				table.getItem(index).getText(3), table.getItem(index).getText(4) };
	}

	@Test
	void exportWritesTheComputedFigures() throws Exception {
		ProgramDriver.run(() -> {
			add(0, "House", 0, leneda("house.csv", "LU01", "2026-01-01 00:00:00", 2.0, 6.8));
			add(1, "Solar", 0, leneda("solar.csv", "LU02", "2026-01-01 00:00:00", 4.0, 4.0));
			click(button(shell(), "Compute"));
			// The first answer names the file in the chooser, the second closes the confirmation
			// box that follows; file.text then holds the chosen path.
			final ProgramDriver.Answer file = answer(0, "results.csv");
			final ProgramDriver.Answer done = answer(SWT.OK, null);
			click(button(shell(), "Export results"));
			assertEquals("The results have been exported to " + file.text, done.text);
			try (CSVReader reader = new CSVReader(new FileReader(file.text))) {
				final List<String[]> lines = reader.readAll();
				assertArrayEquals(new String[] { "Date", "Time", "House (C) - Total energy", "House (C) - Energy from the community",
						"House (C) - Energy from the network", "Solar (P) - Total energy", "Solar (P) - Energy to the community",
						"Solar (P) - Energy to the network" }, lines.get(0));
				// First quarter hour: House needs 2.0 / 4 = 0.5, all from Solar's 1.0, which sends
				// the other 0.5 to the network.
				assertArrayEquals(new String[] { "01/01/2026", "00:00", "0.5", "0.5", "0.0", "1.0", "0.5", "0.5" }, lines.get(1));
				assertEquals("00:15", lines.get(2)[1]);
				// Second quarter hour: House needs 6.8 / 4 = 1.7, gets all of Solar's 1.0 and 0.7
				// from the network.
				assertEquals(1.0, Double.parseDouble(lines.get(2)[3]), 1e-9);
				assertEquals(0.7, Double.parseDouble(lines.get(2)[4]), 1e-9);
				// The header and one line per reading.
				assertEquals(3, lines.size());
			}

			// A file that cannot be written gets an error box
			final ProgramDriver.Answer error = answer(SWT.OK, null);
			// The directory does not exist, so the file cannot be created; exportAsCSV is called
			// directly so that no chooser opens.
			final String missing = new File("missing/results.csv").getAbsolutePath();
			Export.exportAsCSV(shell(), LocalDate.of(2026, 1, 1), LocalDate.of(2026, 1, 1), missing);
			assertEquals("The results could not be written to " + missing, error.text);
		});
	}
}
