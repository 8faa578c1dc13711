package persistance;

import java.sql.Date;
import java.sql.Time;

import org.eclipse.swt.graphics.Color;

/**
 * A producer of the community: its POD number, its name, the span of its readings, its priority
 * key and the colour of its lines in the chart.
 */
public class Producer {
	private final String podNumber;
	private final String name;
	private final Date startDate;
	private final Time startTime;
	private final Date endDate;
	private final Time endTime;
	// A priority of 0 is unset
	private int priority;
	private final Color color;

	public Producer(String podNumber, String name, Date startDate, Time startTime, Date endDate, Time endTime,
			int priority, Color color) {
		this.podNumber = podNumber;
		this.name = name;
		this.startDate = startDate;
		this.startTime = startTime;
		this.endDate = endDate;
		this.endTime = endTime;
		this.priority = priority;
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

	public Color getColor() {
		return color;
	}
}
