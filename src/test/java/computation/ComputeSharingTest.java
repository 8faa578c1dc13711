/*
 * Checks how ComputeSharing splits production among consumers, writing members and their readings
 * straight through DatabaseConnection instead of through the window. Before each test the database
 * file is deleted and a connection opened; the test builds a community with the consumer and
 * producer helpers, runs compute over a range and reads back each member's community and network
 * energy. The helpers put one reading per day at noon from DAY on, so values line up by their
 * index. compute needs a progress bar, which needs a parent shell; the shell is disposed after
 * each test together with its bar.
 */
package computation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import db.DatabaseConnection;

import java.io.File;
import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import persistance.Consumer;
import persistance.ConsumptionData;
import persistance.Producer;
import persistance.ProductionData;

/**
 * The sharing rules, on communities written straight into the database.
 */
class ComputeSharingTest {

	static final LocalDate DAY = LocalDate.of(2026, 1, 1);
	private Shell shell;
	private ProgressBar progressBar;

	@BeforeEach
	void openDatabase() {
		// Removing the file before connecting means no member or result from an earlier test
		// remains.
		new File("energetic-communities.mv.db").delete();
		DatabaseConnection.connect();
		shell = new Shell(Display.getDefault());
		// compute reports its progress through this bar; the first test expects it hidden again
		// once the computation ends.
		progressBar = new ProgressBar(shell, SWT.NONE);
	}

	@AfterEach
	void closeDatabase() {
		shell.dispose();
		DatabaseConnection.close();
	}

	/**
	 * A consumer whose readings fall on consecutive days at noon, from DAY on.
	 */
	static Consumer consumer(final String pod, final int priority, final int percentage, final int prorata, final double... values) {
		// The end date is the day of the last value: three values give DAY to DAY plus two days.
		final Consumer consumer = new Consumer(pod, pod, Date.valueOf(DAY), Time.valueOf(LocalTime.NOON),
				Date.valueOf(DAY.plusDays(values.length - 1)), Time.valueOf(LocalTime.NOON), priority, percentage, prorata, new Color(0, 0, 0));
		DatabaseConnection.addConsumer(consumer);
		for (int i = 0; i < values.length; i++) {
			DatabaseConnection.addConsumptionData(new ConsumptionData(pod, Date.valueOf(DAY.plusDays(i)), Time.valueOf(LocalTime.NOON), values[i]));
		}
		return consumer;
	}

	/**
	 * Producers carry only a priority key; their readings follow the same day-by-day layout as
	 * consumers'.
	 */
	static void producer(final String pod, final int priority, final double... values) {
		DatabaseConnection.addProducer(new Producer(pod, pod, Date.valueOf(DAY), Time.valueOf(LocalTime.NOON),
				Date.valueOf(DAY.plusDays(values.length - 1)), Time.valueOf(LocalTime.NOON), priority, new Color(0, 0, 0)));
		for (int i = 0; i < values.length; i++) {
			DatabaseConnection.addProductionData(new ProductionData(pod, Date.valueOf(DAY.plusDays(i)), Time.valueOf(LocalTime.NOON), values[i]));
		}
	}

	void compute() {
		// Ten days from DAY, which covers every reading these tests write.
		ComputeSharing.compute(DAY, DAY.plusDays(9), progressBar);
	}

	static double community(final String pod) {
		// Sums over the same ten days that compute covers.
		return DatabaseConnection.getCommunityEnergy(pod, DAY, DAY.plusDays(9));
	}

	static double network(final String pod) {
		return DatabaseConnection.getNetworkEnergy(pod, DAY, DAY.plusDays(9));
	}

	@Test
	void prioritiesServeLowestNumberFirstThenListOrder() {
		producer("P", 0, 5);
		consumer("A", 2, 0, 1, 4);
		consumer("B", 1, 0, 1, 4);
		consumer("C", 1, 0, 1, 4);
		compute();
		// B and C share priority 1 and come before A's 2; B, added first, takes 4 of the 5, C the
		// 1 left, and all of A's 4 come from the network.
		assertEquals(4, community("B"));
		assertEquals(1, community("C"));
		assertEquals(0, community("A"));
		assertEquals(4, network("A"));
		assertFalse(progressBar.getVisible());
	}

	@Test
	void percentagesTakeTheirShareOfWhatPrioritiesLeaveAndProrataTheRest() {
		producer("P", 0, 10);
		consumer("A", 1, 0, 0, 2);
		// 50 % of the 8 left is 4, capped at the consumption of 3
		consumer("B", 0, 50, 0, 3);
		consumer("C", 0, 25, 0, 5);
		consumer("D", 0, 0, 1, 10);
		compute();
		// A's priority takes 2, leaving 8; both percentages apply to those 8, so C gets 25 % of 8
		// = 2 even after B took 3, and D, on prorata, takes the remaining 10 - 2 - 3 - 2 = 3.
		assertEquals(2, community("A"));
		assertEquals(3, community("B"));
		assertEquals(2, community("C"));
		assertEquals(3, network("C"));
		assertEquals(3, community("D"));
		assertEquals(7, network("D"));
	}

	@Test
	void prorataFollowsWhatEachConsumerStillLacks() {
		producer("P", 0, 6);
		consumer("A", 0, 0, 1, 2);
		consumer("B", 0, 0, 1, 6);
		// Without prorata nor key, a consumer receives nothing
		consumer("C", 0, 0, 0, 6);
		compute();
		// Demand is 2 + 6 = 8 against 6 produced; prorata splits in proportion to what each lacks,
		// 6 × 2/8 = 1.5 and 6 × 6/8 = 4.5, so none of P goes to the network.
		assertEquals(1.5, community("A"), 1e-9);
		assertEquals(4.5, community("B"), 1e-9);
		assertEquals(0, community("C"));
		assertEquals(0, network("P"));
	}

	@Test
	void producersGiveInOrderOfTheirPriority() {
		producer("P1", 0, 5);
		producer("P2", 2, 5);
		producer("P3", 1, 5);
		consumer("A", 0, 0, 1, 7);
		compute();
		// P3 (priority 1) gives first, P2 (2) next and P1, whose 0 is unset, last: A's 7 take all
		// 5 of P3 and 2 of P2.
		assertEquals(5, community("P3"));
		assertEquals(2, community("P2"));
		assertEquals(3, network("P2"));
		assertEquals(0, community("P1"));
		assertEquals(5, network("P1"));
	}

	@Test
	void computesTheRangeOnlyAndReplacesAnEarlierResult() {
		producer("P", 0, 10, 10, 10);
		final Consumer a = consumer("A", 0, 0, 1, 4, 4, 4);
		ComputeSharing.compute(DAY.plusDays(1), DAY.plusDays(2), progressBar);
		// Only days one and two are computed, 4 + 4 = 8, and day zero has no community energy.
		assertEquals(8, community("A"));
		assertEquals(0, DatabaseConnection.getCommunityEnergy("A", DAY, DAY));

		a.setPercentage(25);
		a.setProrata(0);
		DatabaseConnection.updateConsumer(a);
		// With 25 % and no prorata A gets 2.5 of 10 each day; the range totals 5, not 8 + 5, so
		// the new run replaces the earlier result, and the network supplies 1.5 + 1.5 = 3.
		ComputeSharing.compute(DAY.plusDays(1), DAY.plusDays(2), progressBar);
		assertEquals(5, community("A"));
		assertEquals(3, network("A"));
	}
}
