/*
 * After one task has run on the "demo" instance, shutdownAll stops every named Threads instance,
 * and a later getInstance throws IllegalStateException.
 */
package so.util.concurrent;

import static org.junit.Assert.fail;

import org.junit.Test;

public class ThreadsShutdownTest {

    @Test
    public void noInstanceAfterShutdownAll() throws Exception {
        Threads.getInstance("demo").submit(() -> "x").get();
        Threads.shutdownAll();
        try {
            Threads.getInstance("demo");
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
