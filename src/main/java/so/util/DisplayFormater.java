/*
 * Formats a nanosecond duration as nanoseconds, milliseconds or seconds with at most one decimal.
 */
package so.util;

import java.util.concurrent.TimeUnit;

public class DisplayFormater {

    /**
     * @param timeInNano nano seconds
     * @return formatted string: "value" ("." "value")? "ns" | "ms" | "s"
     */
    public static String humanReadableTime(long timeInNano)
    {
        StringBuilder sb = new StringBuilder();
        // Example: 1234567 ns gives 1 ms and tenths 12 % 10 = 2, so "1.2ms"; 2345000000 ns gives
        // "2.3s". A zero tenth is omitted, so 2000000 ns prints "2ms".
        if (timeInNano < 100000) { // nano seconds mode
            sb.append(timeInNano).append("ns");
        } else {
            long ms = TimeUnit.NANOSECONDS.toMillis(timeInNano);
            if (ms < 100) { // milli seconds mode
                sb.append(ms);
                // Tenths are truncated, never rounded.
                long tenths = timeInNano / 100000 % 10;
                if (tenths > 0) {
                    sb.append('.').append(tenths);
                }
                sb.append("ms");
            } else { // seconds mode
                sb.append(TimeUnit.MILLISECONDS.toSeconds(ms));
                long tenths = ms / 100 % 10;
                if (tenths > 0) {
                    sb.append('.').append(tenths);
                }
                sb.append("s");
            }
        }
        return sb.toString();
    }
}
