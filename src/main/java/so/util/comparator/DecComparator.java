/*
 * Compares Numbers as BigDecimal values: any operand that is not already a BigDecimal is converted
 * through its double value, so a long beyond 2^53 may lose precision first.
 */
package so.util.comparator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;

public class DecComparator implements Comparator<Number>, Serializable {

    private static final long serialVersionUID = 1909734408423054986L;

    protected Number getNumber(Number n, Number other) {
        if (n instanceof BigDecimal) {
            return n;
        }

        // new BigDecimal(double) keeps the exact binary value, e.g. 0.1f becomes
        // 0.100000001490116119384765625, so 0.1f and 0.1d compare unequal.
        return new BigDecimal(n.doubleValue());
    }

    @Override
    public int compare(Number o1, Number o2) {
        //Correct classes
        final Number n1 = getNumber(o1, o2);
        final Number n2 = getNumber(o2, n1);

        return ((Comparable) n1).compareTo(n2);
    }
}
