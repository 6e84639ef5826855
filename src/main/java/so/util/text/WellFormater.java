package so.util.text;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class makes standard formated text views that can be easy understandable by human.
 * <p>
 * Class written to implement most humanly view of data that should be understandable for developers.
 * Class also provides method to parse time values like (10ms, 20m) to long nanos and print to humano readable values. 
 *
 */
public final class WellFormater {

  private WellFormater() {}

  public static String printBytes(long v) {
    // Integer division truncates at each step. Below 10 KB the raw byte count is returned with no
    // suffix, so 10239 gives "10239" and 10240 gives "10KB". Negative input is always returned
    // raw.
    long kb = v / 1024;
    if (kb < 10) {
      return String.valueOf(v);
    }
    if (kb < 1024) {
      return String.valueOf(kb) + "KB";
    }
    long mb = kb / 1024;
    if (mb < 1024) {
      return String.valueOf(mb) + "MB";
    }
    return String.valueOf(mb / 1024) + "GB";
  }

  public static String printFloatBytes(long v) {
    long kb = v / 1024;
    if (kb < 10) {
      return String.valueOf(v);
    }
    if (kb < 1024) {
      return String.valueOf(kb) + "KB";
    }
    long mb = kb / 1024;
    if (mb < 1024) {
      return String.valueOf(mb) + "MB";
    }
    return String.valueOf(mb / 1024) + "GB";
  }

  private static boolean print(StringBuilder sb, Pattern pattern, boolean lastSkipped, StackTraceElement ste) {
    Matcher matcher = pattern.matcher(ste.toString());
    if (matcher.find()) {
      if (lastSkipped) {
        sb.append("...at ");
      } else {
        sb.append("   at ");
      }
      sb.append(ste.toString()).append('\n');
      return true;
    }
    return false;
  }

  private static void print(StringBuilder sb, StackTraceElement ste) {
    sb.append("   at ").append(ste.toString()).append('\n');
  }

  public static void printStackTrace(StringBuilder sb, StackTraceElement[] stackTrace, int maxFilterLines, Pattern filter) {
    if (stackTrace == null) {
      return;
    }
    if (filter == null) {
      printStackTrace(sb, stackTrace, maxFilterLines);
      return;
    }
    // A non-positive limit means every frame is visited, still filtered.
    if (maxFilterLines <= 0) {
      printFullStackTrace(sb, stackTrace, filter);
      return;
    }
    int i, len, skipsCount = 0;
    boolean skipped = false;
    // maxFilterLines caps printed frames, counting the first frame. Frames that fail the filter
    // are not counted.
    for (i = 0, len = stackTrace.length; skipsCount < maxFilterLines && i < len; ++i) {
      StackTraceElement ste = stackTrace[i];
      // The first frame is always printed whatever the filter says, so the throwing location is
      // never lost.
      if (i == 0) {
        print(sb, ste);
        ++skipsCount;
      } else {
        // skipped tracks only the previous frame. A printed frame that follows a skipped one gets
        // the "...at " prefix so the gap stays visible.
        skipped = ! print(sb, filter, skipped, ste);
        if ( ! skipped) ++skipsCount;
      }
    }
    // A trailing "..." marks either frames left unvisited or a skipped tail.
    if (i < len || skipped) {
      sb.append("...\n");
    }
  }

  public static void printStackTrace(StringBuilder sb, StackTraceElement[] stackTrace, int maxLines) {
    // A non-positive limit prints every frame. stackTrace must be non-null here.
    if (maxLines <= 0) {
      printFullStackTrace(sb, stackTrace);
      return;
    }
    int i, len = stackTrace.length;
    for (i = 0; i < maxLines && i < len; ++i) {
      StackTraceElement ste = stackTrace[i];
      print(sb, ste);
    }
    if (i < len) {
      sb.append("...\n");
    }
  }

  public static void printFullStackTrace(StringBuilder sb, StackTraceElement[] stackTrace) {
    for (StackTraceElement ste : stackTrace) {
      print(sb, ste);
    }
  }

  public static void printFullStackTrace(StringBuilder sb, StackTraceElement[] stackTrace, Pattern filter) {
    boolean skipped = false;
    for (int i = 0, len = stackTrace.length; i < len; ++i) {
      StackTraceElement ste = stackTrace[i];
      if (i == 0) {
        print(sb, ste);
      } else {
        skipped = ! print(sb, filter, skipped, ste);
      }
    }
    if (skipped) {
      sb.append("...\n");
    }
  }

  private static final Map<String, TimeUnit> TIME_UNITS = new HashMap<>();
  static {
    TIME_UNITS.put("nanoseconds", TimeUnit.NANOSECONDS);
    TIME_UNITS.put("nanosecond", TimeUnit.NANOSECONDS);
    TIME_UNITS.put("ns", TimeUnit.NANOSECONDS);
    TIME_UNITS.put("nano", TimeUnit.NANOSECONDS);

    TIME_UNITS.put("microseconds", TimeUnit.MICROSECONDS);
    TIME_UNITS.put("microsecond", TimeUnit.MICROSECONDS);
    TIME_UNITS.put("mics", TimeUnit.MICROSECONDS);
    TIME_UNITS.put("micro", TimeUnit.MICROSECONDS);

    TIME_UNITS.put("milliseconds", TimeUnit.MILLISECONDS);
    TIME_UNITS.put("millisecond", TimeUnit.MILLISECONDS);
    TIME_UNITS.put("ms", TimeUnit.MILLISECONDS);
    TIME_UNITS.put("milli", TimeUnit.MILLISECONDS);

    TIME_UNITS.put("seconds", TimeUnit.SECONDS);
    TIME_UNITS.put("second", TimeUnit.SECONDS);
    TIME_UNITS.put("sec", TimeUnit.SECONDS);
    TIME_UNITS.put("s", TimeUnit.SECONDS);

    TIME_UNITS.put("minutes", TimeUnit.MINUTES);
    TIME_UNITS.put("minute", TimeUnit.MINUTES);
    TIME_UNITS.put("min", TimeUnit.MINUTES);
    TIME_UNITS.put("m", TimeUnit.MINUTES);

    TIME_UNITS.put("hours", TimeUnit.HOURS);
    TIME_UNITS.put("hour", TimeUnit.HOURS);
    TIME_UNITS.put("h", TimeUnit.HOURS);

    TIME_UNITS.put("days", TimeUnit.DAYS);
    TIME_UNITS.put("day", TimeUnit.DAYS);
    TIME_UNITS.put("d", TimeUnit.DAYS);
  }

  /**
   * Sums terms of a number with an optional leading sign followed by a unit, with no separator
   * between terms, e.g. "1m30s" gives 90,000,000,000 and "-5ms" gives -5,000,000. Whitespace may
   * sit between a number and its unit ("10 ms" gives 10,000,000). Unit names are matched
   * case-insensitively against TIME_UNITS.
   */
  public static long parseTime(String s) throws NumberFormatException {
    long rval = 0;
    int i, begin = 0, unitEnd, unitStart;
    for (i = 0; i < s.length(); ++i) {
      char ch = s.charAt(i);
      if (ch >= '0' && ch <= '9') {
        continue;
      }
      if (ch == '-' || ch == '+') {
        // a sign is only allowed at the start of a number
        if (begin != i) {
          throw new NumberFormatException("Wrong number on pos " + i + " \"" + s + "\"");
        }
        continue;
      }
      long amount;
      // A unit with no digits before it counts as 1, so "ms" alone gives 1,000,000. A bare sign
      // reaches Long.parseLong as "-" or "+" and throws NumberFormatException.
      if (begin >= i) {
        amount = 1;
      } else {
        amount = Long.parseLong(s.substring(begin, i));
      }
      unitEnd = i;
      while (unitEnd < s.length() && Character.isWhitespace(s.charAt(unitEnd))) {
        ++unitEnd;
      }
      unitStart = unitEnd;
      while (unitEnd < s.length()) {
        ch = s.charAt(unitEnd);
        // A unit name runs until the next digit, sign or whitespace, so "msx" is looked up whole
        // and rejected.
        if (ch >= '0' && ch <= '9' || ch == '-' || ch == '+' || Character.isWhitespace(ch)) {
          break;
        }
        ++unitEnd;
      }
      // A number followed by whitespace and then a digit has an empty unit and is read as seconds.
      TimeUnit timeUnit = TimeUnit.SECONDS;
      if (unitStart != unitEnd) {
        String unit = s.substring(unitStart, unitEnd);
        timeUnit = TIME_UNITS.get(unit.toLowerCase());
        if (timeUnit == null) {
          throw new NumberFormatException("Wrong time unit \"" + unit + "\" on pos " + unitStart + " \"" + s + "\"");
        }
      }
      // The sign is applied after conversion, so the unit conversion only ever sees a magnitude.
      // TimeUnit.toNanos saturates at Long.MAX_VALUE instead of wrapping.
      if (amount < 0) {
        rval -= timeUnit.toNanos(-amount);
      } else {
        rval += timeUnit.toNanos(amount);
      }
      // The loop's ++i then steps past position unitEnd. Parsing restarts at unitEnd, so a sign
      // found there is still taken as the start of the next number.
      begin = i = unitEnd;
    }
    // A number at the end with no unit is read as seconds, as an empty unit is above.
    if (begin < s.length()) {
      long t = Long.parseLong(s.substring(begin));
      rval += t < 0 ? -TimeUnit.SECONDS.toNanos(-t) : TimeUnit.SECONDS.toNanos(t);
    }
    return rval;
  }

  public static String printTime(long t) {
    StringBuilder sb = new StringBuilder();
    // Values below one millisecond, including all negative values, are printed in raw nanoseconds.
    if (t < 1000000) { // 1ms
      sb.append(t).append("ns");
    } else {
      t = TimeUnit.NANOSECONDS.toMillis(t);
      if (t < 1000) { // 1s
        sb.append(t).append("ms");
      } else {
        long s = TimeUnit.MILLISECONDS.toSeconds(t);
        sb.append(s);
        // t becomes whole tenths of a second, and tenth is the single tenths digit, truncated
        // rather than rounded. For example, 1,234,567,890 ns gives 1234 ms, 12 tenths, tenth = 2,
        // and prints "1.2s". 1999 ms prints "1.9s" and 2000 ms prints "2s".
        t /= 100;
        long tenth = t - (s * 10);
        if (tenth > 0) {
          sb.append('.').append(tenth % 10).append("s");
        } else {
          sb.append("s");
        }
      }
    }
    return sb.toString();
  }

  private static String int2hex(int val, int space) {
    String s;
    // A negative int is widened to long with its sign bits, so it prints as 16 hex digits, e.g. -1
    // as "ffffffffffffffff". Longer results are never truncated to space.
    if (val < 0) {
      s = Long.toHexString(val & ~0L);
    } else {
      s = Integer.toHexString(val);
    }
    // Left-pads with zeros to space digits, e.g. int2hex(0x1a, 4) gives "001a".
    if (s.length() < space) {
      StringBuilder sb = new StringBuilder();
      space -= s.length();
      for (int i = 0; i < space; ++i) {
        sb.append('0');
      }
      sb.append(s);
      s = sb.toString();
    }
    return s;
  }

  public static String printHex(String direction, int position, int val) {
    StringBuilder sb = new StringBuilder();
    if (direction != null) {
      sb.append(direction);
    }
    sb.append(int2hex(position, 4)).append(": ");
    // Only the low 8 bits of val are printed, as two hex digits after a 4-digit position.
    sb.append(int2hex(val & 0xFF, 2));
    return sb.toString();
  }

  /**
   * Print buffer contain bytes in hexadecimal format. Bytes are printed as unsigned values,
   * 16 per line.
   * 
   * @param direction text preceeding each line, useful to note position in text when uses prints directions. 
   * @param text flag to also print the bytes as characters.
   * @param position of first element just to print its first positiont in first line.
   * @param b buffer to print
   * @param off position of first element in buffer
   * @param len count of elements in buffer
   * @return result text
   */
  public static String printHex(String direction, boolean text, int position, byte[] b, int off, int len) {
    StringWriter writer = new StringWriter();
    PrintWriterWrapper out = new PrintWriterWrapper(new PrintWriter(writer));
    printHex(direction, text, position, b, off, len, out);
    out.flush();
    out.close();
    return writer.getBuffer().toString();
  }

  public static void printHex(String direction, boolean text, int position, byte[] b, int off, int len, StringPrinter out) {
    StringBuilder sb = new StringBuilder();
    int dirLen = 0; 
    if (direction != null) {
      sb.append(direction);
      dirLen = direction.length();
    }
    // A non-positive len prints nothing. position only labels lines and advances by 16 per line.
    while (len > 0) {
      // Truncating back to dirLen keeps the direction prefix and drops the previous line's bytes.
      sb.setLength(dirLen);
      sb.append(int2hex(position, 4)).append(":");
      int max = (len < 16) ? len : 16;
      for (int i = 0; i < max; ++i) {
        // An extra " - " before the ninth byte splits each 16-byte line into two halves of eight.
        if (i == 8) {
          sb.append(" - ");
        } else {
          sb.append(' ');
        }
        sb.append(int2hex(b[off + i] & 0xFF, 2));
      }
      if (text) {
        // Pads a short last line with 3 chars per missing byte, or 5 at index 8 to match " - "
        // plus two digits. This keeps the text column aligned with full lines.
        for (int i = max; i < 16; ++i) {
          if (i == 8) {
            sb.append("     ");
          } else {
            sb.append("   ");
          }
        }
        sb.append('\t');
        for (int i = 0; i < max; ++i) {
          // Bytes map to chars 0x00–0xFF. Control bytes below 0x20 show as '.', while bytes 0x80
          // and above appear as their Latin-1 chars.
          char c = (char) (b[off + i] & 0xFF);
          if (c < 0x20) c = '.';
          sb.append(c);
        }
      }
      out.println(sb.toString());
      len -= max;
      off += max;
      position += max;
    }
  }

  /**
   * Print buffer contain first len bytes in hexadecimal format. Bytes are printed as unsigned
   * values. Last line of result text containg less elements is not filled.
   * 
   * @param b buffer
   * @param off position of first element in buffer
   * @param len count of elements in buffer
   * @return result text
   */
  public static String printHex(byte[] b, int off, int len) {
    // Passing len as the line width puts the whole range on one line with no separators.
    return printHex(b, off, len, len);
  }

  /**
   * Print buffer contain first len bytes in hexadecimal format. Bytes are printed as unsigned
   * values. Last line of result text containg less elements is not filled.
   * 
   * @param b buffer
   * @param off position of first element in buffer
   * @param len count of elements in buffer
   * @param line max count of elements in one line
   * @return result text
   */
  public static String printHex(byte[] b, int off, int len, int line) {
    StringWriter writer = new StringWriter();
    PrintWriterWrapper out = new PrintWriterWrapper(new PrintWriter(writer));
    printHex(b, off, len, line, out);
    out.flush();
    out.close();
    return writer.getBuffer().toString();
  }

  public static void printHex(byte[] b, int off, int len, StringPrinter out) {
    printHex(b, off, len, len, out);
  }

  /**
   * Print buffer contain first len bytes in hexadecimal format. Bytes are printed as unsigned
   * values. Last line of result text containg less elements is not filled.
   * 
   * @param b buffer
   * @param off position of first element in buffer
   * @param len count of elements in buffer
   * @param line max count of elements in one line
   * @param out to print
   */
  public static void printHex(byte[] b, int off, int len, int line, StringPrinter out) {
    StringBuilder sb = new StringBuilder();
    while (len > 0) {
      sb.setLength(0);
      // line must be positive, or len never shrinks and the loop does not end.
      int max = (len < line) ? len : line;
      for (int i = 0; i < max; ++i) {
        sb.append(int2hex(b[off + i] & 0xFF, 2));
      }
      out.println(sb.toString());
      len -= max;
      off += max;
    }
  }

  /**
   * This is a common print surface over PrintStream and PrintWriter, so hex dumps and stack text
   * can target either through one set of overloads.
   */
  public static interface StringPrinter {

    /* Methods from PrintStream */
    public boolean checkError();

    public void close();

    public void flush();

    public StringPrinter format(Locale l, String format, Object... args);

    public StringPrinter format(String format, Object... args);

    public void print(boolean b);

    public void print(char c);

    public void print(int i);

    public void print(long l);

    public void print(float f);

    public void print(double d);

    public void print(char[] s);

    public void print(String s);

    public void print(Object obj);

    public void println();

    public void println(boolean x);

    public void println(char x);

    public void println(int x);

    public void println(long x);

    public void println(float x);

    public void println(double x);

    public void println(char[] x);

    public void println(String x);

    public void println(Object x);

    public void println(byte[] x);

    public StringPrinter printf(String format, Object... args);

    public StringPrinter printf(Locale l, String format, Object... args);

    public void write(int b);

    public void write(byte[] buf);

    public void write(char[] buf);

    public void write(byte[] buf, int off, int len);

    public void write(char[] buf, int off, int len);
  }


  public static class PrintStreamWrapper implements StringPrinter {

    private final PrintStream out;

    public PrintStreamWrapper(PrintStream out) {
      this.out = out;
    }

    @Override
    public boolean checkError() {
      return out.checkError();
    }

    @Override
    public void close() {
      out.close();
    }

    @Override
    public void flush() {
      out.flush();
    }

    @Override
    public StringPrinter format(Locale l, String format, Object... args) {
      out.format(l, format, args);
      return this;
    }

    @Override
    public StringPrinter format(String format, Object... args) {
      out.format(format, args);
      return this;
    }

    @Override
    public void print(boolean b) {
      out.print(b);
    }

    @Override
    public void print(char c) {
      out.print(c);
    }

    @Override
    public void print(int i) {
      out.print(i);
    }

    @Override
    public void print(long l) {
      out.print(l);
    }

    @Override
    public void print(float f) {
      out.print(f);
    }

    @Override
    public void print(double d) {
      out.print(d);
    }

    @Override
    public void print(char[] s) {
      out.print(s);
    }

    @Override
    public void print(String s) {
      out.print(s);
    }

    @Override
    public void print(Object obj) {
      out.print(obj);
    }

    @Override
    public void println() {
      out.println();
    }

    @Override
    public void println(boolean x) {
      out.println(x);
    }

    @Override
    public void println(char x) {
      out.println(x);
    }

    @Override
    public void println(int x) {
      out.println(x);
    }

    @Override
    public void println(long x) {
      out.println(x);
    }

    @Override
    public void println(float x) {
      out.println(x);
    }

    @Override
    public void println(double x) {
      out.println(x);
    }

    @Override
    public void println(char[] x) {
      out.println(x);
    }

    @Override
    public void println(String x) {
      out.println(x);
    }

    @Override
    public void println(Object x) {
      out.println(x);
    }

    @Override
    public void println(byte[] b) {
      // A byte array is rendered as a hex dump with a text column, numbered from position 0, not
      // written as raw bytes.
      printHex(null, true, 0, b, 0, b.length, this);
    }

    @Override
    public StringPrinter printf(String format, Object... args) {
      out.printf(format, args);
      return this;
    }

    @Override
    public StringPrinter printf(Locale l, String format, Object... args) {
      out.printf(l, format, args);
      return this;
    }

    @Override
    public void write(int b) {
      // Only values 0xFF00–0xFFFF are printed as a char. Every other int is passed to write(int)
      // unchanged.
      if ((b & ~0xFF) == 0xFF00) {
        // we suppose that is char
        out.print((char) b);
      } else {
        out.write(b);
      }
    }

    @Override
    public void write(byte[] buf) {
      out.write(buf, 0, buf.length);
    }

    @Override
    public void write(char[] buf) {
      out.print(buf);
    }

    @Override
    public void write(byte[] buf, int off, int len) {
      out.write(buf, off, len);
    }

    @Override
    public void write(char[] buf, int off, int len) {
      out.print(new String(buf, off, len));
    }

  }


  public static class PrintWriterWrapper implements StringPrinter {

    private final PrintWriter out;

    public PrintWriterWrapper(PrintWriter out) {
      this.out = out;
    }

    @Override
    public boolean checkError() {
      return out.checkError();
    }

    @Override
    public void close() {
      out.close();
    }

    @Override
    public void flush() {
      out.flush();
    }

    @Override
    public StringPrinter format(Locale l, String format, Object... args) {
      out.format(l, format, args);
      return this;
    }

    @Override
    public StringPrinter format(String format, Object... args) {
      out.format(format, args);
      return this;
    }

    @Override
    public void print(boolean b) {
      out.print(b);
    }

    @Override
    public void print(char c) {
      out.print(c);
    }

    @Override
    public void print(int i) {
      out.print(i);
    }

    @Override
    public void print(long l) {
      out.print(l);
    }

    @Override
    public void print(float f) {
      out.print(f);
    }

    @Override
    public void print(double d) {
      out.print(d);
    }

    @Override
    public void print(char[] s) {
      out.print(s);
    }

    @Override
    public void print(String s) {
      out.print(s);
    }

    @Override
    public void print(Object obj) {
      out.print(obj);
    }

    @Override
    public void println() {
      out.println();
    }

    @Override
    public void println(boolean x) {
      out.println(x);
    }

    @Override
    public void println(char x) {
      out.println(x);
    }

    @Override
    public void println(int x) {
      out.println(x);
    }

    @Override
    public void println(long x) {
      out.println(x);
    }

    @Override
    public void println(float x) {
      out.println(x);
    }

    @Override
    public void println(double x) {
      out.println(x);
    }

    @Override
    public void println(char[] x) {
      out.println(x);
    }

    @Override
    public void println(String x) {
      out.println(x);
    }

    @Override
    public void println(Object x) {
      out.println(x);
    }

    @Override
    public void println(byte[] b) {
      printHex(null, true, 0, b, 0, b.length, this);
    }

    @Override
    public StringPrinter printf(String format, Object... args) {
      out.printf(format, args);
      return this;
    }

    @Override
    public StringPrinter printf(Locale l, String format, Object... args) {
      out.printf(l, format, args);
      return this;
    }

    @Override
    public void write(int b) {
      if ((b & ~0xFF) == 0xFF00) {
        // we suppose that is char
        out.print((char) b);
      } else {
        out.write(b);
      }
    }

    @Override
    public void write(byte[] buf) {
      // The hibyte-0 String constructor turns each byte into the char of the same value 0–255,
      // with no charset decoding.
      out.print(new String(buf, 0));
    }

    @Override
    public void write(char[] buf) {
      out.print(buf);
    }

    @Override
    public void write(byte[] buf, int off, int len) {
      // Takes len bytes starting at off, each widened to a char with a high byte of 0.
      out.print(new String(buf, 0, off, len));
    }

    @Override
    public void write(char[] buf, int off, int len) {
      out.print(new String(buf, off, len));
    }

  }

}
