package db;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Color;

import persistance.Consumer;
import persistance.ConsumptionData;
import persistance.Producer;
import persistance.ProductionData;

/**
 * These static methods keep the simulator's data in an embedded H2 database, in the working
 * directory: the consumers and producers, their readings, the readings after sharing and the
 * colour palettes of the chart.
 */
public final class DatabaseConnection {

	// The database files are created beside the program's working directory
	private static final String url = "jdbc:h2:./energetic-communities";
	private static Connection connection;
	// Each statement is prepared once and kept while the connection is open
	private static final Map<String, PreparedStatement> statements = new HashMap<String, PreparedStatement>();

	// Consumers' tables come first, producers' second. POD numbers are unique across both, so a
	// POD's rows are found by reading both.
	private static final String[] readings = { "consumption_data", "production_data" };
	private static final String[] readingsAfterSharing = { "consumption_data_after_sharing", "production_data_after_sharing" };
	private static final String inRange = " WHERE pod_number = ? AND reading_date BETWEEN ? AND ?";

	/**
	 * This prevents instantiation, including through reflection.
	 */
	private DatabaseConnection() {
		throw new UnsupportedOperationException();
	}

	/**
	 * A piece of database work. A failure is a fault of the program, so it is rethrown unchecked.
	 */
	private interface Work<T> {
		T run() throws SQLException;
	}

	private static <T> T run(final Work<T> work) {
		try {
			return work.run();
		} catch (SQLException exception) {
			throw new IllegalStateException(exception);
		}
	}

	private static PreparedStatement prepare(final String sql, final Object... parameters) throws SQLException {
		PreparedStatement statement = statements.get(sql);
		if (statement == null) {
			statement = connection.prepareStatement(sql);
			statements.put(sql, statement);
		}
		for (int i = 0; i < parameters.length; i++) {
			statement.setObject(i + 1, parameters[i]);
		}
		return statement;
	}

	private static void update(final String sql, final Object... parameters) {
		run(() -> prepare(sql, parameters).executeUpdate());
	}

	/**
	 * Every row of the result, as the driver's objects.
	 */
	private static List<Object[]> rows(final String sql, final Object... parameters) {
		return run(() -> {
			final List<Object[]> rows = new ArrayList<Object[]>();
			try (ResultSet resultSet = prepare(sql, parameters).executeQuery()) {
				final int columns = resultSet.getMetaData().getColumnCount();
				while (resultSet.next()) {
					final Object[] row = new Object[columns];
					for (int i = 0; i < columns; i++) {
						row[i] = resultSet.getObject(i + 1);
					}
					rows.add(row);
				}
			}
			return rows;
		});
	}

	/**
	 * The first column of the first row, or null without rows.
	 */
	private static Object value(final String sql, final Object... parameters) {
		final List<Object[]> rows = rows(sql, parameters);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/**
	 * The same query on the consumers' table and the producers' table, in one result.
	 */
	private static String both(final String[] tables, final String query) {
		return String.format(query, tables[0]) + " UNION ALL " + String.format(query, tables[1]);
	}

	/**
	 * Opens the database, and creates its schema when it is missing.
	 */
	public static void connect() {
		run(() -> {
			connection = DriverManager.getConnection(url);
			try (ResultSet tables = connection.getMetaData().getTables(null, null, "CONSUMERS", null)) {
				if (!tables.next()) {
					try (Statement statement = connection.createStatement()) {
						statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
					}
				}
			}
			return null;
		});
	}

	public static void close() {
		run(() -> {
			for (PreparedStatement statement : statements.values()) {
				statement.close();
			}
			statements.clear();
			connection.close();
			return null;
		});
	}

	public static void startTransaction() {
		run(() -> {
			connection.setAutoCommit(false);
			return null;
		});
	}

	/**
	 * Commits the transaction, or rolls it back after an error.
	 */
	public static void closeTransaction(final Boolean error) {
		run(() -> {
			if (error) {
				connection.rollback();
			} else {
				connection.commit();
			}
			connection.setAutoCommit(true);
			return null;
		});
	}

	public static boolean podNumberExists(final String podNumber) {
		return (Long) value("SELECT (SELECT COUNT(*) FROM consumers WHERE pod_number = ?) + (SELECT COUNT(*) FROM producers WHERE pod_number = ?)",
				podNumber, podNumber) > 0;
	}

	public static Color getFirstUnusedConsumerColor() {
		return getFirstUnusedColor("consumer_colors");
	}

	public static Color getFirstUnusedProducerColor() {
		return getFirstUnusedColor("producer_colors");
	}

	/**
	 * The first colour of the palette not yet used, now marked used. When every colour is used, the
	 * palette starts again at its first colour.
	 */
	private static Color getFirstUnusedColor(final String palette) {
		final String unused = "SELECT id, red, green, blue FROM " + palette + " WHERE NOT used ORDER BY id";
		List<Object[]> colors = rows(unused);
		if (colors.isEmpty()) {
			update("UPDATE " + palette + " SET used = FALSE");
			colors = rows(unused);
		}
		final Object[] color = colors.get(0);
		update("UPDATE " + palette + " SET used = TRUE WHERE id = ?", color[0]);
		return new Color((Integer) color[1], (Integer) color[2], (Integer) color[3]);
	}

	public static void resetUsedColors() {
		update("UPDATE consumer_colors SET used = FALSE");
		update("UPDATE producer_colors SET used = FALSE");
	}

	public static void addConsumer(final Consumer consumer) {
		update("INSERT INTO consumers (pod_number, name, start_date, start_time, end_date, end_time, priority, percentage, prorata, red, green, blue) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				consumer.getPodNumber(), consumer.getName(), consumer.getStartDate(), consumer.getStartTime(),
				consumer.getEndDate(), consumer.getEndTime(), consumer.getPriority(), consumer.getPercentage(),
				consumer.getProrata(), consumer.getColor().getRed(), consumer.getColor().getGreen(),
				consumer.getColor().getBlue());
	}

	public static void addProducer(final Producer producer) {
		update("INSERT INTO producers (pod_number, name, start_date, start_time, end_date, end_time, priority, red, green, blue) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				producer.getPodNumber(), producer.getName(), producer.getStartDate(), producer.getStartTime(),
				producer.getEndDate(), producer.getEndTime(), producer.getPriority(), producer.getColor().getRed(),
				producer.getColor().getGreen(), producer.getColor().getBlue());
	}

	/**
	 * Writes every field of the consumer's row, found by its POD number.
	 */
	public static void updateConsumer(final Consumer consumer) {
		update("UPDATE consumers SET name = ?, start_date = ?, start_time = ?, end_date = ?, end_time = ?, priority = ?, percentage = ?, prorata = ?, red = ?, green = ?, blue = ? WHERE pod_number = ?",
				consumer.getName(), consumer.getStartDate(), consumer.getStartTime(), consumer.getEndDate(),
				consumer.getEndTime(), consumer.getPriority(), consumer.getPercentage(), consumer.getProrata(),
				consumer.getColor().getRed(), consumer.getColor().getGreen(), consumer.getColor().getBlue(),
				consumer.getPodNumber());
	}

	/**
	 * Writes every field of the producer's row, found by its POD number.
	 */
	public static void updateProducer(final Producer producer) {
		update("UPDATE producers SET name = ?, start_date = ?, start_time = ?, end_date = ?, end_time = ?, priority = ?, red = ?, green = ?, blue = ? WHERE pod_number = ?",
				producer.getName(), producer.getStartDate(), producer.getStartTime(), producer.getEndDate(),
				producer.getEndTime(), producer.getPriority(), producer.getColor().getRed(),
				producer.getColor().getGreen(), producer.getColor().getBlue(), producer.getPodNumber());
	}

	public static void addConsumptionData(final ConsumptionData consumptionData) {
		update("INSERT INTO consumption_data (pod_number, reading_date, reading_time, energy) VALUES (?, ?, ?, ?)",
				consumptionData.getPodNumber(), consumptionData.getDate(), consumptionData.getTime(),
				consumptionData.getValue());
	}

	public static void addProductionData(final ProductionData productionData) {
		update("INSERT INTO production_data (pod_number, reading_date, reading_time, energy) VALUES (?, ?, ?, ?)",
				productionData.getPodNumber(), productionData.getDate(), productionData.getTime(),
				productionData.getValue());
	}

	/**
	 * Stores a consumer's energy from the community and from the network at that timestamp, in
	 * place of an earlier result.
	 */
	public static void addConsumptionDataAfterSharing(final String podNumber, final java.util.Date timestamp,
			final double community, final double network) {
		final LocalDateTime dateTime = new Timestamp(timestamp.getTime()).toLocalDateTime();
		update("MERGE INTO consumption_data_after_sharing KEY (pod_number, reading_date, reading_time) VALUES (?, ?, ?, ?, ?)",
				podNumber, dateTime.toLocalDate(), dateTime.toLocalTime(), community, network);
	}

	/**
	 * Stores a producer's energy to the community and to the network at that timestamp, in place
	 * of an earlier result.
	 */
	public static void addProductionDataAfterSharing(final String podNumber, final java.util.Date timestamp,
			final double community, final double network) {
		final LocalDateTime dateTime = new Timestamp(timestamp.getTime()).toLocalDateTime();
		update("MERGE INTO production_data_after_sharing KEY (pod_number, reading_date, reading_time) VALUES (?, ?, ?, ?, ?)",
				podNumber, dateTime.toLocalDate(), dateTime.toLocalTime(), community, network);
	}

	/**
	 * The consumers in the order they were added.
	 */
	public static ArrayList<Consumer> getAllConsumers() {
		final ArrayList<Consumer> consumers = new ArrayList<Consumer>();
		final Iterator<Object[]> itRows = rows("SELECT pod_number, name, start_date, start_time, end_date, end_time, priority, percentage, prorata, red, green, blue FROM consumers ORDER BY id").iterator();
		while (itRows.hasNext()) {
			final Object[] row = itRows.next();
			consumers.add(new Consumer((String) row[0], (String) row[1], (Date) row[2], (Time) row[3], (Date) row[4],
					(Time) row[5], (Integer) row[6], (Integer) row[7], (Integer) row[8],
					new Color((Integer) row[9], (Integer) row[10], (Integer) row[11])));
		}
		return consumers;
	}

	/**
	 * The producers in the order they were added.
	 */
	public static ArrayList<Producer> getAllProducers() {
		final ArrayList<Producer> producers = new ArrayList<Producer>();
		final Iterator<Object[]> itRows = rows("SELECT pod_number, name, start_date, start_time, end_date, end_time, priority, red, green, blue FROM producers ORDER BY id").iterator();
		while (itRows.hasNext()) {
			final Object[] row = itRows.next();
			producers.add(new Producer((String) row[0], (String) row[1], (Date) row[2], (Time) row[3], (Date) row[4],
					(Time) row[5], (Integer) row[6], new Color((Integer) row[7], (Integer) row[8], (Integer) row[9])));
		}
		return producers;
	}

	/**
	 * Removes the consumer, its readings and the stored computation, which depended on it, and
	 * frees its colour.
	 */
	public static void removeConsumer(final String podNumber) {
		update("UPDATE consumer_colors SET used = FALSE WHERE EXISTS (SELECT 1 FROM consumers c WHERE c.pod_number = ? AND c.red = consumer_colors.red AND c.green = consumer_colors.green AND c.blue = consumer_colors.blue)",
				podNumber);
		update("DELETE FROM consumption_data WHERE pod_number = ?", podNumber);
		update("DELETE FROM consumers WHERE pod_number = ?", podNumber);
		deleteComputation();
	}

	/**
	 * Removes the producer, its readings and the stored computation, which depended on it, and
	 * frees its colour.
	 */
	public static void removeProducer(final String podNumber) {
		update("UPDATE producer_colors SET used = FALSE WHERE EXISTS (SELECT 1 FROM producers p WHERE p.pod_number = ? AND p.red = producer_colors.red AND p.green = producer_colors.green AND p.blue = producer_colors.blue)",
				podNumber);
		update("DELETE FROM production_data WHERE pod_number = ?", podNumber);
		update("DELETE FROM producers WHERE pod_number = ?", podNumber);
		deleteComputation();
	}

	public static void removeAllConsumers() {
		update("DELETE FROM consumers");
	}

	public static void removeAllProducers() {
		update("DELETE FROM producers");
	}

	public static void truncateConsumptionData() {
		update("DELETE FROM consumption_data");
	}

	public static void truncateProductionData() {
		update("DELETE FROM production_data");
	}

	public static void truncateConsumptionDataAfterSharing() {
		update("DELETE FROM consumption_data_after_sharing");
	}

	public static void truncateProductionDataAfterSharing() {
		update("DELETE FROM production_data_after_sharing");
	}

	public static void deleteComputation() {
		truncateConsumptionDataAfterSharing();
		truncateProductionDataAfterSharing();
	}

	public static boolean computationHasBeenPerformed() {
		return (Boolean) value("SELECT EXISTS (SELECT 1 FROM consumption_data_after_sharing) OR EXISTS (SELECT 1 FROM production_data_after_sharing)");
	}

	public static boolean consumerAndProducerDefined() {
		return (Boolean) value("SELECT EXISTS (SELECT 1 FROM consumers) AND EXISTS (SELECT 1 FROM producers)");
	}

	public static boolean computationCanBePerformed() {
		return consumerAndProducerDefined() && !computationHasBeenPerformed();
	}

	/**
	 * The earliest start over consumers and producers, or today without any.
	 */
	public static Date getOldestStartDate() {
		final Date date = (Date) value("SELECT MIN(start_date) FROM (SELECT start_date FROM consumers UNION ALL SELECT start_date FROM producers)");
		return date == null ? Date.valueOf(LocalDate.now()) : date;
	}

	/**
	 * The latest end over consumers and producers, or today without any.
	 */
	public static Date getLatestEndDate() {
		final Date date = (Date) value("SELECT MAX(end_date) FROM (SELECT end_date FROM consumers UNION ALL SELECT end_date FROM producers)");
		return date == null ? Date.valueOf(LocalDate.now()) : date;
	}

	public static String getConsumerPodNumber(final String name) {
		return (String) value("SELECT pod_number FROM consumers WHERE name = ?", name);
	}

	public static String getProducerPodNumber(final String name) {
		return (String) value("SELECT pod_number FROM producers WHERE name = ?", name);
	}

	/**
	 * The sum of the POD's readings dated from start to end, both included.
	 */
	public static Double getTotalEnergy(final String podNumber, final LocalDate start, final LocalDate end) {
		return aggregate("SUM", "energy", readings, podNumber, start, end);
	}

	/**
	 * A consumer's energy from the community, or a producer's energy to it, after sharing.
	 */
	public static Double getCommunityEnergy(final String podNumber, final LocalDate start, final LocalDate end) {
		return aggregate("SUM", "community", readingsAfterSharing, podNumber, start, end);
	}

	/**
	 * A consumer's energy from the network, or a producer's energy to it, after sharing.
	 */
	public static Double getNetworkEnergy(final String podNumber, final LocalDate start, final LocalDate end) {
		return aggregate("SUM", "network", readingsAfterSharing, podNumber, start, end);
	}

	/**
	 * SUM or MAX of the POD's column over the range, or 0 without values.
	 */
	private static double aggregate(final String function, final String column, final String[] tables,
			final String podNumber, final LocalDate start, final LocalDate end) {
		final Object value = value("SELECT " + function + "(" + column + ") FROM (" + both(tables, "SELECT " + column + " FROM %s" + inRange) + ")",
				podNumber, start, end, podNumber, start, end);
		return value == null ? 0.0 : ((Number) value).doubleValue();
	}

	/**
	 * The distinct reading timestamps of all PODs in the range, ascending: the X series that every
	 * line of the chart shares.
	 */
	public static java.util.Date[] getDatesOfEnergyDatas(final LocalDate start, final LocalDate end) {
		final List<LocalDateTime> timestamps = getTimestamps(start, end);
		final java.util.Date[] dates = new java.util.Date[timestamps.size()];
		for (int i = 0; i < dates.length; i++) {
			dates[i] = Timestamp.valueOf(timestamps.get(i));
		}
		return dates;
	}

	private static List<LocalDateTime> getTimestamps(final LocalDate start, final LocalDate end) {
		final List<LocalDateTime> timestamps = new ArrayList<LocalDateTime>();
		final String query = "SELECT reading_date, reading_time FROM %s WHERE reading_date BETWEEN ? AND ?";
		final Iterator<Object[]> itRows = rows("SELECT DISTINCT reading_date, reading_time FROM (" + both(readings, query) + ") ORDER BY reading_date, reading_time",
				start, end, start, end).iterator();
		while (itRows.hasNext()) {
			timestamps.add(toDateTime(itRows.next()));
		}
		return timestamps;
	}

	private static LocalDateTime toDateTime(final Object[] row) {
		return ((Date) row[0]).toLocalDate().atTime(((Time) row[1]).toLocalTime());
	}

	public static double[] getTotalEnergyDatas(final String podNumber, final LocalDate start, final LocalDate end) {
		return getSeries("energy", readings, podNumber, start, end);
	}

	public static double[] getCommunityEnergyDatas(final String podNumber, final LocalDate start, final LocalDate end) {
		return getSeries("community", readingsAfterSharing, podNumber, start, end);
	}

	public static double[] getNetworkEnergyDatas(final String podNumber, final LocalDate start, final LocalDate end) {
		return getSeries("network", readingsAfterSharing, podNumber, start, end);
	}

	/**
	 * The POD's values aligned with getDatesOfEnergyDatas: the same length and order, 0 where the
	 * POD has no value.
	 */
	private static double[] getSeries(final String column, final String[] tables, final String podNumber,
			final LocalDate start, final LocalDate end) {
		final List<LocalDateTime> timestamps = getTimestamps(start, end);
		final Map<LocalDateTime, Integer> positions = new HashMap<LocalDateTime, Integer>();
		for (int i = 0; i < timestamps.size(); i++) {
			positions.put(timestamps.get(i), i);
		}
		final double[] series = new double[timestamps.size()];
		final Iterator<Object[]> itRows = rows(both(tables, "SELECT reading_date, reading_time, " + column + " FROM %s" + inRange),
				podNumber, start, end, podNumber, start, end).iterator();
		while (itRows.hasNext()) {
			final Object[] row = itRows.next();
			final Integer position = positions.get(toDateTime(row));
			if (position != null && row[2] != null) {
				series[position] += ((Number) row[2]).doubleValue();
			}
		}
		return series;
	}

	/**
	 * The largest single value among the series whose flag is true, rounded up and never below 1,
	 * so that the chart's axes always have a range.
	 */
	public static int getMaxProfileValue(final Map<String, Boolean> showLinesTotalEnergy,
			final Map<String, Boolean> showLinesCommunityEnergy, final Map<String, Boolean> showLinesNetworkEnergy,
			final LocalDate start, final LocalDate end) {
		final double max = Math.max(getMaxValue("energy", readings, showLinesTotalEnergy, start, end),
				Math.max(getMaxValue("community", readingsAfterSharing, showLinesCommunityEnergy, start, end),
						getMaxValue("network", readingsAfterSharing, showLinesNetworkEnergy, start, end)));
		return Math.max(1, (int) Math.ceil(max));
	}

	private static double getMaxValue(final String column, final String[] tables, final Map<String, Boolean> flags,
			final LocalDate start, final LocalDate end) {
		double max = 0;
		final Iterator<Map.Entry<String, Boolean>> itFlags = flags.entrySet().iterator();
		while (itFlags.hasNext()) {
			final Map.Entry<String, Boolean> flag = itFlags.next();
			if (flag.getValue()) {
				max = Math.max(max, aggregate("MAX", column, tables, flag.getKey(), start, end));
			}
		}
		return max;
	}
}
