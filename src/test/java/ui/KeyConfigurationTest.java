/*
 * Tests the key configuration dialog, where each consumer row has a priority, a percentage and a
 * prorata box and each producer row a priority. The fields are widgets stored as data on the table
 * rows under their key name; a field is checked when it loses focus, which type fires by hand, and
 * a refused value brings a native error box answered through ProgramDriver. One test checks what
 * OK saves to the database and shows in the trees, the other the rules the dialog enforces.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ui.ProgramDriver.add;
import static ui.ProgramDriver.answer;
import static ui.ProgramDriver.button;
import static ui.ProgramDriver.click;
import static ui.ProgramDriver.leneda;
import static ui.ProgramDriver.shell;
import static ui.ProgramDriver.widgets;

import db.DatabaseConnection;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

class KeyConfigurationTest {

	static Shell openKeys() throws Exception {
		// Two consumers and two producers; the rows of each table follow this order.
		add(0, "House", 0, leneda("house.csv", "LU01", "2026-01-01 00:00:00", 2.0));
		add(0, "Shop", 0, leneda("shop.csv", "LU03", "2026-01-01 00:00:00", 2.0));
		add(1, "Solar", 0, leneda("solar.csv", "LU02", "2026-01-01 00:00:00", 8.0));
		add(1, "Wind", 0, leneda("wind.csv", "LU04", "2026-01-01 00:00:00", 8.0));
		click(button(shell(), "Key configuration"));
		// The dialog holds the focus itself, so that only the events below reach its fields
		final Shell dialog = ProgramDriver.dialog();
		dialog.forceFocus();
		return dialog;
	}

	static Text field(final Table table, final int row, final String key) {
		return (Text) table.getItem(row).getData(key);
	}

	/**
	 * Types the value into the field and leaves it, as the user does; returns the error shown.
	 */
	static String type(final Table table, final int row, final String key, final String value) {
		// An OK answer is queued in case the check opens an error box; if none opened, withdraw
		// drops it so it cannot answer a later dialog, and its text stays null.
		final ProgramDriver.Answer error = answer(SWT.OK, null);
		field(table, row, key).setText(value);
		field(table, row, key).notifyListeners(SWT.FocusOut, new Event());
		ProgramDriver.withdraw(error);
		return error.text;
	}

	@Test
	void savesTheKeysAndShowsThemInTheTrees() throws Exception {
		ProgramDriver.run(() -> {
			final Shell dialog = openKeys();
			final List<Table> tables = widgets(dialog, Table.class);
			// Fields set without a focus-out are still saved when OK is pressed.
			field(tables.get(0), 0, "priority").setText("1");
			field(tables.get(0), 1, "percentage").setText("40");
			final Button prorata = (Button) tables.get(0).getItem(1).getData("prorata");
			// Unchecking then firing the selection is what a user's click does; Shop has a
			// percentage, so no error box opens.
			prorata.setSelection(false);
			click(prorata);
			field(tables.get(1), 1, "priority").setText("2");
			click(button(dialog, "OK"));

			assertTrue(dialog.isDisposed());
			assertEquals(1, DatabaseConnection.getAllConsumers().get(0).getPriority());
			assertEquals(40, DatabaseConnection.getAllConsumers().get(1).getPercentage());
			assertEquals(0, DatabaseConnection.getAllConsumers().get(1).getProrata());
			assertEquals(2, DatabaseConnection.getAllProducers().get(1).getPriority());
			final List<Tree> trees = widgets(shell(), Tree.class);
			assertEquals("Priority: 1", trees.get(0).getItem(0).getItem(2).getText());
			// An unset key shows as a dash.
			assertEquals("Percentage: -", trees.get(0).getItem(0).getItem(3).getText());
			assertEquals("Prorata: disabled", trees.get(0).getItem(1).getItem(4).getText());
			assertEquals("Priority: -", trees.get(1).getItem(0).getItem(2).getText());
			assertEquals("Priority: 2", trees.get(1).getItem(1).getItem(2).getText());
			assertTrue(button(shell(), "Compute").getEnabled());
		});
	}

	@Test
	void refusesKeysThatBreakTheRules() throws Exception {
		ProgramDriver.run(() -> {
			final Table consumers = widgets(openKeys(), Table.class).get(0);
			final Button prorata = (Button) consumers.getItem(1).getData("prorata");

			// 60 % for House is accepted; Shop's 50 would bring the sum to 110.
			assertEquals(null, type(consumers, 0, "percentage", "60"));
			prorata.setSelection(false);
			assertEquals("The percentages together must not exceed 100.", type(consumers, 1, "percentage", "50"));
			// The refused value is cleared, and Shop's prorata box, unchecked above, is checked
			// again.
			assertEquals("", field(consumers, 1, "percentage").getText());
			assertTrue(prorata.getSelection());

			// Priority and percentage exclude each other, and House already has 60 %.
			assertEquals("A percentage is already defined for this consumer.", type(consumers, 0, "priority", "2"));
			assertEquals("", field(consumers, 0, "priority").getText());
			assertEquals(null, type(consumers, 1, "priority", "1"));
			assertEquals("A priority is already defined for this consumer.", type(consumers, 1, "percentage", "10"));

			// Without priority nor percentage, prorata stays on
			type(consumers, 1, "priority", "");
			// The error box comes from the click itself, so its answer is queued before it.
			final ProgramDriver.Answer error = answer(SWT.OK, null);
			prorata.setSelection(false);
			click(prorata);
			assertEquals("Prorata can only be disabled when a priority or a percentage is defined.", error.text);
			assertTrue(prorata.getSelection());
		});
	}
}
