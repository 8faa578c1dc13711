/*
 * Drives the simulator's window through ProgramDriver and checks two behaviours. The first is how
 * the time-range choices and the custom calendar set the date labels and the consumers' total. The
 * second is how the tables, chart series, tooltip, PNG export and language switch behave once a
 * house and a solar producer are loaded. The static helpers find widgets in the main shell by text
 * or type and fire the events a user would. Each test runs inside ProgramDriver.run, and every
 * step relies on the state the step before left behind.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ui.MembersTest.dateLabels;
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
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.ISeries;
import org.junit.jupiter.api.Test;

class TimeRangeAndChartTest {

	/**
	 * The selection is set before the click so that listeners reading getSelection see this radio
	 * as chosen.
	 */
	static void choose(final String range) {
		final Button radio = button(shell(), range);
		radio.setSelection(true);
		click(radio);
	}

	/**
	 * Clicks the start (0) or end (1) date label and presses OK on that date in its calendar.
	 * Returns the calendar's dialog, still open when the date was refused.
	 */
	static Shell pickDate(final int label, final int year, final int month, final int day) {
		// Only labels showing a dd/mm/yyyy date are kept, in widget order, so index 0 is the start
		// label and 1 the end label.
		final Label date = widgets(shell(), Label.class).stream().filter(l -> l.getText().matches("\\d\\d/\\d\\d/\\d{4}")).toList().get(label);
		date.notifyListeners(SWT.MouseDown, new Event());
		final Shell dialog = ProgramDriver.dialog();
		// DateTime months count from zero, so pickDate(0, 2025, 5, 1) sets month 4.
		widgets(dialog, DateTime.class).get(0).setDate(year, month - 1, day);
		click(button(dialog, "OK"));
		return dialog;
	}

	/**
	 * The consumers' total sits in column 2 of the table's last row, written with a decimal comma.
	 */
	static String total() {
		final Table table = EnergeticCommunitiesSimulator.tableConsumers;
		return table.getItem(table.getItemCount() - 1).getText(2);
	}

	/**
	 * Returns the ids of the first chart's series in the order the chart holds them.
	 */
	static String[] series() {
		return Arrays.stream(widgets(shell(), Chart.class).get(0).getSeriesSet().getSeries()).map(ISeries::getId).toArray(String[]::new);
	}

	@Test
	void timeRangeFollowsTheChoices() throws Exception {
		ProgramDriver.run(() -> {
			final String house = new File("house.csv").getAbsolutePath();
			// Four readings, one months older than the rest: the full-range total 15 equals (4 + 8
			// + 16 + 32) / 4, and each later total is likewise a quarter of the readings kept in
			// range.
			Files.writeString(Path.of(house), "POD,Type,Timestamp,Power\nLU01,AP,2025-06-01 12:00:00,4.0\nLU01,AP,2026-01-01 12:00:00,8.0\n"
					+ "LU01,AP,2026-01-05 12:00:00,16.0\nLU01,AP,2026-01-10 12:00:00,32.0\n");
			add(0, "House", 0, house);
			assertEquals("01/06/2025 - 10/01/2026", dateLabels());
			assertEquals("15,00", total());

			choose("Last 7 days");
			assertEquals("03/01/2026 - 10/01/2026", dateLabels());
			// Only the readings of 5 and 10 January fall within 03/01 to 10/01: (16 + 32) / 4 =
			// 12.
			assertEquals("12,00", total());

			// 365 days back would start before the oldest data
			choose("Last 365 days");
			assertEquals("01/06/2025 - 10/01/2026", dateLabels());
			assertEquals("15,00", total());

			choose("Custom");
			// A start before the data is refused: the calendar goes back to the oldest date
			final Shell refused = pickDate(0, 2025, 5, 1);
			assertFalse(refused.isDisposed());
			// The calendar reads 2025, 5, 1, which with a zero-based month is 1 June 2025, the
			// date of the oldest reading.
			assertArrayEquals(new int[] { 2025, 5, 1 }, new int[] { widgets(refused, DateTime.class).get(0).getYear(),
					widgets(refused, DateTime.class).get(0).getMonth(), widgets(refused, DateTime.class).get(0).getDay() });
			refused.dispose();
			assertTrue(pickDate(0, 2026, 1, 2).isDisposed());
			assertTrue(pickDate(1, 2026, 1, 6).isDisposed());
			assertEquals("02/01/2026 - 06/01/2026", dateLabels());
			// Only the 5 January reading lies within 02/01 to 06/01: 16 / 4 = 4.
			assertEquals("4,00", total());
			// An end before the start is refused
			final Shell beforeStart = pickDate(1, 2026, 1, 1);
			// The refused end calendar falls back to day 2, the start chosen just before.
			assertEquals(2, widgets(beforeStart, DateTime.class).get(0).getDay());
			beforeStart.dispose();
		});
	}

	@Test
	void tablesAndChartShowTheFigures() throws Exception {
		ProgramDriver.run(() -> {
			add(0, "House", 0, leneda("house.csv", "LU01", "2026-01-01 00:00:00", 2.0, 6.8));
			add(1, "Solar", 0, leneda("solar.csv", "LU02", "2026-01-01 00:00:00", 4.0, 4.0));
			final Table consumers = EnergeticCommunitiesSimulator.tableConsumers;
			final Chart chart = widgets(shell(), Chart.class).get(0);
			// Before any box is ticked, the energy axis has an upper bound of 1.0.
			assertEquals(1.0, chart.getAxisSet().getYAxis(1).getRange().upper);

			// Before a computation, the "all" box shows only the total energy
			final Button all = (Button) consumers.getItem(0).getData("allSelected");
			all.setSelection(true);
			click(all);
			assertArrayEquals(new String[] { "House (C) - Total energy" }, series());
			// The chart is looked up again instead of reusing chart, so the assertions see
			// whatever chart the shell holds after the click.
			final Chart drawn = widgets(shell(), Chart.class).get(0);
			assertEquals(2, drawn.getAxisSet().getYAxis(1).getRange().upper);
			// The readings are energies: they are drawn against the energy axis
			assertEquals("Energy (kWh)", drawn.getAxisSet().getYAxis(drawn.getSeriesSet().getSeries()[0].getYAxisId()).getTitle().getText());

			click(button(shell(), "Compute"));
			assertEquals("2,20", consumers.getItem(0).getText(2));
			assertEquals("1,50", consumers.getItem(0).getText(3));
			assertEquals("0,70", consumers.getItem(0).getText(4));
			assertEquals("0,70", consumers.getItem(1).getText(4));
			assertEquals("0,50", EnergeticCommunitiesSimulator.tableProducers.getItem(1).getText(4));

			final Button community = (Button) consumers.getItem(0).getData("communitySelected");
			community.setSelection(true);
			click(community);
			assertArrayEquals(new String[] { "House (C) - Total energy", "House (C) - Energy from the community" }, series());
			final Button network = (Button) consumers.getItem(0).getData("networkSelected");
			network.setSelection(true);
			click(network);
			// Ticking both the community and the network boxes also leaves the "all" box selected.
			assertTrue(((Button) consumers.getItem(0).getData("allSelected")).getSelection());
			final Chart shown = widgets(shell(), Chart.class).get(0);
			assertEquals(3, shown.getSeriesSet().getSeries().length);
			assertEquals(2, shown.getSeriesSet().getSeries()[2].getXSeries().length);

			// The POD number shows over the name
			// The table answers positions once it has been drawn
			while (shell().getDisplay().readAndDispatch()) {
			}
			consumers.notifyListeners(SWT.MouseHover, hover(consumers));
			final Label tip = widgets(shell().getShells()[shell().getShells().length - 1], Label.class).get(0);
			assertEquals("POD number: LU01", tip.getText());
			tip.getShell().dispose();

			// Both answers are registered before the click that opens the dialogs; afterwards
			// file.text holds the path the export used and done.text the message shown.
			final ProgramDriver.Answer file = answer(0, "chart.png");
			final ProgramDriver.Answer done = answer(SWT.OK, null);
			click(button(shell(), "Export chart"));
			assertEquals(new File("chart.png").getAbsolutePath(), file.text);
			assertEquals("The chart has been exported to " + file.text, done.text);
			// 0x89 is the first byte of the PNG signature, so this checks that a PNG was written.
			assertEquals((byte) 0x89, Files.readAllBytes(Path.of(file.text))[0]);

			// A change of language keeps the boxes as the chart draws them
			final MenuItem french = shell().getMenuBar().getItem(0).getMenu().getItem(0).getMenu().getItem(1);
			// The YES answer is registered before the language click, for the question that click
			// raises.
			answer(SWT.YES, null);
			french.setSelection(true);
			click(french);
			assertEquals(3, series().length);
			assertTrue(((Button) EnergeticCommunitiesSimulator.tableConsumers.getItem(0).getData("networkSelected")).getSelection());
		});
	}

	/**
	 * x lies a sixth of the way across the client area and y two pixels below the top of row 0's
	 * column 1 cell, which places the hover inside the first row.
	 */
	static Event hover(final Table table) {
		final Event event = new Event();
		event.x = table.getClientArea().width / 6;
		event.y = table.getItem(0).getBounds(1).y + 2;
		return event;
	}
}
