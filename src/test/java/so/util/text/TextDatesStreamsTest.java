/*
 * Covers several small utilities, starting with case-insensitive names and attribute runs in
 * attributed text. It also tests time and byte formatting, SQL date strings and day values that
 * survive time zone changes. The last tests cover field-set stamps in a calendar base class and an
 * input stream fed with byte buffers. The test that changes the default time zone restores it in
 * finally, so other tests keep theirs.
 */
package so.util.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.font.TextAttribute;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import so.util.SerializeUtilities;
import so.util.calendar.AbstractCalendar;
import so.util.calendar.DateValue;
import so.util.calendar.UnmutableDate;
import so.util.date.DateUtils;
import so.util.nio.stream.ByteBuffersInputStream;
import so.util.text.AttributedStringUtilities.Range;

public class TextDatesStreamsTest {

    @Test
    public void caseInsensitiveNames() {
        assertEquals(new CaseInsensitiveName("Path"), new CaseInsensitiveName("PATH"));
        assertEquals(new CaseInsensitiveName("Path").hashCode(), new CaseInsensitiveName("PATH").hashCode());
        assertTrue(!new CaseInsensitiveName("Path").equals(new CaseInsensitiveName("Pat")));
        // Null and empty names compare equal in both directions.
        assertEquals(0, new CaseInsensitiveName(null).compareTo(new CaseInsensitiveName("")));
        assertEquals(0, new CaseInsensitiveName("").compareTo(new CaseInsensitiveName(null)));
    }

    @Test
    public void attributeRuns() {
        AttributedString s = new AttributedString("plain BOLD end");
        s.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 6, 10);
        AttributedCharacterIterator it = s.getIterator();
        // With an attribute set, only characters that carry one of the attributes are collected;
        // without it the whole text is.
        assertEquals("BOLD", AttributedStringUtilities.textOf(it, Set.of(TextAttribute.WEIGHT)).toString());
        assertEquals("plain BOLD end", AttributedStringUtilities.textOf(it).toString());
        it.setIndex(7);
        // Index 7 lies inside the bold run from 6 to 10, so the current attribute is WEIGHT; index
        // 1 carries none.
        assertEquals(TextAttribute.WEIGHT, AttributedStringUtilities.currentAttribute(it));
        it.setIndex(1);
        assertTrue(AttributedStringUtilities.currentAttributes(it).isEmpty());

        AttributedString two = new AttributedString("plain BOLD and MORE end");
        two.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 6, 10);
        two.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 15, 19);
        it = two.getIterator();
        List<String> runs = new ArrayList<>();
        // fullRange walks the runs of one attribute, each with start, exclusive limit and text,
        // giving 6 to 10 BOLD and 15 to 19 MORE.
        for (Iterator<Range> r = AttributedStringUtilities.fullRange(it, TextAttribute.WEIGHT); r.hasNext();) {
            Range run = r.next();
            runs.add(run.getRunStart() + "-" + run.getRunLimit() + " " + run.getString());
        }
        assertEquals(List.of("6-10 BOLD", "15-19 MORE"), runs);
        // Index 11 lies between runs, so getRun and getRunStart look ahead to the run that starts
        // at 15.
        it.setIndex(11);
        assertEquals("MORE", AttributedStringUtilities.getRun(it, TextAttribute.WEIGHT).getString());
        assertEquals(15, AttributedStringUtilities.getRunStart(it, TextAttribute.WEIGHT));
        it.setIndex(7);
        // Inside a run, getRunStart gives the current index 7, not the run's first index 6, while
        // nextRunStart skips to the following run at 15.
        assertEquals(7, AttributedStringUtilities.getRunStart(it, TextAttribute.WEIGHT));
        assertEquals(15, AttributedStringUtilities.nextRunStart(it, TextAttribute.WEIGHT));
        it.setIndex(20);
        // Past the last run the lookups give -1 and an empty run whose start is -1.
        assertEquals(-1, AttributedStringUtilities.getRunStart(it, TextAttribute.WEIGHT));
        assertEquals("", AttributedStringUtilities.getRun(it, TextAttribute.WEIGHT).getString());
        assertEquals(-1, AttributedStringUtilities.nextRunStart(it, TextAttribute.WEIGHT));
        assertEquals(-1, AttributedStringUtilities.getRun(it, TextAttribute.WEIGHT).getRunStart());
        // None of the lookups moves the iterator; it is still at index 20.
        assertEquals(20, it.getIndex());
    }

    @Test
    public void wellFormaterTimesBytesAndTraces() {
        // Results are in nanoseconds. Units add up, so 1m30s is 90 seconds. A bare number counts
        // as seconds, and space-separated numbers are summed, so 10 5 gives 15 seconds.
        assertEquals(TimeUnit.SECONDS.toNanos(90), WellFormater.parseTime("1m30s"));
        assertEquals(TimeUnit.SECONDS.toNanos(10), WellFormater.parseTime("10"));
        assertEquals(TimeUnit.SECONDS.toNanos(15), WellFormater.parseTime("10 5"));
        // A leading minus negates the value, and an unknown unit throws NumberFormatException.
        assertEquals(-TimeUnit.MILLISECONDS.toNanos(5), WellFormater.parseTime("-5ms"));
        try {
            WellFormater.parseTime("5parsecs");
            fail();
        } catch (NumberFormatException expected) {
        }
        // 10240 bytes is exactly 10 times 1024, printed as 10KB, and a time under a microsecond
        // stays in ns.
        assertEquals("10KB", WellFormater.printBytes(10240));
        assertEquals("999ns", WellFormater.printTime(999));
        StringBuilder sb = new StringBuilder();
        // The trace of a Throwable made here starts in this method, so its name must appear.
        WellFormater.printFullStackTrace(sb, new Throwable().getStackTrace());
        assertTrue(sb.toString(), sb.toString().contains("wellFormaterTimesBytesAndTraces"));
        // The case of the hex digits is not fixed, so the check upper-cases first; 0x41 must
        // appear as 41.
        assertTrue(WellFormater.printHex(new byte[] {0x41, (byte) 0xff}, 0, 2).toUpperCase().contains("41"));
    }

    @Test
    public void sqlDateStrings() {
        assertEquals("2024-02-29 00:00:00", DateUtils.getSqlDateString("2024-02-29"));
        // A day that does not exist in a non-leap year gives null, as does blank input; valid
        // dates get a midnight time part.
        assertNull(DateUtils.getSqlDateString("2023-02-29"));
        assertNull(DateUtils.getSqlDateString(" "));
    }

    @Test
    public void dateValueKeepsTheDayAcrossZones() throws Exception {
        TimeZone old = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // 124, 1, 29 are read as year 1900 plus 124, zero-based month 1 and day 29, the values
            // the assertion expects.
            byte[] saved = SerializeUtilities.save(new DateValue(124, 1, 29));
            // Midnight in Tokyo is still the previous day in Los Angeles, so getting back the same
            // day at hour 0 shows the value is kept as a calendar day, not as an instant.
            TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) SerializeUtilities.load(saved));
            assertEquals(List.of(2024, Calendar.FEBRUARY, 29, 0),
                    List.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY)));
        } finally {
            TimeZone.setDefault(old);
        }
        try {
            // UnmutableDate refuses setTime with UnsupportedOperationException.
            new UnmutableDate(new Date()).setTime(0);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    /**
     * A minimal subclass whose abstract methods do nothing, used to read the field stamps.
     */
    static class Stamps extends AbstractCalendar {
        int stamp(int field) {
            return getFieldStamp(field);
        }

        protected boolean isLeapYear(int year) {
            return false;
        }

        protected void computeTime() {
        }

        protected void computeFields() {
        }

        public void add(int field, int amount) {
        }

        public void roll(int field, boolean up) {
        }

        public int getMinimum(int field) {
            return 0;
        }

        public int getMaximum(int field) {
            return 0;
        }

        public int getGreatestMinimum(int field) {
            return 0;
        }

        public int getLeastMaximum(int field) {
            return 0;
        }
    }

    @Test
    public void calendarRecordsTheOrderFieldsWereSet() {
        Stamps c = new Stamps();
        c.set(Calendar.MONTH, 3);
        c.set(Calendar.YEAR, 2000);
        // Each set gets a higher stamp than earlier ones, so the later YEAR outranks MONTH; an
        // unset field has stamp 0, and clear puts it back to 0.
        assertTrue(c.stamp(Calendar.YEAR) > c.stamp(Calendar.MONTH));
        assertEquals(0, c.stamp(Calendar.DAY_OF_MONTH));
        c.clear(Calendar.YEAR);
        assertEquals(0, c.stamp(Calendar.YEAR));
    }

    /**
     * The timeout turns a read that blocks into a failure instead of a hang.
     */
    @Test(timeout = 10000)
    public void byteBuffersStream() throws Exception {
        // With false the stream ends once endBlock has been called and the buffers are drained.
        ByteBuffersInputStream in = new ByteBuffersInputStream(false);
        in.addBuffer(ByteBuffer.wrap("abc".getBytes()));
        in.addBuffer(ByteBuffer.wrap("de".getBytes()));
        in.endBlock();
        byte[] b = new byte[10];
        // A bulk read stops at the end of the first buffer, giving 3 though 10 were asked for.
        assertEquals(3, in.read(b, 0, 10));
        assertEquals('d', in.read());
        assertEquals('e', in.read());
        // After the last byte, reads keep returning -1; after close they throw IOException
        // instead.
        assertEquals(-1, in.read());
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(b, 0, 10));
        in.close();
        try {
            in.read();
            fail();
        } catch (IOException expected) {
        }
        ByteBuffersInputStream open = new ByteBuffersInputStream(true);
        // An open stream with no data returns 0 from both reads, not -1, and a buffer added later
        // is read normally.
        assertEquals(0, open.read(b, 0, 10));
        assertEquals(0, open.read());
        open.addBuffer(ByteBuffer.wrap("x".getBytes()));
        assertEquals('x', open.read());
    }
}
