/*
 * A java.sql.Date that is serialized as a calendar date rather than as an instant. It writes the
 * year, 0-based month and day as seen by a default-zone Calendar, and on reading it sets itself to
 * midnight of that date in the reader's default zone.
 */
package so.util.calendar;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.util.Calendar;

public class DateValue extends Date {

	private static final long serialVersionUID = -1988401009974145117L;

	/**
	 * Uses Date's deprecated convention: year minus 1900 and a 0-based month.
	 */
	public DateValue(final int year, final int month, final int day) {
		super(year, month, day);
	}
	public DateValue(final long date) {
		super(date);
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		// The date is taken in the writer's default time zone, so only the calendar day survives
		// and the time of day is lost.
		Calendar cal = Calendar.getInstance();
		cal.setTime(this);
		s.writeInt(cal.get(Calendar.YEAR));
		s.writeInt(cal.get(Calendar.MONTH));
		s.writeInt(cal.get(Calendar.DAY_OF_MONTH));
	}
	private void readObject(ObjectInputStream s)
			throws IOException, ClassNotFoundException {
		int year = s.readInt();
		int month = s.readInt();
		int day = s.readInt();
		Calendar cal = Calendar.getInstance();
		// Clearing first makes hour, minute, second and millisecond zero, giving midnight of the
		// stored day.
		cal.clear();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		setTime(cal.getTimeInMillis());
	}
}
