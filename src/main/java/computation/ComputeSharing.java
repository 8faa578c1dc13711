package computation;

import db.DatabaseConnection;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.widgets.ProgressBar;

import persistance.Consumer;
import persistance.Producer;

/**
 * This static method shares the community's production among its consumers, timestamp by
 * timestamp, following the sharing keys, and stores the results after sharing in the database.
 */
public final class ComputeSharing {

	/**
	 * This prevents instantiation, including through reflection.
	 */
	private ComputeSharing() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Computes the sharing for every reading timestamp from start to end, both days included, while
	 * advancing the progress bar. The results replace any earlier ones for the same POD and
	 * timestamp.
	 */
	public static void compute(final LocalDate start, final LocalDate end, final ProgressBar progressBar) {
		progressBar.setVisible(true);
		final ArrayList<Consumer> consumers = DatabaseConnection.getAllConsumers();
		final ArrayList<Producer> producers = DatabaseConnection.getAllProducers();
		final Date[] dates = DatabaseConnection.getDatesOfEnergyDatas(start, end);
		// Every series is aligned with dates
		final double[][] consumptions = new double[consumers.size()][];
		for (int c = 0; c < consumers.size(); c++) {
			consumptions[c] = DatabaseConnection.getTotalEnergyDatas(consumers.get(c).getPodNumber(), start, end);
		}
		final double[][] productions = new double[producers.size()][];
		for (int p = 0; p < producers.size(); p++) {
			productions[p] = DatabaseConnection.getTotalEnergyDatas(producers.get(p).getPodNumber(), start, end);
		}
		// Consumers with a priority are served lowest number first; the sort is stable, so equal
		// numbers keep the list order
		final List<Integer> consumersByPriority = new ArrayList<Integer>();
		for (int c = 0; c < consumers.size(); c++) {
			if (consumers.get(c).getPriority() != 0) {
				consumersByPriority.add(c);
			}
		}
		consumersByPriority.sort(Comparator.comparingInt(c -> consumers.get(c).getPriority()));
		// Producers with a priority give first, lowest number first, then those without, in list
		// order
		final List<Integer> producersByPriority = new ArrayList<Integer>();
		for (int p = 0; p < producers.size(); p++) {
			producersByPriority.add(p);
		}
		producersByPriority.sort(Comparator.comparingInt(p -> producers.get(p).getPriority() == 0 ? Integer.MAX_VALUE : producers.get(p).getPriority()));

		DatabaseConnection.startTransaction();
		progressBar.setMaximum(dates.length);
		for (int t = 0; t < dates.length; t++) {
			double[] consumption = new double[consumers.size()];
			for (int c = 0; c < consumers.size(); c++) {
				consumption[c] = consumptions[c][t];
			}
			double[] production = new double[producers.size()];
			for (int p = 0; p < producers.size(); p++) {
				production[p] = productions[p][t];
			}
			final double[] received = shareAmongConsumers(consumers, consumersByPriority, consumption, production);
			double totalReceived = 0;
			for (int c = 0; c < consumers.size(); c++) {
				DatabaseConnection.addConsumptionDataAfterSharing(consumers.get(c).getPodNumber(), dates[t], received[c],
						consumption[c] - received[c]);
				totalReceived += received[c];
			}
			// Producers give what the consumers received, in order of producer priority
			final Iterator<Integer> itProducers = producersByPriority.iterator();
			while (itProducers.hasNext()) {
				final int p = itProducers.next();
				final double given = Math.min(production[p], totalReceived);
				totalReceived -= given;
				DatabaseConnection.addProductionDataAfterSharing(producers.get(p).getPodNumber(), dates[t], given,
						production[p] - given);
			}
			progressBar.setSelection(t + 1);
		}
		DatabaseConnection.closeTransaction(false);
		progressBar.setVisible(false);
	}

	/**
	 * What each consumer receives from the community at one timestamp: first by priority, then by
	 * percentage of what is left after the priorities, then the rest in proportion to what each
	 * consumer with prorata still lacks.
	 */
	private static double[] shareAmongConsumers(final List<Consumer> consumers, final List<Integer> consumersByPriority,
			final double[] consumption, final double[] production) {
		double available = 0;
		for (double value : production) {
			available += value;
		}
		final double[] received = new double[consumers.size()];
		final Iterator<Integer> itPriorities = consumersByPriority.iterator();
		while (itPriorities.hasNext() && available > 0) {
			final int c = itPriorities.next();
			received[c] = Math.min(consumption[c], available);
			available -= received[c];
		}
		final double afterPriorities = available;
		for (int c = 0; c < consumers.size(); c++) {
			if (consumers.get(c).getPercentage() != 0) {
				final double share = Math.min(afterPriorities * consumers.get(c).getPercentage() / 100,
						consumption[c] - received[c]);
				received[c] += share;
				available -= share;
			}
		}
		double lacking = 0;
		for (int c = 0; c < consumers.size(); c++) {
			if (consumers.get(c).getProrata() != 0) {
				lacking += consumption[c] - received[c];
			}
		}
		if (lacking > 0 && available > 0) {
			final double shared = Math.min(available, lacking);
			for (int c = 0; c < consumers.size(); c++) {
				if (consumers.get(c).getProrata() != 0) {
					received[c] += shared * (consumption[c] - received[c]) / lacking;
				}
			}
		}
		return received;
	}
}
