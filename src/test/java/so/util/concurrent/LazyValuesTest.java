/*
 * Tests for lazily built values. Two lazy maps share one builder and its counter, and are checked
 * on build-once, conditional replace and failure capture. The skip-list map is checked on
 * navigation. LazyInit and ProtectLoadingOfData must call their supplier once until cleared.
 * ListFuture must join completed futures.
 */
package so.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class LazyValuesTest {

    @Test
    public void lazyMapsBuildOnceAndForgetFailures() {
        // The same checks run on both map kinds, which use the shared builder below.
        for (LazyMap<String, Integer> m : List.<LazyMap<String, Integer>>of(
                new LazyConcurrentHashMap<>(this::build), new LazyConcurrentSkipListMap<>(this::build))) {
            // The counter is a field shared by both maps, so it is reset for each.
            builds.set(0);
            assertEquals(Integer.valueOf(3), m.getAndCreateIfAbsent("abc"));
            assertEquals(Integer.valueOf(3), m.getAndCreateIfAbsent("abc"));
            assertEquals(1, builds.get());
            // The replace only takes effect when the current value matches: 7 is not 3, so it
            // fails, and the 3 → 30 swap succeeds.
            assertFalse(m.replace("abc", 7, 30));
            assertTrue(m.replace("abc", 3, 30));
            assertEquals(Integer.valueOf(30), m.get("abc"));
            // The builder throws for "bad". The map returns null, keeps the exception for
            // getExceptionAndClear, and stores no entry for the key.
            assertNull(m.getAndCreateIfAbsent("bad"));
            assertEquals("no bad", m.getExceptionAndClear("bad").getMessage());
            assertFalse(m.containsKey("bad"));
        }
    }

    private final AtomicInteger builds = new AtomicInteger();

    private Integer build(String k) {
        builds.incrementAndGet();
        if (k.equals("bad")) {
            throw new IllegalArgumentException("no bad");
        }
        // The built value is the key's length: "abc" gives 3.
        return k.length();
    }

    @Test
    public void skipListNavigation() {
        // The keys sort as strings, a < bbb < cc, and each value is the key's length.
        LazyConcurrentSkipListMap<String, Integer> m = new LazyConcurrentSkipListMap<>(String::length);
        for (String k : new String[] {"cc", "a", "bbb"}) {
            m.getAndCreateIfAbsent(k);
        }
        assertEquals("a", m.firstEntry().getKey());
        // headMap("cc") is exclusive, so only a and bbb remain.
        assertEquals(List.of("a", "bbb"), List.copyOf(m.headMap("cc").keySet()));
        // Polling removes "a", whose value is 1, and leaves bbb as the first key.
        assertEquals(Integer.valueOf(1), m.pollFirstEntry().getValue());
        assertEquals("bbb", m.firstKey());
    }

    @Test
    public void lazyInitRunsOnceUntilCleared() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The supplier returns its call count, so each value shows how many times it has run.
        LazyInit<Integer> li = new LazyInit<>(calls::incrementAndGet);
        assertEquals(Integer.valueOf(1), li.get());
        assertEquals(Integer.valueOf(1), li.get());
        li.clear();
        assertEquals(Integer.valueOf(2), li.get());
        assertEquals(2, calls.get());
    }

    @Test
    public void lazyInitRetriesAfterFailureOnlyWhenAsked() throws Exception {
        for (boolean reinit : new boolean[] {true, false}) {
            AtomicInteger calls = new AtomicInteger();
            LazyInit<String> li = new LazyInit<>(() -> {
                if (calls.incrementAndGet() == 1) {
                    throw new IllegalStateException("first");
                }
                return "ok";
            }, reinit);
            try {
                // The supplier's exception reaches the caller wrapped in ExecutionException.
                li.get();
                fail();
            } catch (ExecutionException expected) {
            }
            if (reinit) {
                assertEquals("ok", li.get());
            } else {
                assertNull(li.getValue());
            }
        }
    }

    @Test
    public void protectLoadingLoadsOnceUntilCleared() {
        AtomicInteger loads = new AtomicInteger();
        ProtectLoadingOfData<Integer> p = new ProtectLoadingOfData<>(loads::incrementAndGet);
        assertEquals(Integer.valueOf(1), p.get());
        assertEquals(Integer.valueOf(1), p.get());
        p.clear();
        assertEquals(Integer.valueOf(2), p.get());
    }

    @Test
    public void listFutureJoinsResults() throws Exception {
        List<Future<Integer>> fs = List.of(CompletableFuture.completedFuture(1), CompletableFuture.completedFuture(2));
        ListFuture<Integer> lf = new ListFuture<>(fs);
        // Both inputs are already completed, so the joined future is done, and get lists the
        // results in input order.
        assertTrue(lf.isDone());
        assertEquals(List.of(1, 2), lf.get());
    }
}
