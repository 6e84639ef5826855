/*
 * Compares Numbers as whole values: operands that are not BigInteger become one through longValue,
 * so fractions are truncated, e.g. 2.9 and 2 compare equal.
 */
package so.util.comparator;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Comparator;

public class IntComparator implements Comparator<Number>, Serializable {

    private static final long serialVersionUID = -825155949203547198L;

    protected Number getNumber(Number n, Number other) {
        if (n instanceof BigInteger) {
            return n;
        }

        return BigInteger.valueOf(n.longValue());
    }

    @Override
    public int compare(Number o1, Number o2) {
        //Correct classes
        final Number n1 = getNumber(o1, o2);
        final Number n2 = getNumber(o2, n1);

        // The long comparison runs only when the converted numbers have different classes, such as
        // a BigInteger subclass, and longValue then keeps only the low 64 bits.
        if (n1.getClass() == n2.getClass()) {
            return ((Comparable) n1).compareTo(n2);
        } else {
            final long b1 = n1.longValue();
            final long b2 = n2.longValue();
            return b1 < b2 ? -1 : b1 == b2 ? 0 : 1;
        }
    }
}
