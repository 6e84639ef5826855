/*
 * Orders Dates by their millisecond values, comparing the longs directly so no subtraction can
 * overflow; null arguments throw NullPointerException.
 */
package so.util.comparator;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

public class DateComparator implements Comparator<Date>, Serializable {

    private static final long serialVersionUID = 9166394973744756270L;

    @Override
    public int compare(Date o1, Date o2) {
        final long t1 = o1.getTime();
        final long t2 = o2.getTime();

        return t1 < t2 ? -1 : t1 == t2 ? 0 : 1;
    }
}
