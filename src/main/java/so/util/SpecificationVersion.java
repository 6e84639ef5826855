/*
 * Parses dot-separated version strings such as "1.2rc3" into items, each a non-negative number
 * with an optional suffix, and orders them. Items compare by number, then by suffix: the
 * pre-release suffixes D, M, ALFA, BETA and RC, with an optional trailing number, sort below a
 * plain number, while any other suffix sorts above it. The shorter version is padded with ZERO
 * items, so "1.0" equals "1". Equals and hashCode follow that rule, and comparison also accepts
 * String, StringBuffer and StringBuilder by parsing them.
 */
package so.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class SpecificationVersion implements Comparable<Object> {

    private final List<VersionItem> items = new ArrayList<VersionItem>();
    /**
     * List order is the rank, D < M < ALFA < BETA < RC, all below a release without suffix;
     * matching is case-insensitive.
     */
    private static final List<String> PREV_VERSION = Arrays.asList("D", "M", "ALFA", "BETA", "RC");
    public static final VersionItem ZERO = new VersionItem("0");

    /**
     * StringTokenizer drops empty tokens, so "1..2" gives the items 1 and 2, and an empty string
     * gives no items, which compares equal to "0".
     */
    public SpecificationVersion(String sv) {
        sv = sv.trim();
        StringTokenizer st = new StringTokenizer(sv, ".");
        while (st.hasMoreTokens()) {
            items.add(new VersionItem(st.nextToken()));
        }
    }

    /**
     * Positions past the end read as ZERO, the same padding compareTo uses.
     */
    public VersionItem get(int index) {
        if(index < 0) throw new IllegalArgumentException("index less than zero. " + index);
        if (index < items.size()) {
            return items.get(index);
        }
        return ZERO;
    }

    public int size() {
        return items.size();
    }

    public int compareTo(SpecificationVersion other) {
        int len = Math.max(items.size(), other.items.size());
        int cmp;
        VersionItem v1, v2;
        for (int i = 0; i < len; i++) {
            v1 = i < items.size() ? items.get(i) : ZERO;
            v2 = i < other.items.size() ? other.items.get(i) : ZERO;
            cmp = v1.compareTo(v2);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    /**
     * Strings and string builders are parsed as versions first; any other type throws
     * UnsupportedOperationException.
     */
    public int compareTo(Object o) {
        if (o instanceof SpecificationVersion) {
            return compareTo((SpecificationVersion) o);
        }
        if (o instanceof String) {
            return compareTo(new SpecificationVersion((String) o));
        }
        if (o instanceof StringBuffer) {
            return compareTo(new SpecificationVersion(((StringBuffer) o).toString()));
        }
        if (o instanceof StringBuilder) {
            return compareTo(new SpecificationVersion(((StringBuilder) o).toString()));
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof SpecificationVersion ||
            obj instanceof String ||
            obj instanceof StringBuffer ||
            obj instanceof StringBuilder)) {
            return false;
        }
        return compareTo(obj) == 0;
    }

    public int hashCode() {
        int hash = 7;
        // Trailing zero items are left out, since "1.0" equals "1".
        int size = items.size();
        while (size > 0 && items.get(size - 1).equals(ZERO)) {
            size--;
        }
        hash = 59 * hash + items.subList(0, size).hashCode();
        return hash;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i != 0) {
                sb.append('.');
            }
            sb.append(items.get(i).toString());
        }
        return sb.toString();
    }

    /**
     * Example: "1.2 beta" splits into "1" and "2 beta", whose suffix " beta" holds a space, so the
     * version is rejected.
     */
    public boolean isCorrectVersion() {
        for (VersionItem itm : items) {
            if (!itm.isCorrect()) {
                return false;
            }
            String suffix = itm.getSuffix();
            if(suffix != null) {
                for(int j = 0; j < suffix.length(); j++) {
                    if(Character.isWhitespace(suffix.charAt(j)))
                        return false;
                }
            }
        }
        return true;
    }

    public static class VersionItem implements Comparable<VersionItem> {

        private final BigInteger nbr;
        private final String suffix;
        /**
         * Stays 1 unless parse finds digits after a known suffix, so "1rc" and "1rc1" compare
         * equal.
         */
        private int subVer = 1;

        /**
         * Example: "12" gives number 12 and no suffix, "3beta2" gives 3 with suffix "beta" and
         * sub-version 2, and "rc" alone gives number 0.
         */
        VersionItem(String token) {
            int len = lenNumber(token);
            if (len == 0) {
                nbr = BigInteger.ZERO;
                suffix = parse(token);
            } else if (len < token.length()) {
                nbr = new BigInteger(token.substring(0, len));
                suffix = parse(token.substring(len));
            } else {
                nbr = new BigInteger(token);
                suffix = null;
            }
        }
        
        public boolean isCorrect() {
            if(suffix != null) {
                for(int j = 0, len = suffix.length(); j < len; j++) {
                    if(Character.isWhitespace(suffix.charAt(j)))
                        return false;
                }
            }
            return nbr.compareTo(BigInteger.ZERO) >= 0;
        }
        
        public BigInteger getVersion() {
            return nbr;
        }
        
        public String getSuffix() {
            return suffix;
        }
        
        public int getSuffixVersion() {
            return subVer;
        }
        
        /**
         * Counts the leading digits: 0 when the string starts with a non-digit, the full length
         * when all are digits.
         */
        private int lenNumber(String str) {
            char c;
            for(int i = 0; i < str.length(); i++) {
                c = str.charAt(i);
                if(!Character.isDigit(c)) return i;
            }
            return str.length();
        }
        
        /**
         * Only the first known suffix whose initial letter matches is tried, then the loop breaks;
         * the returned suffix keeps its original case.
         */
        private String parse(String str) {
            if(str.length() == 0) return null;
            String upper = str.toUpperCase(Locale.US);
            char first = upper.charAt(0);
            for(String pv : PREV_VERSION) {
                if(first != pv.charAt(0))
                    continue;
                if(upper.startsWith(pv)) {
                    String rest = str.substring(pv.length());
                    // The part after the suffix must be all digits; "beta2x" fails here and stays
                    // whole as an unknown suffix, which ranks above a release. An empty rest, as
                    // in "rc", or one too large for an int makes parseInt throw, and the text is
                    // returned whole.
                    if(lenNumber(rest) == rest.length()) {
                        try {
                            subVer = Integer.parseInt(rest);
                            return str.substring(0, pv.length());
                        } catch(NumberFormatException ex) {
                            return str;
                        }
                    }
                }
                break;
            }
            return str;
        }

        /**
         * Example: "1" against "1rc2" returns 1, since RC is a pre-release; "1" against "1a"
         * returns -1; "1beta" against "1rc" returns -1 by list position. Two unknown suffixes
         * compare as case-sensitive strings, and that result may be any int, not only -1 or 1.
         */
        public int compareTo(VersionItem other) {
            int cmp = nbr.compareTo(other.nbr);
            if (cmp != 0) {
                return cmp < 0 ? -1 : 1;
            }
            if (suffix == null && other.suffix == null) {
                return 0;
            }
            if (suffix == null) {
                return PREV_VERSION.contains(other.suffix.toUpperCase(Locale.US)) ? 1 : -1;
            }
            if (other.suffix == null) {
                return PREV_VERSION.contains(suffix.toUpperCase(Locale.US)) ? -1 : 1;
            }
            final int index = PREV_VERSION.indexOf(suffix.toUpperCase(Locale.US));
            final int otherIndex = PREV_VERSION.indexOf(other.suffix.toUpperCase(Locale.US));
            if (index == -1 && otherIndex == -1) {
                return suffix.compareTo(other.suffix);
            }
            if (index == -1) {
                return 1;
            }
            if (otherIndex == -1) {
                return -1;
            }
            if(index == otherIndex) {
                return subVer < other.subVer ? -1 : (subVer == other.subVer ? 0 : 1);
            }
            return index < otherIndex ? -1 : 1;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof VersionItem)) {
                return false;
            }
            VersionItem other = (VersionItem) obj;
            return compareTo(other) == 0;
        }

        public int hashCode() {
            int hash = 7;
            hash = 13 * hash + (this.nbr != null ? this.nbr.hashCode() : 0);
            // Upper-cased as in compareTo, so "1rc" and "1RC" hash alike.
            hash = 13 * hash + (this.suffix != null ? this.suffix.toUpperCase(Locale.US).hashCode() : 0);
            hash = 13 * hash + subVer;
            return hash;
        }

        /**
         * A sub-version of 1 is left out, so "1rc1" prints as "1rc".
         */
        public String toString() {
            if (suffix == null) {
                return nbr.toString();
            }
            StringBuilder sb = new StringBuilder();
            sb.append(nbr).append(suffix);
            if(subVer != 1)
                sb.append(subVer);
            return sb.toString();
        }
    }
}
