/*
 * Exports the readings and sharing results of a date range to a CSV file, then reports success or
 * failure in a message box on the given shell. Column labels come from the "languages" resource
 * bundle, in the language read from a JSON config file. Each column is a series aligned with
 * getDatesOfEnergyDatas, so line t of the file reads index t of every series. Consumers' columns
 * come before producers', three per POD.
 */
package exportation;

import com.opencsv.CSVWriter;

import db.DatabaseConnection;

import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import persistance.Consumer;
import persistance.Producer;

/**
 * This static writer exports the results of the computation to a CSV file: one line per reading
 * timestamp, with each consumer's and each producer's figures.
 */
public final class Export {
	/**
	 * A relative path, so it is resolved against the working directory.
	 */
	private static final String configFile = "config.ini";

	/**
	 * This prevents instantiation, including through reflection.
	 */
	private Export() {
		throw new UnsupportedOperationException();
	}

	public static void exportAsCSV(final Shell shell, final LocalDate start, final LocalDate end, final String fileName) {
		// Get Language; any failure reading the config file keeps "en"
		String language = "en";
		try {
			final FileReader reader = new FileReader(configFile);
			final JSONParser jsonParser = new JSONParser();
			final JSONObject configObject = (JSONObject) jsonParser.parse(reader);
			language = (String) configObject.get("language");
		} catch (Exception e) {}
		final ResourceBundle messages = ResourceBundle.getBundle("languages", new Locale(language, ""));

		// Fetched once; each series fetched below covers the same range, so it has the same
		// length.
		final Date[] dates = DatabaseConnection.getDatesOfEnergyDatas(start, end);
		final List<String> header = new ArrayList<String>();
		header.add(messages.getString("date"));
		header.add(messages.getString("time"));
		// Each POD gives three columns, named as the chart names its series
		final List<double[]> columns = new ArrayList<double[]>();
		final Iterator<Consumer> itConsumers = DatabaseConnection.getAllConsumers().iterator();
		while (itConsumers.hasNext()) {
			final Consumer consumer = itConsumers.next();
			// The (C) or (P) mark keeps a consumer's and a producer's columns apart when both
			// share a name.
			final String name = consumer.getName() + " (C) - ";
			header.add(name + messages.getString("TotalEnergy"));
			header.add(name + messages.getString("EnergyFromCommunity"));
			header.add(name + messages.getString("EnergyFromNetwork"));
			// Each series holds one value per timestamp in dates, with 0 where this POD has no
			// reading.
			columns.add(DatabaseConnection.getTotalEnergyDatas(consumer.getPodNumber(), start, end));
			columns.add(DatabaseConnection.getCommunityEnergyDatas(consumer.getPodNumber(), start, end));
			columns.add(DatabaseConnection.getNetworkEnergyDatas(consumer.getPodNumber(), start, end));
		}
		final Iterator<Producer> itProducers = DatabaseConnection.getAllProducers().iterator();
		while (itProducers.hasNext()) {
			final Producer producer = itProducers.next();
			final String name = producer.getName() + " (P) - ";
			header.add(name + messages.getString("TotalEnergy"));
			header.add(name + messages.getString("EnergyToCommunity"));
			header.add(name + messages.getString("EnergyToNetwork"));
			columns.add(DatabaseConnection.getTotalEnergyDatas(producer.getPodNumber(), start, end));
			columns.add(DatabaseConnection.getCommunityEnergyDatas(producer.getPodNumber(), start, end));
			columns.add(DatabaseConnection.getNetworkEnergyDatas(producer.getPodNumber(), start, end));
		}

		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		MessageBox messageBox;
		// Any exception while opening, writing or closing the file ends up in the catch, which
		// replaces the success message with the error one.
		try (CSVWriter csvWriter = new CSVWriter(new FileWriter(fileName))) {
			csvWriter.writeNext(header.toArray(new String[0]));
			for (int t = 0; t < dates.length; t++) {
				// Two cells for the date and time, then one per series: two consumers and one
				// producer give 9 series and 11 cells.
				final String[] line = new String[2 + columns.size()];
				// Both formats use the default time zone, as Timestamp.valueOf did when building
				// dates, so the printed date and time match the stored reading.
				line[0] = dateFormat.format(dates[t]);
				line[1] = timeFormat.format(dates[t]);
				for (int c = 0; c < columns.size(); c++) {
					// String.valueOf ignores the locale, so decimals always use a dot, as in "1.5"
					// or "0.0".
					line[2 + c] = String.valueOf(columns.get(c)[t]);
				}
				csvWriter.writeNext(line);
			}
			messageBox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			messageBox.setMessage(messages.getString("successExportResults") + " " + fileName);
		} catch (Exception exception) {
			messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage(messages.getString("errorExportResults") + " " + fileName);
		}
		messageBox.open();
	}
}
