/*
 * Adds to Calendar a record of the order in which fields were set. Each set call gives its field a
 * stamp from a rising counter that starts at 2. Stamp 1 marks a field set internally and 0 (UNSET)
 * a field that is not set, so subclasses can use isFieldSet and isInternalSet to tell caller-given
 * fields from internal ones and to see which came latest. The stamps are transient: clone copies
 * them, and deserialization starts them empty. Static helpers turn Julian and Gregorian dates into
 * Julian Day Numbers.
 */
package so.util.calendar;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class AbstractCalendar extends Calendar {

	protected static final int UNSET = 0;
	/**
	 * Per-field stamps indexed like Calendar's fields array.
	 */
	private transient int[] fieldStamp = new int[FIELD_COUNT];
	private transient int nextFldStamp = 2;

	protected AbstractCalendar() {
		super();
	}
	protected AbstractCalendar(final TimeZone zone, final Locale aLocale) {
		super(zone, aLocale);
	}
	protected abstract boolean isLeapYear(int year);

	@Override
	public void set(final int field, final int value) {
		super.set(field, value);
		fieldStamp[field] = nextFldStamp++;
		// Before the counter can overflow, stamps are compacted so that new ones stay larger than
		// all old ones.
		if (nextFldStamp == Integer.MAX_VALUE)
			adjustFieldStamp();
	}
	protected int getFieldStamp(final int field) {
		// Once Calendar reports the field as unset (after clear, for example), the stale stamp is
		// dropped.
		if (!isSet(field))
			fieldStamp[field] = UNSET;
		return fieldStamp[field];
	}
	protected void interanllySet(final int field) {
		// Calls super.set so that no user stamp is taken, and saves and then restores the flags
		// that set changes, so an already computed time and fields stay valid.
		boolean isTimeSet = this.isTimeSet;
		boolean areFieldsSet = this.areFieldsSet;
		fieldStamp[field] = 1;
		super.set(field, fields[field]);
		this.isTimeSet = isTimeSet;
		this.areFieldsSet = areFieldsSet;
	}
	protected void internallyClear(final int field) {
		boolean isTimeSet = this.isTimeSet;
		super.clear(field);
		this.isTimeSet = isTimeSet;
	}
	protected boolean isFieldSet(final int field) {
		return getFieldStamp(field) != UNSET;

	}
	protected boolean isInternalSet(final int field) {
		int stamp = getFieldStamp(field);
		return stamp == 1;

	}
	/**
	 * Renumbers stamps of 2 and above to 2, 3, … in their old order, leaving 0 and 1 alone.
	 * Example: stamps {5, 9} become {2, 3} and the counter resumes at 4.
	 */
	private void adjustFieldStamp() {
		int max = 1;
		int newStamp = 2;
		int min;
		do {
			min = Integer.MAX_VALUE;
			int index = -1;
			for (int i = 0; i < fieldStamp.length; i++) {
				final int v = fieldStamp[i];
				if (v < newStamp)
					continue;
				if (min > v) {
					min = v;
					index = i;
				}
				if (max < v)
					max = v;
			}
			if (max == min || min != Integer.MAX_VALUE) {
				if (index != -1)
					fieldStamp[index] = newStamp++;
				else
					break;
			}
			else
				break;
		} while(min != max);
		nextFldStamp = newStamp;
	}

	/**
	 * Month runs 1–12; a is 1 only for January and February, which moves them to the end of a year
	 * that starts in March.
	 */
	static int convertJulian2jdn(final int year, final int month, final int day) {
		final int a = (14 - month) / 12;
		final int y = year + 4800 - a;
		final int m = month + 12*a - 3;

		return (day + (153*m+2)/5 + y*365 + y/4 - 32083);
	}

	/**
	 * Example: 2000-01-01 gives a=1, y=6799, m=10, so 1+306+2481635+1699-67+16-32045 = 2451545.
	 */
	static int convertGregorian2jdn(final int year, final int month, final int day) {
		final int a = (14 - month) / 12;
		final int y = year + 4800 - a;
		final int m = month + 12*a - 3;

		return (day + (153*m+2)/5 + y*365 + y/4 - y/100 + y/400 - 32045);
	}

	@Override
	public Object clone() {
		AbstractCalendar other = (AbstractCalendar)super.clone();
		// Without a fresh array, the clone and the original would share stamps.
		other.fieldStamp = new int[FIELD_COUNT];
		System.arraycopy(fieldStamp, 0, other.fieldStamp, 0, FIELD_COUNT);
		return other;
	}
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Transient fields come back empty after deserialization, so they are rebuilt here as if
		// no field had been set.
		fieldStamp = new int[FIELD_COUNT];
		nextFldStamp = 2;
	}
}
