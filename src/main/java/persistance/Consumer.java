package persistance;

import java.sql.Date;
import java.sql.Time;

import org.eclipse.swt.graphics.Color;

/**
 * A consumer of the community: its POD number, its name, the span of its readings, its sharing
 * keys and the colour of its lines in the chart.
 */
public class Consumer {
	private final String podNumber;
	private final String name;
	private final Date startDate;
	private final Time startTime;
	private final Date endDate;
	private final Time endTime;
	// A key of 0 is unset; prorata is 1 when enabled
	private int priority;
	private int percentage;
	private int prorata;
	private final Color color;

	public Consumer(String podNumber, String name, Date startDate, Time startTime, Date endDate, Time endTime,
			int priority, int percentage, int prorata, Color color) {
		this.podNumber = podNumber;
		this.name = name;
		this.startDate = startDate;
		this.startTime = startTime;
		this.endDate = endDate;
		this.endTime = endTime;
		this.priority = priority;
		this.percentage = percentage;
		this.prorata = prorata;
		this.color = color;
	}

	public String getPodNumber() {
		return podNumber;
	}

	public String getName() {
		return name;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Time getStartTime() {
		return startTime;
	}

	public Date getEndDate() {
		return endDate;
	}

	public Time getEndTime() {
		return endTime;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPercentage() {
		return percentage;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	public int getProrata() {
		return prorata;
	}

	public void setProrata(int prorata) {
		this.prorata = prorata;
	}

	public Color getColor() {
		return color;
	}
}
