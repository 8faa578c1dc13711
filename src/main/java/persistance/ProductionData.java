package persistance;

import java.sql.Date;
import java.sql.Time;

/**
 * One reading of a producer: the energy produced at that date and time.
 */
public class ProductionData {
	private final String podNumber;
	private final Date date;
	private final Time time;
	private final Double value;

	public ProductionData(String podNumber, Date date, Time time, Double value) {
		this.podNumber = podNumber;
		this.date = date;
		this.time = time;
		this.value = value;
	}

	public String getPodNumber() {
		return podNumber;
	}

	public Date getDate() {
		return date;
	}

	public Time getTime() {
		return time;
	}

	public Double getValue() {
		return value;
	}
}
