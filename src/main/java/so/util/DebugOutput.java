package so.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug helper.
 */
@SuppressWarnings("PublicInnerClass")
public final class DebugOutput {
    /**
     * Registry of opened outputs, kept in the order they were added. Every write loop walks it,
     * and equals on source is what keeps a stream or file from appearing twice.
     */
    private static List<DebugOutput> outputs = new ArrayList<DebugOutput>();

    /**
     * SimpleDateFormat is not thread-safe, so each of these shared formatters is used only inside
     * a block synchronized on itself. The quoted 'Error:' and 'Warning:' are literals, and the
     * leading newline puts a blank line before each error or warning.
     */
    private static final DateFormat FORMATTER = new SimpleDateFormat("[yy-MM-dd HH:mm:ss] ", Locale.US);
    private static final DateFormat FORMATTER_ERROR = new SimpleDateFormat("\n{yy-MM-dd HH:mm:ss} 'Error:' ", Locale.US);
    private static final DateFormat FORMATTER_WARNING = new SimpleDateFormat("\n{yy-MM-dd HH:mm:ss} 'Warning:' ", Locale.US);

    // when enabled, errors and warnings are not written
    private static boolean simpleMode = false;

    /**
     * Holds the writer given at construction, or the FileWriter for a file; null marks an output
     * that could not be created.
     */
    @SuppressWarnings("FieldMayBeFinal")
    private Writer baseOut;
    /**
     * Writer actually used for output; it is set only by open, so it stays null for an output that
     * was never registered.
     */
    private PrintWriter out;
    /**
     * The stream or file the output was made from.
     */
    private final Object source;

    //------------------------------------------------------------------------

    public static boolean isSimpleMode()
    {
        return simpleMode;
    }

    public static void setSimpleMode(boolean flag)
    {
        simpleMode = flag;
    }


    /**
     * Verifies the presence of options -dout, -derr, -debug, -dnull and if some of these are present, it adds Debug Output
     * and returns an array of String containing all the options that aren't for Debug Output.</br>
     *
     */
    public static String[] addFromCommandLine(String[] args)
    {
        // An empty argument array gets the immutable empty list, which the loop below never
        // reaches.
        List<String> retval;
        if (args.length == 0)
            retval = Collections.emptyList();
        else
            retval = new ArrayList<String>(args.length+1);

        for (int i=0; i<args.length; i++) {
            // Options are tested in this order. -debug is a prefix match, so "-debug log.txt"
            // names the file "log.txt" once the six-character prefix is cut and the rest trimmed.
            // Any other argument except a lone space is returned to the caller in its original
            // order.
            if ("-dout".equals(args[i]))
                createDebugOutput(System.out);
            else if ("-derr".equals(args[i]))
                createDebugOutput(System.err);
            else if (args[i].indexOf("-debug")==0)
                createDebugOutput(args[i].substring(6).trim());
            else if ("-dnull".equals(args[i])) {
                // The -dnull output discards every byte but keeps the argument checks of the
                // OutputStream.write contract, so writes still fail on a null array or an
                // out-of-range slice.
                createDebugOutput(new PrintStream(new OutputStream() {
                        @Override
                        public void write(int b)
                        { }

                        @Override
                        public void write(byte[] b, int off, int len) throws IOException
                        {
                            if (b == null)
                                throw new NullPointerException();
                            else if (off < 0 || off > b.length || len < 0
                                        || off + len > b.length || off + len < 0)
                                throw new IndexOutOfBoundsException();
                        }
                    }));
            }
            else if (!args[i].equals(" "))
                retval.add(args[i]);
        }
        // Example: {"-dout", "x", "-debuglog.txt"} registers System.out and log.txt, and returns
        // {"x"}.
        return retval.toArray(new String[retval.size()]);
    }

    /**
     * Creates a new DebugOutput object only if {@code out} is not already added
     */
    private static void createDebugOutput(OutputStream out)
    {
        // The stream itself is kept as the source, so passing System.out a second time yields an
        // equal output that is not added again.
        createDebugOutput(new OutputStreamWriter(out), out);
    }

    /**
     * Creates a new DebugOutput object only if {@code out} is not already added
     */
    private static void createDebugOutput(Writer out, OutputStream source)
    {
        DebugOutput d = new DebugOutput(out, source);
        // An output is added only if a writer exists, and only if no equal one, meaning one made
        // from the same stream, is already registered.
        if (d.isValid() && !outputs.contains(d)) {
            // open runs before the add, so the property listing is written before the output
            // receives any other print.
            d.open();
            outputs.add(d);
        }
    }

    /**
     * Creates a new DebugOutput object only if {@code fileName} is not already added
     */
    private static void createDebugOutput(String fileName)
    {
        // The constructor opens no file that a registered output writes to, so a valid one is new.
        DebugOutput d = new DebugOutput(fileName);
        if (d.isValid()) {
            d.open();
            outputs.add(d);
        }
    }

    /**
     * Only an existing regular file that no registered output writes to is opened, and FileWriter
     * truncates it. Otherwise baseOut stays null and the output is rejected as invalid.
     */
    private DebugOutput(String fileName)
    {
        // The File, not the writer, becomes the source, so equality compares path names: the same
        // file reached through two different paths counts as two outputs.
        File file = new File(fileName);
        this.source = file;
        if (file.isFile() && !outputs.contains(this))
            try {
                this.baseOut = new FileWriter(file);
            }
            catch (IOException e) {
                // The exception is logged at SEVERE and otherwise swallowed.
                Logger.getLogger(DebugOutput.class.getName()).log(Level.SEVERE, null, e);
            }
    }

    private DebugOutput(Writer out, OutputStream source)
    {
        this.baseOut = out;
        this.source = source;
    }

    /**
     * An output counts as valid exactly when it has a writer to wrap.
     */
    private boolean isValid()
    {
        return (baseOut != null);
    }

    private void open()
    {
        // An existing PrintWriter is reused as is; anything else is wrapped with auto-flush on, so
        // each println reaches the writer at once.
        if (baseOut instanceof PrintWriter)
            out = (PrintWriter)baseOut;
        else
            out = new PrintWriter(baseOut, true);

        try {
            // Every newly opened output starts with a listing of the system properties. If a
            // security manager forbids reading them, the output still opens and only the failure
            // is logged.
            System.getProperties().list(out);
        } catch (SecurityException e) {
            Logger.getLogger(DebugOutput.class.getName()).log(Level.SEVERE, "Cannot display System Properties");
            Logger.getLogger(DebugOutput.class.getName()).log(Level.FINEST, null, e);
        }
    }

    //------------------------------------------------------------------------

    @Override
    public boolean equals(Object obj)
    {
        // Equality and hashCode rest only on the stream or file the output was made from, and this
        // is what duplicate detection uses.
        if (obj instanceof DebugOutput)
            return source.equals(((DebugOutput)obj).source);
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        // Built from source alone, so it agrees with equals.
        int hash = 5;
        hash = 71 * hash + (this.source != null ? this.source.hashCode() : 0);
        return hash;
    }

    /* --- closing/flush methods --- */

    public static void close()
    {
        // Closes each output's PrintWriter, which closes the wrapped writer and, for stream
        // outputs, the stream underneath; the outputs stay in the registry.
        for (DebugOutput debugOutput : outputs) {
            debugOutput.out.close();
        }
    }

    /* --- error checking method --- */

    public static boolean checkError()
    {
        // Starts at true, so the result is true only when every registered output reports an
        // error, and also when none is registered.
        boolean r = true;
        for (DebugOutput debugOutput : outputs) {
            // checkError is called first in the expression, so every output is checked even after
            // one has already reported no error.
            r = debugOutput.out.checkError() && r;
        }
        return r;
    }

    /* --- simple printing methods to default DebugOutput --- */

    public static void print(boolean b)
    {
        // Each print overload turns its argument into the same text String.valueOf would give,
        // then hands it to doPrint.
        doPrint(b ? "true" : "false");
    }

    public static void print(char c)
    {
        doPrint(String.valueOf(c));
    }

    public static void print(int i)
    {
        doPrint(String.valueOf(i));
    }

    public static void print(long l)
    {
        doPrint(String.valueOf(l));
    }

    public static void print(float f)
    {
        doPrint(String.valueOf(f));
    }

    public static void print(double d)
    {
        doPrint(String.valueOf(d));
    }

    public static void print(String s)
    {
        doPrint((s == null) ? "null" : s);
    }

    public static void print(Object obj)
    {
        doPrint(String.valueOf(obj));
    }

    public static void print(char s[])
    {
        doPrint(new String(s));
    }

    /* --- warning printing methods to default DebugOutput --- */

    public static void warning(boolean b)
    {
        // The warning and error overloads mirror print but route through doWarning and doError,
        // which write nothing in simple mode.
        doWarning(b ? "true" : "false");
    }

    public static void warning(char c)
    {
        doWarning(String.valueOf(c));
    }

    public static void warning(int i)
    {
        doWarning(String.valueOf(i));
    }

    public static void warning(long l)
    {
        doWarning(String.valueOf(l));
    }

    public static void warning(float f)
    {
        doWarning(String.valueOf(f));
    }

    public static void warning(double d)
    {
        doWarning(String.valueOf(d));
    }

    public static void warning(String s)
    {
        doWarning((s == null) ? "null" : s);
    }

    public static void warning(Object obj)
    {
        doWarning(String.valueOf(obj));
    }

    public static void warning(char s[])
    {
        doWarning(new String(s));
    }

    /* --- error printing methods to default DebugOutput --- */

    public static void error(boolean b)
    {
        doError(b ? "true" : "false");
    }

    public static void error(char c)
    {
        doError(String.valueOf(c));
    }

    public static void error(int i)
    {
        doError(String.valueOf(i));
    }

    public static void error(long l)
    {
        doError(String.valueOf(l));
    }

    public static void error(float f)
    {
        doError(String.valueOf(f));
    }

    public static void error(double d)
    {
        doError(String.valueOf(d));
    }

    public static void error(String s)
    {
        doError((s == null) ? "null" : s);
    }

    public static void error(Object obj)
    {
        doError(String.valueOf(obj));
    }

    public static void error(char s[])
    {
        doError(new String(s));
    }


    /* --- hex helpers --- */
    public static void int2hex(StringBuilder sb, int val, int space)
    {
        String s;
        // Negative values are masked to their unsigned 32-bit value first, so -1 gives ffffffff.
        if (val < 0) {
            s = Long.toHexString(val & 0xffffffffL);
        }
        else
            s = Integer.toHexString(val);
        // Zeros pad on the left up to space digits, e.g. 26 with space 4 gives "001a"; a longer
        // string is appended whole, never cut.
        if (s.length() < space) {
            int neededZeros = (space - s.length());
            for (int i=0; i<neededZeros; i++) {
                sb.append('0');
            }
        }
        sb.append(s);
    }

    /**
     * Formats len bytes of buf from off as lines of up to 16 bytes, each starting with prefix and
     * the running offset count in at least four hex digits. Example: 20 bytes with count 0 give a
     * line "0000:" with 16 bytes, the ninth set off by " - ", then a line "0010:" with the last 4.
     */
    public static String hex(String prefix, boolean pchars, int count, byte[] buf, int off, int len)
    {
        // With no bytes the result is just prefix, with no offset and no newline.
        if (len == 0)
            return prefix;
        else {
            StringBuilder sb = new StringBuilder();
            while (len > 0) {
                sb.append(prefix);
                int2hex(sb, count, 4);
                sb.append(":");

                int max = (len < 16) ? len : 16;
                for (int i=0; i<max; i++) {
                    if (i == 8)
                        sb.append(" - ");
                    else
                        sb.append(' ');
                    int2hex(sb, buf[off+i] & 0xff, 2);
                }

                // A short last line is padded to the full 16-byte width, five characters for the
                // slot at index 8 and three for each other slot, so the character column after the
                // tab lines up.
                if (pchars) {
                    for (int i=max; i<16; i++) {
                        if (i == 8)
                            sb.append("     ");
                        else
                            sb.append("   ");
                    }
                    sb.append('\t');
                    for (int i=0; i<max; i++) {
                        // Control bytes below space print as '.', while bytes from 128 up become
                        // the char with the same code.
                        char c = (char)(buf[off+i] & 0xff);
                        if (c < ' ')
                            c = '.';
                        sb.append(c);
                    }
                }
                sb.append("\n");

                // Advancing off and count together keeps the printed offset equal to the starting
                // count plus the bytes already dumped.
                len -= max;
                off += max;
                count += max;
            }
            return sb.toString();
        }
    }

    /* --- private methods --- */
    private static void doPrint(String s)
    {
        // The timestamp and message are built into one string before the loop, so every output
        // gets exactly the same line.
        StringBuilder sb = new StringBuilder();

        synchronized (FORMATTER) {
            sb.append(FORMATTER.format(new Date()));
        }
        sb.append(s);

        String str = sb.toString();
        for (DebugOutput debugOutput : outputs) {
            debugOutput.out.println(str);
        }
    }

    private static void doError(String s)
    {
        // In simple mode errors are dropped entirely; doWarning follows the same rule for
        // warnings.
        if (!simpleMode) {
            StringBuilder sb = new StringBuilder();

            synchronized (FORMATTER_ERROR) {
                sb.append(FORMATTER_ERROR.format(new Date()));
            }
            sb.append(s);

            String str = sb.toString();
            for (DebugOutput debugOutput : outputs) {
                debugOutput.out.println(str);
            }
        }
    }

    private static void doWarning(String s)
    {
        if (!simpleMode) {
            StringBuilder sb = new StringBuilder();

            synchronized (FORMATTER_WARNING) {
                sb.append(FORMATTER_WARNING.format(new Date()));
            }
            sb.append(s);

            String str = sb.toString();
            for (DebugOutput debugOutput : outputs) {
                debugOutput.out.println(str);
            }
        }
    }

    /* --- DebugOutput parameters --- */

    /**
     * Gives debug level value from a string
     *
     * @param s a level number or a prefix of a level name
     * @return if {@code s} is incorrect return -1
     */
    public static int parseLevel(String s)
    {
        // Null and empty input are rejected before any parsing.
        if (s == null || s.length() < 1) {
            return -1;
        }
        try {
            // Any integer string is returned as it stands, even one that matches no level
            // constant.
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            if (s.length() < 1) {
                return -1;
            }

            String upper = s.toUpperCase(Locale.US);
            // Name matching ignores case and tries SILENT, BRIEF, VERBOSE in that order, so "s",
            // "Br" and "VERB" give 0, 10 and 20, while a string longer than the level name gives
            // -1.
            if ("SILENT".startsWith(upper)) {
                return SILENT;
            }
            if ("BRIEF".startsWith(upper)) {
                return BRIEF;
            }
            if ("VERBOSE".startsWith(upper)) {
                return VERBOSE;
            }
            return -1;
        }
    }

    /**
     * The levels are spaced by ten; parseLevel also accepts any integer besides these.
     */
    public static final int SILENT = 0;
    public static final int BRIEF = 10;
    public static final int VERBOSE = 20;
}
