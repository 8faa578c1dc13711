/*
 * Tests adding, listing, deleting and resetting members through the window. Members come from CSV
 * or XLSX files that ProgramDriver writes, and add fills the add dialog and returns its error
 * text, or null once the dialog closes. Each test then checks the database through
 * DatabaseConnection, the two trees (consumers first, each child row one property), the totals
 * tables, the period labels and which buttons are enabled. Deletion and reset ask for confirmation
 * in native message boxes, answered by answers queued before the click.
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
import static ui.ProgramDriver.ilr;
import static ui.ProgramDriver.leneda;
import static ui.ProgramDriver.shell;
import static ui.ProgramDriver.widgets;

import db.DatabaseConnection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

class MembersTest {

	static final LocalDate DAY = LocalDate.of(2026, 1, 1);

	static List<Tree> trees() {
		return widgets(shell(), Tree.class);
	}

	static String dateLabels() {
		// Keeps only labels that look like a dd/MM/yyyy date and joins them with " - "; get fails
		// the test when none is shown.
		return widgets(shell(), Label.class).stream().map(Label::getText).filter(t -> t.matches("\\d\\d/\\d\\d/\\d{4}"))
				.reduce((a, b) -> a + " - " + b).get();
	}

	/**
	 * Deletes the named member through its tree's menu, answering the confirmation.
	 */
	static void delete(final Tree tree, final String name, final int confirmation) {
		// Selects a child row of the member, not the member's own row.
		tree.setSelection(List.of(tree.getItems()).stream().filter(i -> i.getText().equals(name)).findFirst().get().getItem(1));
		final Menu menu = tree.getMenu();
		// Fires Show as opening the menu would, so that the menu can follow the selection before
		// Delete is clicked.
		menu.notifyListeners(SWT.Show, new Event());
		answer(confirmation, null);
		click(menu.getItem(0));
	}

	@Test
	void addsConsumersAndProducersFromBothLayouts() throws Exception {
		ProgramDriver.run(() -> {
			assertNull(add(0, "House", 0, leneda("house.csv", "LU01", "2026-01-01 00:00:00", 2.0, 4.0)));
			// With a consumer but no producer, keys cannot be set yet.
			assertFalse(button(shell(), "Key configuration").getEnabled());
			// Issuer 1 is the XLSX layout, 0 the CSV one.
			assertNull(add(1, "Solar", 1, ilr("solar.xlsx", "LU02", "2026-01-02 12:00:00", 8.0, 2.4)));
			assertNull(add(0, "Shop", 1, ilr("shop.xlsx", "LU03", "2026-01-01 06:00:00", 1.2)));
			assertNull(add(1, "Wind", 0, leneda("wind.csv", "LU04", "2026-01-03 23:45:00", 4.0, 4.0)));

			// Readings are stored divided by 4; Wind's last reading falls on the next day
			assertEquals(1.5, DatabaseConnection.getTotalEnergy("LU01", DAY, DAY.plusDays(9)));
			// Solar: (8.0 + 2.4) / 4 = 2.6.
			assertEquals(2.6, DatabaseConnection.getTotalEnergy("LU02", DAY, DAY.plusDays(9)), 1e-9);
			assertEquals(0.3, DatabaseConnection.getTotalEnergy("LU03", DAY, DAY.plusDays(9)), 1e-9);
			// Wind's first reading falls at 23:45 on its start day, the second at 00:00 the day
			// after; that next day, DAY plus 3, holds 4.0 / 4 = 1.0.
			assertEquals(1.0, DatabaseConnection.getTotalEnergy("LU04", DAY.plusDays(3), DAY.plusDays(3)));

			final Tree consumers = trees().get(0);
			assertEquals("House", consumers.getItem(0).getText());
			assertEquals("Shop", consumers.getItem(1).getText());
			assertEquals("Start date: 01-01-2026", consumers.getItem(0).getItem(0).getText());
			// Child rows are start date, end date, priority, percentage and prorata; prorata is
			// enabled by default.
			assertEquals("Prorata: enabled", consumers.getItem(0).getItem(4).getText());
			assertEquals("End date: 04-01-2026", trees().get(1).getItem(1).getItem(1).getText());

			final Table table = EnergeticCommunitiesSimulator.tableConsumers;
			assertEquals("House", table.getItem(0).getText(1));
			assertEquals("1,50", table.getItem(0).getText(2));
			assertEquals("TOTAL", table.getItem(2).getText(1));
			// TOTAL is House's 1.5 plus Shop's 0.3; the producers' 4,60 is Solar's 2.6 plus Wind's
			// 2.0.
			assertEquals("1,80", table.getItem(2).getText(2));
			assertEquals("4,60", EnergeticCommunitiesSimulator.tableProducers.getItem(2).getText(2));
			// The period runs from the earliest first reading to Wind's last, on the day after its
			// start.
			assertEquals("01/01/2026 - 04/01/2026", dateLabels());
			assertTrue(button(shell(), "Compute").getEnabled());
			assertTrue(button(shell(), "Key configuration").getEnabled());
			// Nothing has been computed yet, so there is nothing to export.
			assertFalse(button(shell(), "Export results").getEnabled());
		});
		// The next start shows what was stored
		ProgramDriver.runAgain(() -> {
			// Members and their keys were kept in the database file between the two runs.
			assertEquals(2, trees().get(1).getItemCount());
			assertEquals("Priority: -", trees().get(0).getItem(0).getItem(2).getText());
		});
	}

	@Test
	void addDialogsShowTheirChecks() throws Exception {
		ProgramDriver.run(() -> {
			final String house = leneda("house.csv", "LU01", "2026-01-01 00:00:00", 2.0);
			// The same file serves every attempt below; only an accepted one stores its readings.
			assertEquals("Please enter a name.", add(0, "", 0, house));
			assertNull(add(0, "House", 0, house));
			assertEquals("A consumer with this name already exists.", add(0, "House", 0, house));
			// Names are checked as they are stored, trimmed
			assertEquals("Please enter a name.", add(0, "  ", 0, house));
			assertEquals("A consumer with this name already exists.", add(0, " House ", 0, house));
			assertNull(add(1, "Solar", 0, leneda("solar.csv", "LU02", "2026-01-01 00:00:00", 8.0)));
			assertEquals("Please enter a name.", add(1, " ", 0, house));
			assertEquals("A producer with this name already exists.", add(1, "Solar ", 0, house));
			// -1 leaves the issuer combo unselected.
			assertEquals("Please select the file issuer.", add(0, "Other", -1, house));
			assertEquals("Please select a load curve file.", add(0, "Other", 0, ""));
			// House already holds LU01, whichever side or layout the new file has.
			assertEquals("The POD number of this file is already defined.", add(0, "Other", 0, house));
			assertEquals("The POD number of this file is already defined.", add(1, "Other", 1, ilr("pv.xlsx", "LU01", "2026-01-01 00:00:00", 1.0)));
			// A reading that is no number fails after the consumer, its colour and a first reading
			// were written: the transaction leaves nothing behind
			final String broken = leneda("broken.csv", "LU09", "2026-01-01 00:00:00", 1.0, 2.0);
			// Only the second reading contains "2.0", so the file keeps one good reading and one
			// that is no number.
			Files.writeString(Path.of(broken), Files.readString(Path.of(broken)).replace("2.0", "none"));
			assertEquals("The file does not have the layout of the selected issuer.", add(0, "Broken", 0, broken));
			// A CSV file given with the XLSX issuer is refused with the same message.
			assertEquals("The file does not have the layout of the selected issuer.", add(1, "Wrong", 1, house));
			assertFalse(DatabaseConnection.podNumberExists("LU09"));
			assertEquals(0.0, DatabaseConnection.getTotalEnergy("LU09", DAY, DAY));
			// Only House, accepted above, is listed.
			assertEquals(1, trees().get(0).getItemCount());
			// The colour that the refused import took is free again: the next consumer has the
			// palette's second colour
			assertNull(add(0, "Shop", 0, leneda("shop.csv", "LU03", "2026-01-01 00:00:00", 1.0)));
			// getAllConsumers lists House first and Shop second.
			assertEquals(new Color(214, 39, 40), DatabaseConnection.getAllConsumers().get(1).getColor());
		});
	}

	@Test
	void deletesFromTheTreeMenus() throws Exception {
		ProgramDriver.run(() -> {
			add(0, "House", 0, leneda("house.csv", "LU01", "2026-01-01 00:00:00", 2.0));
			add(0, "Shop", 0, leneda("shop.csv", "LU03", "2026-01-05 00:00:00", 2.0));
			add(1, "Solar", 0, leneda("solar.csv", "LU02", "2026-01-02 00:00:00", 8.0));
			final Color houseColor = DatabaseConnection.getAllConsumers().get(0).getColor();
			// Without a selected row, Delete does nothing
			for (Tree tree : trees()) {
				tree.deselectAll();
				tree.getMenu().notifyListeners(SWT.Show, new Event());
				click(tree.getMenu().getItem(0));
			}
			// Still two consumers and one producer.
			assertEquals(2, trees().get(0).getItemCount());
			assertEquals(1, trees().get(1).getItemCount());

			// Answering NO keeps House.
			delete(trees().get(0), "House", SWT.NO);
			assertEquals(2, trees().get(0).getItemCount());

			delete(trees().get(0), "House", SWT.YES);
			assertEquals(1, trees().get(0).getItemCount());
			assertEquals("Shop", EnergeticCommunitiesSimulator.tableConsumers.getItem(0).getText(1));
			// Shop's row and the TOTAL row.
			assertEquals(2, EnergeticCommunitiesSimulator.tableConsumers.getItemCount());
			assertFalse(DatabaseConnection.podNumberExists("LU01"));
			assertEquals(0.0, DatabaseConnection.getTotalEnergy("LU01", DAY, DAY));
			// The period now runs from Solar's first day to Shop's; House's earlier day no longer
			// counts.
			assertEquals("02/01/2026 - 05/01/2026", dateLabels());
			// Its colour goes to the next consumer
			add(0, "Office", 0, leneda("office.csv", "LU05", "2026-01-05 00:00:00", 2.0));
			// Office is listed after Shop.
			assertEquals(houseColor, DatabaseConnection.getAllConsumers().get(1).getColor());

			delete(trees().get(1), "Solar", SWT.YES);
			assertEquals(0, trees().get(1).getItemCount());
			assertEquals("TOTAL", EnergeticCommunitiesSimulator.tableProducers.getItem(0).getText(1));
			// With no producer left, Compute is disabled.
			assertFalse(button(shell(), "Compute").getEnabled());
			assertFalse(DatabaseConnection.podNumberExists("LU02"));
		});
	}

	@Test
	void resetEmptiesTheDatabaseAndTheWindow() throws Exception {
		ProgramDriver.run(() -> {
			add(0, "House", 0, leneda("house.csv", "LU01", "2026-01-01 00:00:00", 2.0));
			add(1, "Solar", 0, leneda("solar.csv", "LU02", "2026-01-01 00:00:00", 8.0));
			click(button(shell(), "Compute"));
			// Reset must also clear this flag, checked again below.
			assertTrue(DatabaseConnection.computationHasBeenPerformed());

			final Menu file = shell().getMenuBar().getItem(0).getMenu();
			answer(SWT.YES, null);
			// Item 2 of File resets everything, once its confirmation gets YES.
			click(file.getItem(2));
			assertTrue(DatabaseConnection.getAllConsumers().isEmpty());
			assertTrue(DatabaseConnection.getAllProducers().isEmpty());
			assertFalse(DatabaseConnection.computationHasBeenPerformed());
			// House's readings are removed along with House itself.
			assertEquals(0.0, DatabaseConnection.getTotalEnergy("LU01", DAY, DAY));
			assertEquals(0, trees().get(0).getItemCount());
			assertEquals(1, EnergeticCommunitiesSimulator.tableConsumers.getItemCount());
			assertEquals(1, EnergeticCommunitiesSimulator.tableProducers.getItemCount());
			final String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
			// With no member the period falls back to today at both ends.
			assertEquals(today + " - " + today, dateLabels());
			assertFalse(button(shell(), "Compute").getEnabled());
			assertFalse(button(shell(), "Key configuration").getEnabled());
			assertFalse(button(shell(), "Export results").getEnabled());
		});
	}
}
