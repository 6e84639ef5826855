/*
 * Checks the int-keyed B-trees IntTree and LongTree against plain sorted lists. Keys stay sorted
 * with duplicates allowed, payloads follow their keys, and entries are reached by index. It covers
 * neighbour lookups, deletes by key and by index, iterators, visitors, bulk loading, copying and a
 * print and reconstruct round trip. assertSound pairs the tree's own structural check with key and
 * value comparisons, and the random tests use fixed seeds so a failure repeats.
 */
package so.util.btree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

import so.util.btree.AbstractBTree.Visitor;
import so.util.btree.AbstractBTreeInt.EntryInt;
import so.util.btree.AbstractBTreeInt.IntIterator;

public class BTreeTest {

    static final List<Integer> T_KEYS = List.of(50, 20, 80, 10, 30, 70, 90, 60, 40, 5, 15, 25);

    /**
     * Each key gets key*10 as its value, so the values show whether payloads stayed with their
     * keys through every change.
     */
    static IntTree tree(int n, List<Integer> keys) {
        IntTree t = new IntTree(n);
        for (int k : keys) {
            t.insert(k, k * 10);
        }
        return t;
    }

    static List<Integer> range(int count) {
        List<Integer> keys = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            keys.add(i * 10);
        }
        return keys;
    }

    static List<Integer> keys(IntTree t) {
        List<Integer> keys = new ArrayList<>();
        for (int i = 0; i < t.size(); i++) {
            keys.add(t.get(i).getKey());
        }
        return keys;
    }

    static List<Integer> values(IntTree t) {
        List<Integer> values = new ArrayList<>();
        // Iteration is driven only by cursor and size: next() is called while cursor()+1 is below
        // size().
        for (IntIterator it = t.valueIterator(); it.cursor() + 1 < it.size();) {
            values.add(it.next());
        }
        return values;
    }

    static void assertSound(IntTree t, List<Integer> sorted) {
        StringBuilder sb = new StringBuilder();
        // check writes a description of any broken structure into sb, which then serves as the
        // failure message.
        assertTrue(sb.toString(), t.check(sb));
        assertEquals(sorted, keys(t));
        List<Integer> tens = new ArrayList<>();
        sorted.forEach(k -> tens.add(k * 10));
        assertEquals(tens, values(t));
    }

    @Test
    public void sortedStoreWithPayload() {
        IntTree t = tree(4, T_KEYS);
        List<Integer> sorted = new ArrayList<>(T_KEYS);
        Collections.sort(sorted);
        assertSound(t, sorted);
        // Sorted keys start 5,10,15,20,25, so index 4 holds 25 with value 250.
        assertEquals(250, t.get(4).getValue());
        assertTrue(t.delete(30));
        sorted.remove(Integer.valueOf(30));
        assertSound(t, sorted);

        // The values key*1000000000 exceed int range, for example 90000000000, so they check full
        // long storage. Deleting 5 leaves key 10 with 10000000000 at index 0.
        LongTree l = new LongTree(4);
        for (int k : T_KEYS) {
            l.insert(k, k * 1000000000L);
        }
        assertEquals(Integer.valueOf(5), l.get(0).getKey());
        assertEquals(90000000000L, l.get(11).getValue());
        l.delete(5);
        assertEquals(10000000000L, l.get(0).getValue());
        LongTree init = new LongTree(3);
        init.initialize(new long[] {5, 6, 7});
        assertEquals(7L, init.get(2).getValue());
    }

    /** Every lookup against a sorted list of the same keys, on random trees with duplicates. */
    @Test
    public void lookupsMatchASortedList() {
        // Seed 7 gives trees with N from 2 to 5 and up to 39 even keys from 0 to 48, duplicates
        // included. Probes from -1 to 51 cover absent odd keys and both ends.
        Random rnd = new Random(7);
        for (int round = 0; round < 120; round++) {
            int n = 2 + rnd.nextInt(4);
            List<Integer> keys = new ArrayList<>();
            for (int i = rnd.nextInt(40); i > 0; i--) {
                keys.add(rnd.nextInt(25) * 2);
            }
            IntTree t = tree(n, keys);
            List<Integer> s = new ArrayList<>(keys);
            Collections.sort(s);
            String where = "N=" + n + " " + keys;
            assertEquals(where, s, keys(t));
            for (int k = -1; k <= 51; k++) {
                // Expected indexes come from the sorted list. lower is the last key below k and
                // higher the first key above k. floor is the first copy of k, else lower, and
                // ceiling is the last copy of k, else higher. For [2,2,4] and k=2 that gives -1,
                // 0, 2 and 1, and for k=3 it gives 1, 1, 2 and 2.
                int lower = -1;
                int higher = -1;
                for (int i = 0; i < s.size(); i++) {
                    if (s.get(i) < k) {
                        lower = i;
                    } else if (s.get(i) > k && higher == -1) {
                        higher = i;
                    }
                }
                int first = s.indexOf(k);
                int last = s.lastIndexOf(k);
                int floor = first != -1 ? first : lower;
                int ceiling = last != -1 ? last : higher;
                String at = where + " k=" + k;
                assertEquals(at, lower, t.lowerIndex(k));
                assertEquals(at, floor, t.floorIndex(k));
                assertEquals(at, higher, t.higherIndex(k));
                assertEquals(at, ceiling, t.ceilingIndex(k));
                assertEquals(at, lower == -1 ? null : s.get(lower), key(t.lower(k)));
                assertEquals(at, floor == -1 ? null : s.get(floor), key(t.floor(k)));
                // assertSame demands the very entry stored at the ceiling index, not an equal
                // copy.
                assertSame(at, ceiling == -1 ? null : t.get(ceiling), t.ceiling(k));
                assertEquals(at, higher == -1 ? null : s.get(higher), key(t.higher(k)));
                // from runs up to size, where nothing can match. firstIndexOf must give the first
                // match at or after from. indexOf may give any such match, and indexOfEntry must
                // give the entry at that index.
                for (int from = 0; from <= s.size(); from++) {
                    int expected = s.subList(from, s.size()).indexOf(k);
                    expected = expected == -1 ? -1 : expected + from;
                    assertEquals(at + " from=" + from, expected, t.firstIndexOf(k, from));
                    int found = t.indexOf(k, from);
                    assertEquals(at + " from=" + from, expected == -1, found == -1);
                    assertTrue(at + " from=" + from, found == -1 || found >= from && s.get(found) == k);
                    assertSame(at + " from=" + from, found == -1 ? null : t.get(found), t.indexOfEntry(k, from));
                }
            }
        }
    }

    private static Integer key(EntryInt<Integer> e) {
        return e == null ? null : e.getKey();
    }

    @Test(timeout = 60000)
    public void deletesKeepCountsAndIteration() {
        IntTree t = tree(3, range(10));
        t.delete(0);
        assertSound(t, range(10).subList(1, 10));

        IntTree d = tree(4, range(25));
        // Deleting index 7 removes key 70. Then -1 and 24, which now equals size, must both be
        // rejected.
        d.deleteIndex(7);
        for (int outside : new int[] {-1, 24}) {
            try {
                d.deleteIndex(outside);
                fail("deleteIndex(" + outside + ")");
            } catch (IllegalArgumentException expected) {
            }
        }
        assertEquals(24, d.size());
        assertEquals(0, d.get(0).getKey().intValue());
        assertEquals(240, d.get(23).getKey().intValue());

        // Seed 3 mixes deletes by index and by key on one tree and checks the whole structure
        // after every step until it is empty. Keys are multiples of 10, so floor of the smallest
        // key plus 1 must find that key.
        Random rnd = new Random(3);
        for (int round = 0; round < 60; round++) {
            int n = 2 + rnd.nextInt(4);
            List<Integer> s = range(1 + rnd.nextInt(40));
            Collections.shuffle(s, rnd);
            IntTree r = tree(n, s);
            List<Integer> left = new ArrayList<>(s);
            Collections.sort(left);
            while (!left.isEmpty()) {
                int i = rnd.nextInt(left.size());
                if (rnd.nextBoolean()) {
                    r.deleteIndex(i);
                } else {
                    assertTrue(r.delete(left.get(i)));
                }
                left.remove(i);
                assertSound(r, left);
                if (!left.isEmpty()) {
                    assertEquals(left.get(0), r.floor(left.get(0) + 1).getKey());
                }
            }
        }
    }

    @Test
    public void iteratorsAndVisitors() {
        IntTree t = tree(4, range(10));
        List<Integer> seen = new ArrayList<>();
        // iterator(3) starts at index 3. Removing through the iterator while walking from 0 must
        // visit every key once and empty the tree.
        for (Iterator<EntryInt<Integer>> it = t.iterator(3); it.hasNext();) {
            seen.add(it.next().getKey());
        }
        assertEquals(range(10).subList(3, 10), seen);

        seen.clear();
        for (Iterator<EntryInt<Integer>> it = t.iterator(0); it.hasNext();) {
            seen.add(it.next().getKey());
            it.remove();
        }
        assertEquals(range(10), seen);
        assertEquals(0, t.size());

        IntTree v = tree(3, range(10));
        int[] finished = new int[2];
        List<Integer> visited = new ArrayList<>();
        // Returning count < 3 stops the walk after the call with count 3. Four keys are visited,
        // so counting starts at 0. finished then gets 10 and 6, the total and the six entries left
        // unvisited.
        v.visit(new Visitor<Integer, EntryInt<Integer>>() {
            public void starting() {
            }

            public boolean visit(int count, EntryInt<Integer> entry) {
                visited.add(entry.getKey());
                return count < 3;
            }

            public void finished(int count, int skipped) {
                finished[0] = count;
                finished[1] = skipped;
            }
        });
        assertEquals(range(4), visited);
        assertEquals(10, finished[0]);
        assertEquals(6, finished[1]);
    }

    /**
     * Values found in the map are swapped, all others pass unchanged. clear is empty, and the map
     * given here is the immutable Map.of.
     */
    static class Shift implements SubsInt {
        final Map<Integer, Integer> map;

        Shift(Map<Integer, Integer> map) {
            this.map = map;
        }

        public int get(int val) {
            return map.getOrDefault(val, val);
        }

        public int size() {
            return map.size();
        }

        public boolean isEmpty() {
            return map.isEmpty();
        }

        public void clear() {
        }
    }

    @Test
    public void bulkLoadAndCopies() {
        IntTree init = new IntTree(3);
        // An int array fills the tree in order, and both keys and values come out as 5..9.
        init.initialize(new int[] {5, 6, 7, 8, 9});
        assertEquals(List.of(5, 6, 7, 8, 9), values(init));
        assertEquals(List.of(5, 6, 7, 8, 9), keys(init));

        IntTree fromIterator = new IntTree(2);
        // With N=2 the tree is rebuilt from another tree's value iterator.
        fromIterator.initialize(init.valueIterator());
        assertEquals(List.of(5, 6, 7, 8, 9), values(fromIterator));

        IntTree small = new IntTree(3);
        small.initialize(new int[] {1, 2, 3});
        IntTree padded = new IntTree(3);
        // With 1, the values 1,2,3 arrive as 0,1,2, and plain copyTo keeps them as they are.
        small.copyTo(padded, 1);
        assertEquals(List.of(0, 1, 2), values(padded));
        IntTree copy = new IntTree(3);
        small.copyTo(copy);
        assertEquals(List.of(1, 2, 3), values(copy));
        IntTree subs = new IntTree(3);
        // The substitution turns value 2 into 20 and leaves 1 and 3 unchanged.
        subs.addAll(small, new Shift(Map.of(2, 20)));
        assertEquals(List.of(1, 20, 3), values(subs));
        IntTree merged = tree(3, List.of(0, 4));
        // The three copied values arrive as 0,1,2 and fall between the entries of keys 0 and 4,
        // giving 0,0,1,2,40.
        merged.addAll(small, 1);
        assertEquals(List.of(0, 0, 1, 2, 40), values(merged));
    }

    @Test
    public void dumpAndRestore() throws Exception {
        IntTree t = tree(3, T_KEYS);
        IntTree back = new IntTree(3);
        // The text from print() is read back with 0 as the second argument. The rebuilt tree must
        // match keys and values, pass check and still work: deleting 50 leaves 11 entries, and 90,
        // the largest key, has no higher neighbour.
        back.reconstruct(new BufferedReader(new StringReader(t.print())), 0);
        assertEquals(keys(t), keys(back));
        assertEquals(values(t), values(back));
        StringBuilder sb = new StringBuilder();
        assertTrue(sb.toString(), back.check(sb));
        assertTrue(back.delete(50));
        assertEquals(11, back.size());
        assertNull(back.higher(90));
    }
}
