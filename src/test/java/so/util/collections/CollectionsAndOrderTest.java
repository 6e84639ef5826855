/*
 * Unit tests for small collection, comparator, criteria and lookup helpers. ClassMap lookups fall
 * back to the nearest registered superclass. Iterator adapters and the one-shot iterator are
 * checked. Comparators are tested on null placement and mixed number types. Criteria are built
 * from a helper whose own test replaces the combined check. A one-column row source is wrapped in
 * LookupSorter to check the sorted view and the index lookups made through it.
 */
package so.util.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.junit.Test;

import so.util.comparator.Comparators;
import so.util.comparator.DateComparator;
import so.util.comparator.DecComparator;
import so.util.comparator.IntComparator;
import so.util.criteria.ANDCriteria;
import so.util.criteria.Criteria;
import so.util.criteria.ORCriteria;
import so.util.lookup.LookupObject;
import so.util.lookup.LookupSorter;

public class CollectionsAndOrderTest {

    @Test
    public void classMapFindsSuperclassEntries() {
        // Integer and Long have no entry of their own at first, so both resolve to the Number
        // entry. String shares no registered superclass and gets null.
        ClassMap<String> m = new ClassMap<>();
        m.put(Number.class, "num");
        assertEquals("num", m.get(Integer.class));
        assertNull(m.get(String.class));
        // Once Integer has its own entry, the exact class wins over Number, while Long still falls
        // back.
        m.put(Integer.class, "int");
        assertEquals("int", m.get(Integer.class));
        assertEquals("num", m.get(Long.class));
        ClassMap<String> same = new ClassMap<>();
        same.put(Number.class, "num");
        same.put(Integer.class, "int");
        // Two maps built with the same puts must hash alike, so the hash depends on content, not
        // identity.
        assertEquals(m.hashCode(), same.hashCode());
    }

    @Test
    public void iteratorAdapters() {
        List<String> seen = new ArrayList<>();
        // The Vector's Enumeration is adapted so that Iterator.forEachRemaining can drain it in
        // order.
        new IteratorEnum<>(new Vector<>(List.of("a", "b")).elements()).forEachRemaining(seen::add);
        assertEquals(List.of("a", "b"), seen);
        // get() supplies the single element. After one next(), hasNext turns false and a second
        // next throws NoSuchElementException.
        OneElementIterator<String> one = new OneElementIterator<String>() {
            @Override
            protected String get() {
                return "x";
            }
        };
        assertTrue(one.hasNext());
        assertEquals("x", one.next());
        assertFalse(one.hasNext());
        try {
            one.next();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void comparators() {
        // With true, null sorts before any value. The false instance at 194 sorts null after.
        Comparators c = new Comparators(true);
        // The String comparator is case-insensitive, so "a" comes before "B" although 'B' is below
        // 'a' in char order.
        c.add(String.class, String.CASE_INSENSITIVE_ORDER);
        assertTrue(c.compare("a", "B") < 0);
        assertTrue(c.compare(null, "x") < 0);
        assertTrue(new Comparators(false).compare(null, "x") > 0);
        // The Integers are compared by value, so 2 comes before 10.
        assertTrue(c.compare(2, 10) < 0);
        assertTrue(new DateComparator().compare(new Date(1), new Date(2)) < 0);
        // A double and a BigDecimal of the same value compare equal.
        assertEquals(0, new DecComparator().compare(1.5, new BigDecimal("1.5")));
        // An Integer and a Long are compared by numeric value: 3 is less than 20.
        assertTrue(new IntComparator().compare(3, 20L) < 0);
    }

    /**
     * The override replaces the combining logic, so this criteria tests only objects[0] > limit
     * and ignores any children.
     */
    static Criteria<Integer> over(int limit) {
        return new ORCriteria<Integer>() {
            @Override
            public boolean process(Integer[] objects) {
                return objects[0] > limit;
            }
        };
    }

    @Test
    public void criteria() {
        // For AND, 7 passes both >5 and >6, while 3 fails the first.
        Criteria<Integer> and = new ANDCriteria<Integer>().add(over(5)).add(over(6));
        assertTrue(and.process(new Integer[] {7}));
        assertFalse(and.process(new Integer[] {3}));
        // For OR, 3 fails >5 but passes >1, which is enough.
        Criteria<Integer> or = new ORCriteria<Integer>().add(over(5)).add(over(1));
        assertTrue(or.process(new Integer[] {3}));
        // With no children, AND yields true and OR yields false.
        assertTrue(new ANDCriteria<Integer>().process(new Integer[] {0}));
        assertFalse(new ORCriteria<Integer>().process(new Integer[] {0}));
    }

    /** Rows of one column, looked up linearly. */
    static class Rows implements LookupObject {
        /**
         * The column argument is ignored by every method, since there is only one column.
         */
        final List<String> rows;

        Rows(List<String> rows) {
            this.rows = rows;
        }

        public int getRowCount() {
            return rows.size();
        }

        public Object getValueAt(int row, int column) {
            return rows.get(row);
        }

        public int indexOf(Object value, int column) {
            return rows.indexOf(value);
        }

        public int firstIndexOf(Object value, int column) {
            return rows.indexOf(value);
        }

        public int firstIndexOf(Object value, int column, int from) {
            // The search runs on the tail from the given index and shifts the result back. For
            // [b,a,a] from 1, the tail [a,a] gives 0, and the result is 1.
            int i = rows.subList(from, rows.size()).indexOf(value);
            return i == -1 ? -1 : i + from;
        }

        public int whereInsert(Object value, int column) {
            return rows.indexOf(value);
        }
    }

    @Test
    public void lookupSorterOrdersRows() {
        // Ascending with true puts null first, so the sorted view is null, a, b. Lookups on the
        // sorter then answer in that order: "a" is at 1, "b" would go at 2, and an absent "z"
        // gives -1.
        LookupSorter<Rows> s = new LookupSorter<>(new Rows(java.util.Arrays.asList("b", null, "a")), 0, true);
        List<Object> sorted = new ArrayList<>();
        for (int i = 0; i < s.getRowCount(); i++) {
            sorted.add(s.getValueAt(i, 0));
        }
        assertEquals(java.util.Arrays.asList(null, "a", "b"), sorted);
        assertEquals(1, s.indexOf("a", 0));
        assertEquals(2, s.whereInsert("b", 0));
        assertEquals(-1, s.indexOf("z", 0));
        // With false, null moves to the end of the view, at index 2.
        LookupSorter<Rows> end = new LookupSorter<>(new Rows(java.util.Arrays.asList("b", null, "a")), 0, false);
        assertNull(end.getValueAt(2, 0));
        LookupSorter<Rows> twice = new LookupSorter<>(new Rows(java.util.Arrays.asList("b", "a", "a")), 0, true);
        // Sorted, the rows are a, a, b. Searching from 1 skips the first "a" and finds the second
        // at 1.
        assertEquals(1, twice.firstIndexOf("a", 0, 1));
    }
}
