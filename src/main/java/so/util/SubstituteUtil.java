/*
 * Parses substitution text into key-to-value pairs. SubstituteItem gives Items its tokenizing
 * rules: single or double quotes delimit strings, space and newline separate items, and insertInSB
 * writes a colon into the item text as a newline. Each item is then cut at that newline into key
 * and value. Pairs with an empty key, an empty value or a value equal to the key are dropped, and
 * a later pair replaces an earlier one with the same key.
 */
package so.util;

import java.io.StreamTokenizer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public final class SubstituteUtil {

    private SubstituteUtil() {
    }

    public static Map<String, String> loadSubstitute(String text) {
        Map<String, String> rval = new HashMap<String, String>();
        loadSubstitute(text, rval);
        return rval;
    }

    public static void loadSubstitute(String text, Properties prop) {
        prop.putAll(loadSubstitute(text));
    }

    public static void loadSubstitute(String text, Map<String, String> prop) {
        // Null or empty text leaves the map unchanged.
        if (text == null || text.length() <= 0) {
            return;
        }

        Items<SubstituteItem> items = new Items<SubstituteItem>(text, new SubstituteItem());
        Iterator<SubstituteItem> it = items.items();
        while (it.hasNext()) {
            SubstituteItem item = it.next();
            String key = item.getKey();
            if (key == null || key.length() == 0) {
                continue;
            }
            String value = item.getVal();
            if (value == null || value.length() == 0) {
                continue;
            }
            // A bare word like "a" has no value, so getVal returns the key and the pair is dropped
            // here.
            if (key.equals(value)) {
                continue;
            }
            prop.put(key, value);
        }
    }

    private static class SubstituteItem implements Item<SubstituteItem> {

        String str;
        String key;
        String value;

        SubstituteItem() {
        }

        /**
         * Example: "a\nb" gives key a and value b; "a" or "a\n" gives only the key; "\nb" gives
         * value b and no key; and "a\n\nb" gives no value, since only the token right after the
         * first newline is read.
         */
        SubstituteItem(String str) {
            this.str = str;
            StringTokenizer st = new StringTokenizer(str, "\n", true);
            String s;
            if (!st.hasMoreTokens()) {
                return;
            }
            s = st.nextToken();
            if (!"\n".equals(s)) {
                key = s;
                if (!st.hasMoreTokens()) {
                    return;
                }
                st.nextToken();
            }

            if (!st.hasMoreTokens()) {
                return;
            }
            s = st.nextToken();
            if (!"\n".equals(s)) {
                value = s;
            }
        }

        public String getKey() {
            return key;
        }

        public String getVal() {
            if (value == null) {
                return key;
            }
            return value;
        }

        public SubstituteItem createItem(String str) {
            return new SubstituteItem(str);
        }

        public void initStreamTokenizer(StreamTokenizer st) {
            st.resetSyntax();
            st.quoteChar('\'');
            st.quoteChar('"');
        }

        public boolean isSVal(int ttype) {
            return ttype == '\'' || ttype == '"';
        }

        public boolean isNVal(int ttype) {
            return false;
        }

        public boolean isSeparator(int ttype) {
            return ttype == ' ' || ttype == '\n';
        }

        public boolean insertInSB(int ttype, StringBuilder sb) {
            if (ttype == ':') {
                sb.append('\n');
                return true;
            }
            return false;
        }

        public String getValue() {
            return str;
        }
    }
}
