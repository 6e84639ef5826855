/*
 * Checks the reference-based caches, self-rebuilding refs, a multi-column table sorter, a timed
 * hashtable, a weak collection and two object pools. Tests that depend on garbage collection call
 * collect() first. They hold the values they mean to keep with Reference.reachabilityFence, so
 * only the values meant to go can be reclaimed. Several checks rest on sleeps and repeated gc
 * requests, so they depend on timing rather than on a guarantee.
 */
package so.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class CachesAndTablesTest {

    /**
     * System.gc is only a request, so it is repeated five times with short pauses to give the
     * collector and reference clearing time to run.
     */
    private static void collect() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            System.gc();
            Thread.sleep(20);
        }
    }

    @Test
    public void cachesHoldValuesUntilCollected() throws Exception {
        // Both cache kinds must act like a plain map while the value stays strongly reachable
        // through the local v.
        for (AbstractCache<String, Object> c : List.<AbstractCache<String, Object>>of(new SoftCache<>(), new WeakCache<>(4))) {
            Object v = new Object();
            assertNull(c.put("a", v));
            assertEquals(v, c.get("a"));
            assertNull(c.get("absent"));
            assertEquals(1, c.size());
            assertEquals(v, c.remove("a"));
            assertEquals(0, c.size());
            // The fence keeps v strongly reachable until here, so the weak cache cannot lose it
            // before remove is checked.
            Reference.reachabilityFence(v);
        }
        WeakCache<String, Object> weak = new WeakCache<>();
        weak.put("gone", new Object());
        collect();
        // After collection, get returns null but size still counts the slot, and only clear()
        // brings it to zero.
        assertNull(weak.get("gone"));
        assertEquals(1, weak.size());
        weak.clear();
        assertEquals(0, weak.size());
    }

    @Test
    public void cacheAsksItsSlotForACollectedValue() throws Exception {
        // The references of this cache rebuild a missing value from the key, and the key-only
        // factory delegates with a null value.
        AbstractCache<String, String> rebuilding = new AbstractCache<String, String>() {
            @Override
            protected AbstractRef<String> createReference(String key, String value) {
                return new WeakRef<String>(value) {
                    @Override
                    protected String reconstitute() {
                        return "rebuilt " + key;
                    }
                };
            }

            @Override
            protected AbstractRef<String> createReference(String key) {
                return createReference(key, null);
            }
        };
        // new String keeps the value out of the interned literal pool, which would otherwise hold
        // it strongly and the weak ref would never clear.
        rebuilding.put("k", new String("first"));
        collect();
        // Once the value is collected, get asks the slot's reconstitute instead of returning null,
        // giving "rebuilt k".
        assertEquals("rebuilt k", rebuilding.get("k"));
    }

    @Test
    public void refsRebuildOnceUntilFlushed() {
        AtomicInteger builds = new AtomicInteger();
        // Each ref starts empty, so the first get calls reconstitute. The second get must return
        // the same value without a rebuild, because first still holds it strongly. flush drops the
        // value and forces exactly one more build.
        for (AbstractRef<String> r : List.<AbstractRef<String>>of(new SoftRef<String>() {
            @Override
            protected String reconstitute() {
                return "v" + builds.incrementAndGet();
            }
        }, new WeakRef<String>() {
            @Override
            protected String reconstitute() {
                return "w" + builds.incrementAndGet();
            }
        })) {
            builds.set(0);
            String first = r.get();
            assertEquals(first, r.get());
            assertEquals(1, builds.get());
            r.flush();
            r.get();
            assertEquals(2, builds.get());
        }
    }

    /**
     * Renders each sorted row as "name:age", so a null name shows as "null".
     */
    private static List<String> names(TableSorter s) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < s.getRowCount(); i++) {
            rows.add(s.getValueAt(i, 0) + ":" + s.getValueAt(i, 1));
        }
        return rows;
    }

    @Test
    public void multiColumnSorterSortsByAllColumns() {
        // getColumnClass makes column 1 compare as Integer and the rest as String.
        DefaultTableModel model = new DefaultTableModel(new Object[][] {
            {"cat", 3}, {"ant", 7}, {"bee", 3}, {null, 7}}, new Object[] {"name", "age"}) {
            @Override
            public Class<?> getColumnClass(int c) {
                return c == 1 ? Integer.class : String.class;
            }
        };
        TableSorterMultipleColumns s = new TableSorterMultipleColumns(model);
        AtomicInteger events = new AtomicInteger();
        s.addTableModelListener(e -> events.incrementAndGet());
        // Sorts by column 1, then by the other columns. Ages 3,3,7,7 with ties ordered by name put
        // bee before cat and null before ant, so null sorts lowest. The sort fires exactly one
        // listener event.
        assertTrue(s.sortByAllColumns(1));
        assertEquals(List.of("bee:3", "cat:3", "null:7", "ant:7"), names(s));
        assertArrayEquals(new int[] {1, 0}, s.getSortingColumns());
        assertEquals(1, events.get());
        // Adding a row to the model re-sorts the view: ape:5 lands between the 3s and the 7s, with
        // one more event.
        model.addRow(new Object[] {"ape", 5});
        assertEquals(List.of("bee:3", "cat:3", "ape:5", "null:7", "ant:7"), names(s));
        assertEquals(2, events.get());
        // A descending sort reverses the whole order, ties included: ant before null and cat
        // before bee.
        s.setSortParams(1, false);
        s.sort(s);
        assertEquals(List.of("ant:7", "null:7", "ape:5", "cat:3", "bee:3"), names(s));
        // -1 gives back model order: the rows as inserted, and a later row is simply appended.
        assertTrue(s.sortByAllColumns(-1));
        assertEquals(List.of("cat:3", "ant:7", "bee:3", "null:7", "ape:5"), names(s));
        model.addRow(new Object[] {"elk", 1});
        assertEquals(List.of("cat:3", "ant:7", "bee:3", "null:7", "ape:5", "elk:1"), names(s));
        // The expected order is descending by name with null last, the reverse of the ascending
        // null-first order seen above.
        assertTrue(s.sortByAllColumns(0));
        model.addRow(new Object[] {"bat", 2});
        assertEquals(List.of("elk:1", "cat:3", "bee:3", "bat:2", "ape:5", "ant:7", "null:7"), names(s));
    }

    @Test
    public void timedHashtableDropsExpiredEntries() throws Exception {
        TimedHashtable<String, String> t = new TimedHashtable<>();
        // The third argument gives an explicit lifetime. "short" uses the default and must be gone
        // after the sleep.
        t.put("long", "1", 100000);
        t.put("short", "2");
        t.put("again", "old");
        // Re-putting a key with a long lifetime replaces both the old value and its short
        // lifetime.
        t.put("again", "new", 100000);
        Thread.sleep(20);
        assertEquals("1", t.get("long"));
        assertEquals("new", t.get("again"));
        assertNull(t.get("short"));
    }

    @Test
    public void weakCollectionForgetsCollectedElements() throws Exception {
        WeakCollection<String> c = new WeakCollection<>();
        // Only kept is strongly held. The new String copies are held by the collection alone, so
        // after collection only "kept" remains and is iterated.
        String kept = new String("kept");
        c.add(kept);
        c.add(new String("a"));
        c.add(new String("b"));
        collect();
        assertEquals(1, c.size());
        Iterator<String> it = c.iterator();
        assertEquals("kept", it.next());
        assertTrue(!it.hasNext());
        Reference.reachabilityFence(kept);
    }

    /**
     * Minimal pool of three objects that are always valid. out and in expose the protected
     * checkOut and checkIn.
     */
    static class Pool extends ObjectPool<Object> {
        Pool() {
            super(3);
        }

        @Override
        protected Object create() {
            return new Object();
        }

        @Override
        protected boolean validate(Object o) {
            return true;
        }

        @Override
        protected boolean invalidate(Object o) {
            return true;
        }

        @Override
        protected void expire(Object o) {
        }

        @Override
        protected void initialized() {
        }

        Object out() {
            return checkOut();
        }

        void in(Object o) {
            checkIn(o);
        }
    }

    @Test
    public void objectPoolLendsAndTakesBack() throws Exception {
        Pool p = new Pool();
        // The three objects are not all present right after construction, so the test polls for up
        // to about a second.
        for (int i = 0; i < 100 && p.getUnlockedSize() < 3; i++) {
            Thread.sleep(10);
        }
        assertEquals(3, p.getUnlockedSize());
        // checkOut moves an object to the locked side and checkIn moves it back, so the unlocked
        // count goes 3, 2, 3.
        Object o = p.out();
        assertEquals(2, p.getUnlockedSize());
        assertTrue(p.isLocked(o));
        p.in(o);
        assertEquals(3, p.getUnlockedSize());
    }

    @Test
    public void lazyPoolServesCreatedObjects() throws Exception {
        AtomicInteger made = new AtomicInteger();
        // The counter numbers every builder the supplier makes, so the text shows how many have
        // been created.
        LazyPool<StringBuilder> pool = new LazyPool<>(() -> new StringBuilder("n" + made.incrementAndGet()), 2);
        StringBuilder a = pool.get();
        StringBuilder b = pool.get();
        assertEquals("n1", a.toString());
        assertEquals("n2", b.toString());
        // The sleep lets any pass already running over this pool finish before the builders are
        // dropped.
        LazyPool.unregisterLazyPool(pool);
        Thread.sleep(200);
        // the observer pumps this pool no more, so get() meets the collected objects itself
        a = b = null;
        collect();
        assertEquals("n3", pool.get().toString());
    }
}
