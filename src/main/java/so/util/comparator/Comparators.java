/*
 * Comparator that dispatches on the runtime class of the first argument: it searches that class
 * and then its superclasses for a registered comparator, falls back to Comparable, and places
 * nulls first or last as configured.
 */
package so.util.comparator;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Comparators implements Comparator, Serializable {

    private static final long serialVersionUID = -4245118781074500091L;
    private final Map<Class, Comparator> comps = new HashMap<Class, Comparator>();
    private final boolean firstNull;

    public Comparators(boolean firstNull) {
        this.firstNull = firstNull;
    }

    public void add(Class clazz, Comparator comp) {
        comps.put(clazz, comp);
    }

    @Override
    public int compare(Object o1, Object o2) {
        // With firstNull true a null sorts before any non-null value, e.g. compare(null, x) is -1;
        // two nulls are equal.
        if (o1 == null) {
            return (o2 == null ? 0 : (firstNull ? -1 : 1));
        }
        if (o2 == null) {
            return (firstNull ? 1 : -1);
        }
        if (o1 == o2) {
            return 0;
        }
        Comparator comp = getComparator(o1.getClass());
        if (comp == null) {
            if (o1 instanceof Comparable) {
                return ((Comparable) o1).compareTo(o2);
            }
            throw new IllegalStateException("Cannot find comaprator for " + o1.getClass());
        }
        return comp.compare(o1, o2);
    }

    private Comparator getComparator(Class clazz) {
        Comparator rval = comps.get(clazz);
        // Only the superclass chain is searched, never interfaces, and the second argument's class
        // plays no part.
        if (rval == null && clazz.getSuperclass() != null) {
            rval = getComparator(clazz.getSuperclass());
        }
        return rval;
    }
}
