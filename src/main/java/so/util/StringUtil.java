/*
 * Null-tolerant string checks that ignore leading and trailing whitespace as trim() defines it.
 */
package so.util;

/**
 * Static helpers for strings.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @return true for null, for "" and for text that is only whitespace
     */
    public static boolean isEmptyString(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * @return true when the first character that is not whitespace is <code>c</code>
     */
    public static boolean startsWithTrim(String s, char c) {
        if (s == null) {
            return false;
        }
        // Trimmed first, so "  #x" counts as starting with '#', while a blank string never does.
        String t = s.trim();
        return !t.isEmpty() && t.charAt(0) == c;
    }
}
