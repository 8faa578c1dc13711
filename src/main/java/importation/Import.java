/*
 * Imports a metered energy series for one consumer or producer into the database from either a CSV
 * file or the first sheet of an XLSX workbook. Each reader takes the POD number and the first and
 * last timestamps from the file to set the period. It rejects a POD number already stored, then
 * inserts the new consumer or producer. Next it stores one data record per data row, advancing the
 * progress bar, and finally updates the entity it inserted. Each reading is divided by 4 before it
 * is stored. All database work goes through static DatabaseConnection methods.
 */
package importation;

import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import db.DatabaseConnection;

import java.io.FileInputStream;
import java.io.FileReader;
import java.sql.Date;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.swt.widgets.ProgressBar;

import persistance.Consumer;
import persistance.ConsumptionData;
import persistance.Producer;
import persistance.ProductionData;

/**
 * Static helpers only; each reader is independent and shares no state with the others.
 */
public final class Import {
	protected static DatabaseConnection databaseConnection;

	/**
	 * Thrown by every reader when the file's POD number is already in the database, before the
	 * reader adds any rows.
	 */
	public static class DuplicatePODException extends Exception {
		private static final long serialVersionUID = 1L;

		public DuplicatePODException(final String errorMessage) {
			super(errorMessage);
		}
	}

	/**
	 * Blocks instantiation, including instantiation through reflection.
	 */
	private Import() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Reads a CSV file after skipping one header line. Column 0 is the POD number, column 2 is a
	 * timestamp whose characters 0–9 are parsed by Date.valueOf and 11–18 by Time.valueOf, and
	 * column 3 is the reading. An empty file fails at allData.get(0) before anything is written.
	 */
	public static Consumer readConsumerLeneda(final String consumerName, final String fileName,
			final ProgressBar progressBar) throws Exception {
		progressBar.setVisible(true);
		final FileReader fileReader = new FileReader(fileName);
		final CSVReader csvReader = new CSVReaderBuilder(fileReader).withSkipLines(1).build();
		final List<String[]> allData;
		// The file is closed once read, also when reading or a later step fails.
		try (csvReader) {
			allData = csvReader.readAll();
		}
		// The period is taken from the first and last data rows, so the file is expected in
		// chronological order.
		final String strStartDate = allData.get(0)[2];
		final Date startDate = Date.valueOf(strStartDate.substring(0, 10));
		final Time startTime = Time.valueOf(strStartDate.substring(11, 19));
		final String strEndDate = allData.get(allData.size() - 1)[2];
		final Date endDate = Date.valueOf(strEndDate.substring(0, 10));
		final Time endTime = Time.valueOf(strEndDate.substring(11, 19));
		final String podNumber = allData.get(0)[0];
		// Checked before any insert, so a duplicate leaves the database unchanged.
		if (DatabaseConnection.podNumberExists(podNumber)) {
			throw new DuplicatePODException("This POD number is already defined");
		}
		final Consumer newConsumer = new Consumer(podNumber, consumerName, startDate, startTime, endDate, endTime, 0, 0,
				1, DatabaseConnection.getFirstUnusedConsumerColor());
		// The consumer is added before its consumption records and updated again after all of them
		// are stored.
		DatabaseConnection.addConsumer(newConsumer);
		Double value = 0.0d;
		int currentRecord = 1;
		final int recordsCount = allData.size();
		for (final String[] row : allData) {
			final String strDate = row[2];
			final Date date = Date.valueOf(strDate.substring(0, 10));
			final Time time = Time.valueOf(strDate.substring(11, 19));
			// Each reading is stored as a quarter of the file value; for example, 2.0 in column 3
			// becomes 0.5.
			value = Double.parseDouble(row[3]) / 4;
			final ConsumptionData consumptionData = new ConsumptionData(podNumber, date, time, value);
			DatabaseConnection.addConsumptionData(consumptionData);
			// The maximum is the number of data rows, so the bar is full when the last row is
			// stored.
			progressBar.setMaximum(recordsCount);
			progressBar.setSelection(currentRecord);
			currentRecord++;
		}
		DatabaseConnection.updateConsumer(newConsumer);
		progressBar.setVisible(false);
		return newConsumer;
	}

	/**
	 * Same layout and steps as readConsumerLeneda, but it builds a Producer and stores
	 * ProductionData records.
	 */
	public static Producer readProducerLeneda(final String producerName, final String fileName,
			final ProgressBar progressBar) throws Exception {
		progressBar.setVisible(true);
		final FileReader fileReader = new FileReader(fileName);
		final CSVReader csvReader = new CSVReaderBuilder(fileReader).withSkipLines(1).build();
		final List<String[]> allData;
		try (csvReader) {
			allData = csvReader.readAll();
		}
		final String strStartDate = allData.get(0)[2];
		final Date startDate = Date.valueOf(strStartDate.substring(0, 10));
		final Time startTime = Time.valueOf(strStartDate.substring(11, 19));
		final String strEndDate = allData.get(allData.size() - 1)[2];
		final Date endDate = Date.valueOf(strEndDate.substring(0, 10));
		final Time endTime = Time.valueOf(strEndDate.substring(11, 19));
		final String podNumber = allData.get(0)[0];
		// Runs before addProducer, so a rejected file adds nothing.
		if (DatabaseConnection.podNumberExists(podNumber)) {
			throw new DuplicatePODException("This POD number is already defined");
		}
		final Producer newProducer = new Producer(podNumber, producerName, startDate, startTime, endDate, endTime, 0,
				DatabaseConnection.getFirstUnusedProducerColor());
		DatabaseConnection.addProducer(newProducer);
		Double value = 0.0d;
		int currentRecord = 1;
		final int recordsCount = allData.size();
		for (final String[] row : allData) {
			final String strDate = row[2];
			final Date date = Date.valueOf(strDate.substring(0, 10));
			final Time time = Time.valueOf(strDate.substring(11, 19));
			// The same division by 4 as in the consumer reader: 2.0 is stored as 0.5.
			value = Double.parseDouble(row[3]) / 4;
			final ProductionData productionData = new ProductionData(podNumber, date, time, value);
			DatabaseConnection.addProductionData(productionData);
			progressBar.setMaximum(recordsCount);
			progressBar.setSelection(currentRecord);
			currentRecord++;
		}
		DatabaseConnection.updateProducer(newProducer);
		progressBar.setVisible(false);
		return newProducer;
	}

	/**
	 * Reads the first sheet of an XLSX workbook. Row index 2 (the third row) is the first data
	 * row. In each data row, column 1 holds the POD number, column 3 a date cell, column 4 a time,
	 * and column 5 the reading.
	 */
	public static Consumer readConsumerILR(final String consumerName, final String fileName,
			final ProgressBar progressBar) throws Exception {
		progressBar.setVisible(true);
		final FileInputStream inputStream = new FileInputStream(fileName);
		final XSSFWorkbook workbook = new XSSFWorkbook(inputStream);
		final XSSFSheet sheet = workbook.getSheetAt(0);
		final DataFormatter df = new DataFormatter();
		final Row rowStart = sheet.getRow(2);
		final String podNumber = rowStart.getCell(1).getStringCellValue();
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Formatting to yyyy-MM-dd keeps only the calendar day of the date cell. The time comes
		// separately from column 4, whose displayed text must have the form HH:mm:ss for
		// Time.valueOf.
		final String strStartDate = simpleDateFormat.format(rowStart.getCell(3).getDateCellValue());
		final Date startDate = Date.valueOf(strStartDate);
		final Time startTime = Time.valueOf(df.formatCellValue(rowStart.getCell(4)));
		// getLastRowNum is zero-based, so this is the sheet's final row.
		final Row rowEnd = sheet.getRow(sheet.getLastRowNum());
		final String strEndDate = simpleDateFormat.format(rowEnd.getCell(3).getDateCellValue());
		final Date endDate = Date.valueOf(strEndDate);
		final Time endTime = Time.valueOf(df.formatCellValue(rowEnd.getCell(4)));
		if (DatabaseConnection.podNumberExists(podNumber)) {
			// The workbook is closed here because the throw skips the close at the end of the
			// method.
			workbook.close();
			throw new DuplicatePODException("This POD number is already defined");
		}
		final Consumer newConsumer = new Consumer(podNumber, consumerName, startDate, startTime, endDate, endTime, 0, 0,
				1, DatabaseConnection.getFirstUnusedConsumerColor());
		DatabaseConnection.addConsumer(newConsumer);
		final Iterator<Row> rowIterator = sheet.iterator();
		// These hold their values across rows. A row without a column 3, 4 or 5 cell reuses the
		// previous row's value; before the first data row, the values are epoch zero and 0.0.
		Date date = new Date(0);
		Time time = new Time(0);
		Double value = 0.0d;
		int currentRecord = 1;
		// Set from the last row index minus 2, not by counting rows.
		final int recordsCount = sheet.getLastRowNum() - 2;
		while (rowIterator.hasNext()) {
			final Row row = rowIterator.next();
			// Data starts at the third row; the rows before it are headers
			if (row.getRowNum() > 1) {
				final Iterator<Cell> cellIterator = row.cellIterator();
				// The cell iterator returns only cells that exist, and other columns are ignored.
				// When a row's cells run out, the record built from that row is stored once, and
				// the loop moves to the next row.
				while (true) {
					if (!cellIterator.hasNext()) {
						final ConsumptionData consumptionData = new ConsumptionData(podNumber, date, time, value);
						DatabaseConnection.addConsumptionData(consumptionData);
						progressBar.setMaximum(recordsCount);
						progressBar.setSelection(currentRecord);
						currentRecord++;
						break;
					}
					final Cell cell = cellIterator.next();
					switch (cell.getColumnIndex()) {
					case 3: {
						final String strDate = simpleDateFormat.format(cell.getDateCellValue());
						date = Date.valueOf(strDate);
						break;
					}
					case 4: {
						time = Time.valueOf(df.formatCellValue(cell));
						break;
					}
					case 5: {
						final String strValue = df.formatCellValue(cell);
						// A comma decimal separator is turned into a point first; for example,
						// "1,6" parses as 1.6 and is stored as 0.4.
						value = Double.parseDouble(strValue.replace(",", ".")) / 4;
						break;
					}
					}
				}
			}
		}
		// The workbook is closed before the final entity update.
		workbook.close();
		DatabaseConnection.updateConsumer(newConsumer);
		progressBar.setVisible(false);
		return newConsumer;
	}

	/**
	 * Same layout and steps as readConsumerILR, but it builds a Producer and stores ProductionData
	 * records.
	 */
	public static Producer readProducerILR(final String producerName, final String fileName,
			final ProgressBar progressBar) throws Exception {
		progressBar.setVisible(true);
		final FileInputStream inputStream = new FileInputStream(fileName);
		final XSSFWorkbook workbook = new XSSFWorkbook(inputStream);
		final XSSFSheet sheet = workbook.getSheetAt(0);
		final DataFormatter df = new DataFormatter();
		final Row rowStart = sheet.getRow(2);
		final String podNumber = rowStart.getCell(1).getStringCellValue();
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		final String strStartDate = simpleDateFormat.format(rowStart.getCell(3).getDateCellValue());
		final Date startDate = Date.valueOf(strStartDate);
		final Time startTime = Time.valueOf(df.formatCellValue(rowStart.getCell(4)));
		final Row rowEnd = sheet.getRow(sheet.getLastRowNum());
		final String strEndDate = simpleDateFormat.format(rowEnd.getCell(3).getDateCellValue());
		final Date endDate = Date.valueOf(strEndDate);
		final Time endTime = Time.valueOf(df.formatCellValue(rowEnd.getCell(4)));
		if (DatabaseConnection.podNumberExists(podNumber)) {
			// Closed before the throw, since the throw skips the close at the end of the method.
			workbook.close();
			throw new DuplicatePODException("This POD number is already defined");
		}
		final Producer newProducer = new Producer(podNumber, producerName, startDate, startTime, endDate, endTime, 0,
				DatabaseConnection.getFirstUnusedProducerColor());
		DatabaseConnection.addProducer(newProducer);
		final Iterator<Row> rowIterator = sheet.iterator();
		// Carried across rows as in readConsumerILR, so a missing cell repeats the previous row's
		// value.
		Date date = new Date(0);
		Time time = new Time(0);
		Double value = 0.0d;
		int currentRecord = 1;
		final int recordsCount = sheet.getLastRowNum() - 2;
		while (rowIterator.hasNext()) {
			final Row row = rowIterator.next();
			// Data starts at the third row; the rows before it are headers
			if (row.getRowNum() > 1) {
				final Iterator<Cell> cellIterator = row.cellIterator();
				while (true) {
					if (!cellIterator.hasNext()) {
						final ProductionData productionData = new ProductionData(podNumber, date, time, value);
						DatabaseConnection.addProductionData(productionData);
						progressBar.setMaximum(recordsCount);
						progressBar.setSelection(currentRecord);
						currentRecord++;
						break;
					}
					final Cell cell = cellIterator.next();
					switch (cell.getColumnIndex()) {
					case 3: {
						final String strDate = simpleDateFormat.format(cell.getDateCellValue());
						date = Date.valueOf(strDate);
						break;
					}
					case 4: {
						time = Time.valueOf(df.formatCellValue(cell));
						break;
					}
					case 5: {
						final String strValue = df.formatCellValue(cell);
						// A comma decimal separator becomes a point before parsing; "1,6" is
						// stored as 0.4.
						value = Double.parseDouble(strValue.replace(",", ".")) / 4;
						break;
					}
					}
				}
			}
		}
		// Closed after the last record is stored and before updateProducer.
		workbook.close();
		DatabaseConnection.updateProducer(newProducer);
		progressBar.setVisible(false);
		return newProducer;
	}
}
