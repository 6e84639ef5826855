package so.util.text;

import java.text.AttributedCharacterIterator;
import java.text.AttributedCharacterIterator.Attribute;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utilities for getting info about styled text
 *
 */
public final class AttributedStringUtilities {

    /**
     * Returns all the text for this iterator
     *
     * @param iter an iterator
     * @return all the text for this iterator
     */
    public static StringBuilder textOf(AttributedCharacterIterator iter) {
        StringBuilder sb = new StringBuilder();
        // Walks the whole text from the beginning, whatever the current index was. The iterator is
        // not restored and is left at its end.
        for (char c = iter.first(); c != CharacterIterator.DONE; c = iter.next()) {
            sb.append(c);
        }
        return sb;
    }

    /**
     * Returns text for this iterator that in any block with an attribute in the
     * given set
     *
     * @param iter an iterator
     * @param attrs a set of attributes
     * @return the text associated with the given attributes
     */
    public static StringBuilder textOf(AttributedCharacterIterator iter, Set<Attribute> attrs) {
        StringBuilder sb = new StringBuilder();
        for (char c = iter.first(); c != CharacterIterator.DONE; c = iter.next()) {
            // Keeps a character if any attribute in the set has a non-null value at that position.
            if (isCurrentAttrinutes(iter, attrs)) {
                sb.append(c);
            }
        }
        return sb;
    }

    public static Set<Attribute> currentAttributes(AttributedCharacterIterator iter) {
        return currentAttributes(iter, iter.getAllAttributeKeys());
    }

    public static Set<Attribute> currentAttributes(AttributedCharacterIterator iter, Set<Attribute> attrs) {
        // The set is allocated only once a match is found. With no match, the shared immutable
        // empty set is returned, so callers must not add to the result.
        Set<Attribute> rval = null;
        for (Attribute attr : attrs) {
            if (iter.getAttribute(attr) != null) {
                if (rval == null) {
                    rval = new HashSet<Attribute>();
                }
                rval.add(attr);
            }
        }
        if (rval == null) {
            rval = Collections.emptySet();
        }
        return rval;
    }

    public static Attribute currentAttribute(AttributedCharacterIterator iter) {
        return currentAttribute(iter, iter.getAllAttributeKeys());
    }

    public static Attribute currentAttribute(AttributedCharacterIterator iter, Set<Attribute> attrs) {
        // The first match in the set's iteration order wins. With a hash-based set, that choice is
        // not tied to any fixed order.
        for (Attribute attr : attrs) {
            if (iter.getAttribute(attr) != null) {
                return attr;
            }
        }
        return null;
    }

    public static boolean isCurrentAttrinute(AttributedCharacterIterator iter, Attribute attr) {
        return iter.getAttribute(attr) != null;
    }

    public static boolean isCurrentAttrinutes(AttributedCharacterIterator iter, Set<Attribute> attrs) {
        for (Attribute attr : attrs) {
            if (iter.getAttribute(attr) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an iterator over all the ranges for the given attribute. The
     * routine always starts at the start of the given iterator.
     *
     * @param iter an iterator
     * @param attr an attribute to find ranges for
     * @return a list of ranges
     */
    public static Iterator<Range> fullRange(AttributedCharacterIterator iter, Attribute attr) {
        List<Range> ranges = new ArrayList<Range>();

        // The caller's index is restored in finally, even if an exception is thrown.
        int mem = iter.getIndex();
        try {
            int endIndex = iter.getEndIndex();
            iter.setIndex(iter.getBeginIndex());
            while (iter.getIndex() < endIndex) {
                // A run is the longest stretch where attr keeps the same value, absent or not. It
                // always ends past the current index, so each pass advances. Adjacent runs with
                // different non-null values are reported separately.
                int limit = iter.getRunLimit(attr);
                if (iter.getAttribute(attr) != null) {
                    // there is a block of text with this iterator
                    ranges.add(new Range(iter, iter.getRunStart(attr),
                            limit));
                }
                iter.setIndex(limit);
            }
        } finally {
            iter.setIndex(mem);
        }
        return ranges.iterator();
    }

    /**
     * Clamps index into [beginIndex, endIndex]. With begin 3 and end 8, 1 becomes 3, 10 becomes 8,
     * and 5 stays 5.
     */
    private static int toRange(int beginIndex, int endIndex, int index) {
        if (index < beginIndex) {
            return beginIndex;
        } else if (index > endIndex) {
            return endIndex;
        } else {
            return index;
        }
    }

    /**
     * Like toRange, except an index above endIndex yields -1, meaning not found. With begin 3 and
     * end 8, 10 gives -1.
     */
    private static int toInterval(int beginIndex, int endIndex, int index) {
        if (index < beginIndex) {
            return beginIndex;
        } else if (index > endIndex) {
            return -1;
        } else {
            return index;
        }
    }

    public static Range getRun(AttributedCharacterIterator iter, Attribute attr) {
        return getRun(iter, attr, iter.getIndex(), iter.getEndIndex());
    }

    /**
     * Returns the next range for the given iterator. The underlying iterator is
     * unchanged
     *
     * @param iter an iterator to examine
     * @param attr an attribute
     * @param beginIndex the begining index to start at.
     * @param endIndex the ending index to stop at
     * @return a range representing the next range that the iter.getAttribute( )
     * != null or an empty range otherwise
     */
    public static Range getRun(AttributedCharacterIterator iter, Attribute attr, int beginIndex, int endIndex) {
        int mem = iter.getIndex();

        try {
            iter.setIndex(beginIndex);
            if (iter.getAttribute(attr) != null) {
                // The run may have begun before beginIndex or go past endIndex. Clamping trims it
                // to the window, so a run at [1,6) searched from 3 gives [3,6).
                return new Range(iter, toRange(beginIndex, endIndex, iter.getRunStart(attr)),
                        toRange(beginIndex, endIndex, iter.getRunLimit(attr)));
            } else {
                // Skips the whole run without attr in one step and then scans run by run.
                iter.setIndex(iter.getRunLimit(attr));
                while (iter.getIndex() < endIndex) {
                    if (iter.getAttribute(attr) != null) {
                        // there is a block of text with this iterator
                        return new Range(iter, toRange(beginIndex, endIndex, iter.getRunStart(attr)),
                                toRange(beginIndex, endIndex, iter.getRunLimit(attr)));
                    }
                    iter.setIndex(iter.getRunLimit(attr));
                }
                // no more ranges exist for this function
                return new Range(iter, -1, -1);
            }
        } finally {
            iter.setIndex(mem);
        }
    }

    public static int getRunStart(AttributedCharacterIterator iter, Attribute attr) {
        return getRunStart(iter, attr, iter.getIndex(), iter.getEndIndex());
    }

    public static int getRunStart(AttributedCharacterIterator iter, Attribute attr, int beginIndex, int endIndex) {
        int mem = iter.getIndex();

        try {
            iter.setIndex(beginIndex);
            if (iter.getAttribute(attr) != null) {
                // A run already covering beginIndex reports beginIndex itself, not its earlier
                // true start.
                return toInterval(beginIndex, endIndex, iter.getRunStart(attr));
            } else {
                iter.setIndex(iter.getRunLimit(attr));
                while (iter.getIndex() < endIndex) {
                    if (iter.getAttribute(attr) != null) {
                        // there is a block of text with this iterator
                        return toInterval(beginIndex, endIndex, iter.getRunStart(attr));
                    }
                    iter.setIndex(iter.getRunLimit(attr));
                }
                // no more ranges exist for this function
                return -1;
            }
        } finally {
            iter.setIndex(mem);
        }
    }

    public static int nextRunStart(AttributedCharacterIterator iter, Attribute attr) {
        return nextRunStart(iter, attr, iter.getIndex(), iter.getEndIndex());
    }

    public static int nextRunStart(AttributedCharacterIterator iter, Attribute attr, int beginIndex, int endIndex) {
        int mem = iter.getIndex();

        try {
            iter.setIndex(beginIndex);
            // Always jumps past the run that contains beginIndex, even when attr is present there.
            // Only a later run is reported, unlike getRunStart.
            iter.setIndex(iter.getRunLimit(attr));
            while (iter.getIndex() < endIndex) {
                if (iter.getAttribute(attr) != null) {
                    // there is a block of text with this iterator
                    return toInterval(beginIndex, endIndex, iter.getRunStart(attr));
                }
                iter.setIndex(iter.getRunLimit(attr));
            }
            // no more ranges exist for this function
            return -1;
        } finally {
            iter.setIndex(mem);
        }
    }

    /**
     * Iterator of a range with the underlying iterator This is useful for
     * clients who want to see how long these blocks are.
     */
    public static class Range {

        private final AttributedCharacterIterator iter;
        private final int runStart;
        private final int runLimit;

        /**
         * creates a range for a portion of the given iterator.
         *
         * @param iter an iterator to use in the range
         * @param runStart the start index
         * @param runLimit the end index
         */
        public Range(AttributedCharacterIterator iter, int runStart, int runLimit) {
            this.iter = iter;
            this.runStart = runStart;
            this.runLimit = runLimit;
        }

        /**
         * @return the runStart
         */
        public int getRunStart() {
            return runStart;
        }

        /**
         * @return the runLimit
         */
        public int getRunLimit() {
            return runLimit;
        }

        @Override
        public String toString() {
            return "Range{" + "runStart=" + runStart + ", runLimit=" + runLimit + '}';
        }

        public String getString() {
            if (runStart < 0) {
                // The range of an attribute that does not occur holds no text.
                return "";
            }
            int mem = iter.getIndex();
            try {
                StringBuilder sb = new StringBuilder();
                iter.setIndex(runStart);
                // Reads characters in [runStart, runLimit) and then puts the shared iterator back
                // where it was.
                while (iter.getIndex() < runLimit) {
                    sb.append(iter.current());
                    iter.next();
                }
                return sb.toString();
            } finally {
                iter.setIndex(mem);
            }
        }
    }
}
