/*
 * Scans the text left to right for "${" and the next "}", splicing in a system property or
 * environment value for the name between them and copying all other text unchanged.
 */
package so.util;

/**
 * Expansion of <code>${name}</code> references in text.
 */
public final class PropertyUtils {

    private PropertyUtils() {
    }

    /**
     * Replaces each <code>${name}</code> with the value of the system property (when
     * <code>sysProps</code>) or else of the environment variable (when <code>env</code>) of that
     * name. A reference that neither answers stays as it was written.
     */
    public static String expand(String text, boolean sysProps, boolean env) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        int start;
        // Example: "a${x}b" with x set to 1 gives start 1, end 4, name "x", output "a1b", then pos
        // 5 and no further match.
        while ((start = text.indexOf("${", pos)) != -1) {
            int end = text.indexOf('}', start + 2);
            // An unclosed "${" ends the scan; the final append copies it and everything after it
            // as written.
            if (end == -1) {
                break;
            }
            String name = text.substring(start + 2, end);
            // The system property is tried first; the environment is asked only when that gave
            // nothing and env is true.
            String value = sysProps ? System.getProperty(name) : null;
            if (value == null && env) {
                value = System.getenv(name);
            }
            sb.append(text, pos, start).append(value != null ? value : text.substring(start, end + 1));
            pos = end + 1;
        }
        // Whatever follows the last reference, or the whole text when there was none.
        return sb.append(text.substring(pos)).toString();
    }
}
