/*
 * A java.util.Date whose time is fixed when it is built: it copies the source's milliseconds, and
 * each of the seven setters overridden here throws UnsupportedOperationException.
 */
package so.util.calendar;

import java.util.Date;

public class UnmutableDate extends Date {

	private static final long serialVersionUID = 8760769922750254100L;
	private static final String UOE_MSG = "Object is unmutable.";

	public UnmutableDate(Date date) {
		// Only the millisecond value is copied, so later changes to the source do not reach this
		// object.
		super(date.getTime());
	}
	@Override
	@Deprecated
	public void setDate(int date) {
		throw new UnsupportedOperationException(UOE_MSG);
	}
	@Override
	@Deprecated
	public void setHours(int hours) {
		throw new UnsupportedOperationException(UOE_MSG);
	}
	@Override
	@Deprecated
	public void setMinutes(int minutes) {
		throw new UnsupportedOperationException(UOE_MSG);
	}
	@Override
	@Deprecated
	public void setMonth(int month) {
		throw new UnsupportedOperationException(UOE_MSG);
	}
	@Override
	@Deprecated
	public void setSeconds(int seconds) {
		throw new UnsupportedOperationException(UOE_MSG);
	}
	@Override
	public void setTime(long time) {
		throw new UnsupportedOperationException(UOE_MSG);
	}
	@Override
	@Deprecated
	public void setYear(int year) {
		throw new UnsupportedOperationException(UOE_MSG);
	}
}
