package so.util.logging.validator.value;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Used as criterion, an accepted date for the DateValueValidator is defined by a two {@link java.util.Date} or null
 * as left and right limit.
 * With two non-null Date arguments in the constructor, the interval is a proper one &#91;leftLimit..rightLimit&#93;;
 * a null argument for one of the limits leaves the corresponding side of the interval free, i.e. accepting "infinity"
 * as leftLimit respectively rightLimit
 */
public class DateInterval {

    /** Format used to print the limits of the interval */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm:ss");

    /**
     *  Left limit of the interval; may optionally be null, accepts "infinity" in that case
     */
    private final Date leftLimit;

    /**
     *  Right limit of the interval; may optionally be null, accepts "infinity" in that case
     */
    private final Date rightLimit;

    /**
     * @param leftLimit optional left limit of the interval, may be null to accept "infinity"
     * @param rightLimit optional right limit of the interval, may be null to accept "infinity"
     */
    public DateInterval(Date leftLimit, Date rightLimit) {
        // The Date objects are stored as passed and not copied, so later changes to them through
        // the caller's reference move the limits.
        this.leftLimit = leftLimit;
        this.rightLimit = rightLimit;
    }

    /**
     * Checks, if the specified date is contained in the interval &#91;leftLimit..rightLimit&#93;.
     * Both bounds are included in the interval.
     * If an optional limit is unspecified, it is assumed to accept "infinity".
     *
     * @param date the date that shall be checked, may not be null
     * @return true, if the date is contained in the interval, false otherwise
     */
    boolean contains(Date date) {

        // null means accepting "infinity", i.e. always return true in this case
        int compareResult = -1;
        // compareResult stays -1 when the left side is unbounded. A null date throws
        // NullPointerException here unless both limits are null, in which case every date, null
        // included, is accepted.
        if (leftLimit != null && (compareResult = leftLimit.compareTo(date)) > 0)
            return false;
        // A date equal to the left limit is accepted without looking at the right limit.
        if (compareResult == 0)
            return true;
        // Right limit is inclusive: a date equal to it compares as 0 and is accepted.
        return rightLimit == null || rightLimit.compareTo(date) >= 0;
    }

    /**
     * @return the left limit of the interval
     */
    public Date getLeftLimit() {
        return leftLimit;
    }

    /**
     * @return the right limit of the interval
     */
    public Date getRightLimit() {
        return rightLimit;
    }

    @Override
    public String toString() {
        // Produces "<left>-<right>"; an interval open on both sides prints "n/a-n/a".
        StringBuilder builder = new StringBuilder();
        appendLimit(builder, leftLimit);
        builder.append("-");
        appendLimit(builder, rightLimit);
        return builder.toString();
    }

    /**
     * Appends a limit to the {@link StringBuilder}. If the limit is null,
     * "n/a" will be appended instead.
     *
     * @param builder {@code StringBuilder} to which the limit shall be appended
     * @param limit the limit to append, may be null
     */
    private void appendLimit(StringBuilder builder, Date limit) {
        if (limit == null) {
            builder.append("n/a");
        } else {
            // SimpleDateFormat is not thread-safe,
            // therefore use a synchronisation point
            synchronized (DATE_FORMAT) {
                // The shared format uses the JVM default time zone, so the same limit can print
                // differently on other hosts.
                builder.append(DATE_FORMAT.format(limit));
            }
        }
    }
}
