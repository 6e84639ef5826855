/*
 * Wraps a name so that equality and hashing ignore case, by comparing an upper-cased copy made
 * with Locale.US. getName and toString still return the name as given. Null and empty names map to
 * "", so they are all equal to one another.
 */
package so.util.text;

import java.util.Locale;

import so.util.StringUtil;

public class CaseInsensitiveName implements Comparable {
    /**
     * Key used by equals, hashCode and length. It may be longer than the original, since "ß"
     * upper-cases to "SS", so length gives 2 for a one-character name.
     */
    private final String name;
    /**
     * May be null.
     */
    private final String originalName;
    
    public CaseInsensitiveName(String name) {
        this.originalName=name;
        if (!StringUtil.isEmptyString(name)) {
            this.name = name.toUpperCase(Locale.US);
        } else {
            this.name = "";
        }
    }
    
    public String getName() {
        return originalName;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof CaseInsensitiveName) {
            return name.equals(((CaseInsensitiveName)obj).name);
        }
        return false;
    }
    
    @Override
    public String toString() {
        return originalName;
    }

    public int length() {
        return name.length();
    }

    @Override
    public int compareTo(Object o) {
        // A null argument sorts after this. A null, empty or blank name compares as "", as equals
        // holds them equal. Any other object is compared through its toString().
        if(o==null)
            return -1;
        String mine = name.isEmpty() ? "" : originalName;
        String oStr = o instanceof CaseInsensitiveName && ((CaseInsensitiveName)o).name.isEmpty() ? "" : o.toString();
        if(oStr==null)
            return -1;
        return mine.compareToIgnoreCase(oStr);
    }
}
