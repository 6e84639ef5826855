package so.util;

/**
 * For every application purpose provide currentNanoTime method which return
 * nanotime of a specific application starting point
 */
public class SystemTime {
    /**
     * Captured when the class initializes, so results count from that point.
     */
    private static final long startedTime = System.nanoTime();
    
    public static long currentNanoTime() {
        return System.nanoTime() - startedTime;
    }
}
