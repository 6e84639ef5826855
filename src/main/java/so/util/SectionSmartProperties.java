/*
 * Extends Properties so that a load followed by a store keeps the file's layout: blank and comment
 * lines, named sections between marker lines, comment and info lines attached to properties, and
 * old values kept as marked-out removed lines. load0 builds an ordered element list of plain
 * lines, Section blocks and LoadedPropElement groups, and puts the live values into the table.
 * props maps each key to a PropElement that records every loaded occurrence of that key. Later
 * puts go into the calling thread's current section, if one is set. store walks the list, and each
 * element compares its loaded value with the live one to decide how it is written.
 */
package so.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A subclass of <code>Properties</code> that keeps the layout of the loaded file when saving.
 * The loaded elements can be arranged in sections. The <code>startSection()</code> and <code>endSection()</code>
 * methods create a new section or reuse the last one, so properties put in between are added to that section.
 * When saving, removed properties are kept in the file with the <code>"##?? "</code> prefix (continuation lines
 * with <code>"##?+ "</code>), their comments with <code>"##??# "</code> and their infos with <code>"##??I "</code>.
 * Property comments use the <code>"#??# "</code> prefix, property infos the <code>"#??I "</code> prefix,
 * section comments the <code>"#?# "</code> prefix and section infos the <code>"#?I "</code> prefix.
 * A removed element is "undeleted" when the property gets the same value again.
 * @see Properties
 */
public class SectionSmartProperties extends Properties {

    /**
     * The section start prefix, part of the file format.
     * @see #load(InputStream)
     * @see #load(Reader) 
     */
    private static final String SECTION_START = "#? <SECTION>";
    /**
     * The section end prefix, part of the file format.
     * @see #load(InputStream)
     * @see #load(Reader) 
     */
    private static final String SECTION_END = "#? </SECTION>";
    /**
     * The section comment prefix, part of the file format.
     * @see #load(InputStream)
     * @see #load(Reader) 
     */
    private static final String SECTION_COMMENT_PREF = "#?# ";
    /**
     * The section info prefix, part of the file format.
     * @see #load(InputStream)
     * @see #load(Reader) 
     */
    private static final String SECTION_COMMENT_INFO = "#?I ";
    /**
     * The property comment prefix, part of the file format.
     * @see #load(InputStream)
     * @see #load(Reader) 
     */
    private static final String PROP_COMMENT_PREF = "#??# ";
    /**
     * The property info prefix, part of the file format.
     * @see #load(InputStream)
     * @see #load(Reader) 
     */
    private static final String PROP_INFO = "#??I ";
    /**
     * The removed property comment prefix, part of the file format.
     * @see #load(InputStream)
     * @see #load(Reader) 
     */
    private static final String REM_PROP_COMMENT = "##??# ";
    /**
     * The removed property info prefix, part of the file format.
     * @see #load(InputStream)
     * @see #load(Reader) 
     */
    private static final String REM_PROP_INFO = "##??I ";
    /**
     * The removed property prefix, part of the file format.
     * @see #load(InputStream)
     * @see #load(Reader) 
     */
    private static final String REM_PROP_PREF = "##?? ";
    /**
     * The removed property continuation line prefix, part of the file format.
     * @see #load(InputStream)
     * @see #load(Reader) 
     */
    private static final String REM_PROP_CNT_PREF = "##?+ ";
    
    private static final char[] HEX_DIGIT = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8',
        '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    
    /**
     * One shared element for every zero-length line that is read. Sharing works because
     * LineElement.write does not consult the written set, so the same instance can be written any
     * number of times.
     */
    private static final Element ELEMENT_EMPTY_LINE = new LineElement("");
    
    /**
     * Top-level layout in file order: plain lines, Section blocks and LoadedPropElement groups
     * that are outside any section. load0 appends to it through a JListElementContainer,
     * addSection appends new sections to it, and store0 writes it from front to back.
     */
    private final List<Element> lines = new ArrayList<Element>();
    /**
     * Maps a section name to the first Section of that name. Later sections with the same name
     * hang off it through Section.next, so lookups walk that chain.
     */
    private final Map<String, Section> sections = new HashMap<String, Section>();
    /**
     * One PropElement for every key that was ever loaded, put or marked removed, and entries are
     * never taken out. Insertion order matters: store0 writes live keys that found no place in the
     * layout in this order.
     */
    private final Map<String, PropElement> props = new LinkedHashMap<String, PropElement>();
    /**
     * The section that put and addRemovedProperty add to, kept per calling thread. startSection
     * sets it and endSection clears it. While it is unset, put only updates the table and props.
     */
    private final ThreadLocal<Section> tlSection = new ThreadLocal<Section>();

    public SectionSmartProperties() {
    }

    public SectionSmartProperties(final Properties defaults) {
        super(defaults);
    }

    /**
     * Return the saver information written into the info lines when saving.<br/>
     * Developers should override it in the subclass.
     * @return the saver information
     */
    protected String getSaverInfo() throws IOException {
        // Null by default, and string concatenation renders that as the text null in info lines,
        // e.g. '# Added by null'.
        return null;
    }

    /**
     * Loads properties from an input stream, ISO 8859-1 character encoding is assumed. 
     *
     * The input stream contains a sequence of text lines.
     * If the line contains a key-element pair it follows the behavior of <code>Properties</code>.
     * If the line starts with <br/>
     * "<code>#? &lt;SECTION&gt; </code><i>section name</i>", it is a start for a section with the given name,
     * a line starting with "<code>#? &lt;/SECTION&gt;</code>" ends it.
     * Removed properties are marked prepending the string <code>"##?? "</code> and the following lines of a multiline
     * property prepending the string <code>"##?+ "</code>. Their comments are marked prepending 
     * <code>"##??# "</code>.
     * @param in the input stream.
     * @throws IOException
     * @see #load(java.io.Reader) 
     * @see Properties#load(java.io.InputStream) 
     */
    @Override
    public synchronized void load(final InputStream in) throws IOException {
        load0(new BufferedReader(new InputStreamReader(in, "8859_1")));
    }

    /**
     * Similar with {@link #load(java.io.InputStream) }, but for a <code>Reader</code>.
     * @param in the <code>Reader</code>
     * @see #load(java.io.InputStream) 
     * @see Properties#load(java.io.Reader) 
     */
    @Override
    public synchronized void load(Reader in) throws IOException {
        // An existing BufferedReader is used as it is rather than being wrapped in a second
        // buffer.
        if (in instanceof BufferedReader) {
            load0((BufferedReader) in);
        } else {
            load0(new BufferedReader(in));
        }
    }

    private boolean nextLine(final BufferedReader in, final String[] line) throws IOException {
        // One-line lookahead shared by every parsing method. line[0] holds the current unconsumed
        // line, and a new line is read only after a caller has consumed the old one by setting
        // line[0] to null. Returns false at end of input. A parser that stops on a line it cannot
        // handle leaves that line in line[0] for load0 to dispatch.
        if (line[0] == null) {
            line[0] = in.readLine();
        }
        return line[0] != null;
    }

    /**
     * <code>line</code> contain the first line of the properties section, at least the {@link #SECTION_START}
     */
    private Section nextSection(final BufferedReader in, final String[] line) throws IOException {
        // The name is the rest of the start line after the marker, e.g. '#? <SECTION> db' gives '
        // db'; the leading blank is stripped below.
        String name = line[0].substring(SECTION_START.length());
        final StringBuilder comments = new StringBuilder();
        final StringBuilder infos = new StringBuilder();
        // The flags record whether any line was seen at all. That way the joining newline goes
        // only between lines, and a single empty comment line still yields a non-null comment.
        boolean noComment = true;
        boolean noInfo = true;
        // Consumes the start line. The loop then takes consecutive section comment and info lines
        // and stops at the first other line, which it leaves unconsumed.
        line[0] = null;
        while (nextLine(in, line)) {
            if (line[0].startsWith(SECTION_COMMENT_PREF)) {
                if (!noComment) {
                    comments.append("\n");
                }
                noComment = false;
                comments.append(line[0].substring(SECTION_COMMENT_PREF.length()));
                line[0] = null;
            } else if (line[0].startsWith(SECTION_COMMENT_INFO)) {
                if (!noInfo) {
                    infos.append("\n");
                }
                noInfo = false;
                infos.append(line[0].substring(SECTION_COMMENT_INFO.length()));
                line[0] = null;
            } else {
                break;
            }
        }
        String comment = null;
        if (!noComment) {
            comment = comments.toString();
        }
        String info = null;
        if (!noInfo) {
            info = infos.toString();
        }
        // Strips leading whitespace only. Trailing blanks stay part of the name and therefore
        // count in the equals-based lookups.
        while (!name.isEmpty() && Character.isWhitespace(name.charAt(0))) {
            name = name.substring(1);
        }
        // old=true marks the section as read from the file, so Section.write never gives it an
        // 'Added by' header. addSection returns the previous section instead when it is the last
        // top-level element and has the same name and comment, so two such sections with nothing
        // between them at top level merge.
        return addSection(name, comment, info, true);
    }


    private List<String> readAVLines(final BufferedReader in, final String[] line, final StringBuffer sb,
            String pref, final String cntPref) throws IOException {
        // Reads one logical line, which may span several physical lines, into sb. It returns the
        // physical lines as read, minus any prefix, so multi-line values can be written back in
        // their original layout. When pref is given, the first line must start with pref and each
        // continuation line with cntPref; a line without it ends the read and stays in line[0].
        // Example: 'a=1\' followed by '   2' returns both lines and leaves 'a=12' in sb.
        final List<String> lines = new LinkedList<String>();
        // Whitespace is skipped at the start of every physical line, as in Properties, so the
        // indentation of continuation lines never reaches the value.
        boolean skipWhiteSpace = true;
        boolean precedingBackslash = false;
        while (nextLine(in, line)) {
            String sLine = line[0];
            if (pref != null) {
                if (sLine.startsWith(pref)) {
                    sLine = sLine.substring(pref.length());
                    // After the first line, the following lines must carry the continuation
                    // prefix, e.g. '##?? ' and then '##?+ ' for removed properties.
                    pref = cntPref;
                } else {
                    break;
                }
            }
            // The line is consumed only once it is known to belong to this property.
            line[0] = null;
            lines.add(sLine);
            final int len = sLine.length();
            for (int i = 0; i < len; i++) {
                final char c = sLine.charAt(i);
                // Leading whitespaces must be deleted first.
                if (skipWhiteSpace) {
                    if (c == ' ' || c == '\t' || c == '\f') {
                        continue;
                    }
                    skipWhiteSpace = false;
                }
                sb.append(c);
                if (c == '\\') {
                    precedingBackslash = !precedingBackslash;
                } else {
                    precedingBackslash = false;
                }
            }
            // An odd number of trailing backslashes continues the line. An empty line always ends
            // it. The joining backslash is not part of the value.
            if (len == 0 || !precedingBackslash) {
                break;
            }
            // Drops the joining backslash, which was already appended to sb, and resets both flags
            // for the next physical line.
            sb.setLength(sb.length() - 1);
            skipWhiteSpace = true;
            precedingBackslash = false;
        }
        return lines;
    }

    /*
     * Converts encoded &#92;uxxxx to unicode chars
     * and changes special saved chars to their original forms
     */
    private String loadConvert(final String line, final int off, final int len) {
        final StringBuilder sb = new StringBuilder();
        final int limit = off + len;
        int i = off;
        while (i < limit) {
            char c = line.charAt(i++);
            if (c == '\\') {
                c = line.charAt(i++);
                if (c == 'u') {
                    // Read the xxxx
                    int value = 0;
                    final int end = i + 4;
                    if (end > limit) {
                        throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
                    }
                    while (i < end) {
                        c = line.charAt(i++);
                        switch (c) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + c - '0';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + c - 'A';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + c - 'a';
                                break;
                            default:
                                throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
                        }
                    }
                    c = (char) value;
                } else if (c == 't') {
                    c = '\t';
                } else if (c == 'r') {
                    c = '\r';
                } else if (c == 'n') {
                    c = '\n';
                } else if (c == 'f') {
                    c = '\f';
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Convert the passed lines to a two element String array
     * @param lines the lines to convert
     * @return two element String array
     */
    private String[] convertAV(final String lines) {
        // Splits the joined logical line into key and value, as Properties does. The key ends at
        // the first unescaped '=', ':' or blank, and then blanks and at most one separator are
        // skipped. Example: 'port : 80' gives key 'port' (ending at the blank) and value '80',
        // after skipping ' ', ':' and ' '. A line with no separator gives an empty value.
        boolean hasSep = false;
        boolean precedingBackslash = false;
        final int len = lines.length();
        int keyLen = 0;
        int valueStart = len;
        while (keyLen < len) {
            final char c = lines.charAt(keyLen);
            if ((c == '=' || c == ':') && !precedingBackslash) {
                valueStart = keyLen + 1;
                hasSep = true;
                break;
            }
            if ((c == ' ' || c == '\t' || c == '\f') && !precedingBackslash) {
                valueStart = keyLen + 1;
                break;
            }
            if (c == '\\') {
                precedingBackslash = !precedingBackslash;
            } else {
                precedingBackslash = false;
            }
            keyLen++;
        }
        while (valueStart < len) {
            final char c = lines.charAt(valueStart);
            if (c != ' ' && c != '\t' && c != '\f') {
                // Only one '=' or ':' is skipped, so 'a==b' gives the value '=b'.
                if (!hasSep && (c == '=' || c == ':')) {
                    hasSep = true;
                } else {
                    break;
                }
            }
            valueStart++;
        }
        // Escapes are decoded only after splitting, so an escaped separator stays in the key:
        // 'a\=b=c' gives key 'a=b' and value 'c'.
        return new String[]{loadConvert(lines, 0, keyLen), loadConvert(lines, valueStart, len - valueStart)};
    }

    /**
     * <code>line</code> contain the first line of the property, put found property line for the array.
     * @param in
     * @param line
     * @return the next property
     * @throws IOException
     */
    private LoadedPropElement nextProp(final BufferedReader in, final String[] line) throws IOException {
        // Gathers the property comment and info lines in front of a property, and then the
        // property itself. If a blank or other comment line comes first, the group is returned
        // without a key and that line stays in line[0]. addLPE then adds the collected lines one
        // by one.
        final LoadedPropElement lpe = new LoadedPropElement();
        boolean found = false;
        while (!found && nextLine(in, line)) {
            String sLine = line[0];
            if (sLine.startsWith(PROP_COMMENT_PREF)) {
                lpe.add(new PropCommentLineElement(sLine.substring(PROP_COMMENT_PREF.length())));
                line[0] = null;
            } else if (sLine.startsWith(PROP_INFO)) {
                lpe.add(new PropInfoLineElement(sLine.substring(PROP_INFO.length())));
                line[0] = null;
            } else if (StringUtil.isEmptyString(sLine) ||
                    StringUtil.startsWithTrim(sLine, '#') || StringUtil.startsWithTrim(sLine, '!')) {
                break;
            } else {
                found = true;
            }
        }
        if (found) {
            final StringBuffer sb = new StringBuffer();
            final List<String> lines = readAVLines(in, line, sb, null, null);
            final String[] av = convertAV(sb.toString());
            final String key = av[0];
            final String value = av[1];
            // A property on one physical line is kept only as key and value and is serialized
            // again on store, so 'a : b' is written back as 'a=b'. A multi-line property keeps its
            // raw lines so its layout can be reproduced.
            if (lines.size() <= 1) {
                lpe.add(new PropLineElement(key, value));
            } else {
                lpe.add(new PropLinesElement(lines, key, value));
            }
            // Bypasses the overridden put, the loaded element is registered by addLPE.
            super.put(key, value);
        }
        return lpe;
    }

    /**
     * <code>line</code> contain the first line of the property, put all lines for the array.
     * @param in
     * @param line
     * @return the next property
     * @throws IOException
     */
    private LoadedPropElement nextRemProp(final BufferedReader in, final String[] line) throws IOException {
        // Works like nextProp for removed entries: comment and info lines marked '##??# ' and
        // '##??I ', then a '##?? ' property whose continuation lines carry '##?+ '. Every element
        // is created as removed and the value is not put into the table. It survives only as text
        // unless the live value later matches it.
        final LoadedPropElement lpe = new LoadedPropElement();
        boolean found = false;
        while (!found && nextLine(in, line)) {
            String sLine = line[0];
            if (sLine.startsWith(REM_PROP_COMMENT)) {
                lpe.add(new PropCommentLineElement(sLine.substring(REM_PROP_COMMENT.length()), true));
                line[0] = null;
            } else if (sLine.startsWith(REM_PROP_INFO)) {
                lpe.add(new PropInfoLineElement(sLine.substring(REM_PROP_INFO.length()), true));
                line[0] = null;
            } else if (!sLine.startsWith(REM_PROP_PREF)) {
                break;
            } else {
                found = true;
            }
        }
        if (found) {
            final StringBuffer sb = new StringBuffer();
            final List<String> lines = readAVLines(in, line, sb, REM_PROP_PREF, REM_PROP_CNT_PREF);
            final String[] av = convertAV(sb.toString());
            final String key = av[0];
            final String value = av[1];
            if (lines.size() <= 1) {
                lpe.add(new PropLineElement(key, value, true));
            } else {
                lpe.add(new PropLinesElement(lines, key, value, true));
            }
        }
        return lpe;
    }

    private void addLPE(final ElementContainer container, final LoadedPropElement lpe) {
        // A group with a key goes into the container as one element and is recorded in that key's
        // PropElement, so the PropElement sees every loaded occurrence, including removed and
        // commented ones. A group without a key holds only comment or info lines. These are added
        // one by one and written with their own prefixes.
        if (lpe.key != null) {
            container.add(lpe);
            PropElement pe = props.get(lpe.key);
            if (pe == null) {
                pe = new PropElement(lpe.key);
                props.put(lpe.key, pe);
            }
            pe.addPE(lpe);
        } else {
            container.addAll(lpe.elements);
        }
    }

    private boolean isItPossibleCommentedProp(final String line) {
        // Decides whether a '#' or '!' line is a commented-out property. Scanning starts at index
        // 1, past the comment char, and the key must end at an unescaped '=' or at blanks followed
        // by '='. A ':' separator, or no separator at all, gives false. Examples: '#timeout=30'
        // and '#timeout = 30' are true; '#timeout: 30' and '# see notes' are false.
        boolean ok = false;
        boolean hasSep = false;
        boolean precedingBackslash = false;
        final int len = line.length();
        int i;
        for (i = 1; i < len; i++) {
            final char c = line.charAt(i);
            if ((c == '=' || c == ':') && !precedingBackslash) {
                hasSep = true;
                ok = (c == '=');
                i++;
                break;
            }
            if ((c == ' ' || c == '\t' || c == '\f') && !precedingBackslash) {
                i++;
                break;
            }
            if (c == '\\') {
                precedingBackslash = !precedingBackslash;
            } else {
                precedingBackslash = false;
            }
        }
        if (hasSep) {
            return ok;
        }
        while (i < len) {
            final char c = line.charAt(i);
            if (c == ' ' || c == '\t' || c == '\f') {
                i++;
            } else {
                if (!hasSep && (c == '=' || c == ':')) {
                    return c == '=';
                } else {
                    break;
                }

            }
        }
        return false;
    }

    private void load0(final BufferedReader in) throws IOException {
        // Dispatches each line by its first chars. Branches that hand the line to a parser
        // 'continue', because that parser has consumed its lines and left the next unread one in
        // line[0]. The other branches fall through to clear line[0].
        final JListElementContainer mainList = new JListElementContainer(lines);
        ElementContainer container = mainList;
        final String[] line = new String[1];
        while (nextLine(in, line)) {
            String sLine = line[0];
            // A zero-length line gets the shared empty element. Other lines that
            // StringUtil.isEmptyString accepts keep their own text.
            if (sLine.isEmpty()) {
                container.add(ELEMENT_EMPTY_LINE);
            } else if (StringUtil.isEmptyString(sLine)) {
                container.add(new LineElement(sLine));
            } else if (sLine.charAt(0) == '#') {
                if (sLine.startsWith(SECTION_START)) {
                    final Section section = nextSection(in, line);
                    // Move the content of a previous non-main container into the main list if it allows it.
                    if (container != mainList) {
                        if (container.canBeElement()) {
                            mainList.add(container.asElement());
                        } else if (container.canBeElements()) {
                            mainList.addAll(container.asElements());
                        }
                    }
                    // A section left without an end marker ends here, and the following lines go
                    // into the new section until an end marker returns them to the main list.
                    container = section;
                    // line[0] already holds the next unprocessed line.
                    continue;
                } else if (sLine.startsWith(SECTION_END)) {
                    container = mainList;
                } else {
                    // Property comment and info lines begin with '#' but start a property group,
                    // and nextProp consumes them together with the property that follows.
                    if (sLine.startsWith(PROP_COMMENT_PREF) || sLine.startsWith(PROP_INFO)) {
                        final LoadedPropElement lpe = nextProp(in, line);
                        addLPE(container, lpe);
                        continue;
                    } else if (sLine.startsWith(REM_PROP_COMMENT) || sLine.startsWith(REM_PROP_INFO) || sLine.startsWith(REM_PROP_PREF)) {
                        final LoadedPropElement lpe = nextRemProp(in, line);
                        addLPE(container, lpe);
                        continue;
                    } else if (isItPossibleCommentedProp(sLine)) {
                        // A commented-out property such as '#timeout=30' is loaded as a removed
                        // element with '#' as its removal prefix, and its continuation lines must
                        // start with '#' too. If the live value later equals its value, store
                        // writes it uncommented; otherwise it is written back with its '#'.
                        final LoadedPropElement lpe = new LoadedPropElement();
                        final StringBuffer sb = new StringBuffer();
                        final List<String> lines = readAVLines(in, line, sb, "#", "#");
                        final String[] av = convertAV(sb.toString());
                        final String key = av[0];
                        final String value = av[1];
                        if (lines.size() <= 1) {
                            lpe.add(new CommentedPropLineElement(key, value, "#"));
                        } else {
                            lpe.add(new CommentedPropLinesElement(lines, key, value, "#"));
                        }
                        addLPE(container, lpe);
                        continue;
                    } else {
                        container.add(new LineElement(sLine));
                    }
                }
            } else if (sLine.charAt(0) == '!') {
                if (isItPossibleCommentedProp(sLine)) {
                    // Same as the '#' case, with '!' kept as the removal prefix and required on
                    // every continuation line.
                    final LoadedPropElement lpe = new LoadedPropElement();
                    final StringBuffer sb = new StringBuffer();
                    final List<String> lines = readAVLines(in, line, sb, "!", "!");
                    final String[] av = convertAV(sb.toString());
                    final String key = av[0];
                    final String value = av[1];
                    if (lines.size() <= 1) {
                        lpe.add(new CommentedPropLineElement(key, value, "!"));
                    } else {
                        lpe.add(new CommentedPropLinesElement(lines, key, value, "!"));
                    }
                    addLPE(container, lpe);
                    continue;
                } else {
                    container.add(new LineElement(sLine));
                    line[0] = null;
                }
            } else if (StringUtil.startsWithTrim(sLine, '#') || StringUtil.startsWithTrim(sLine, '!')) {
                // An indented comment line is kept as it is, not read as a property.
                container.add(new LineElement(sLine));
            } else {
                final LoadedPropElement lpe = nextProp(in, line);
                addLPE(container, lpe);
                continue;
            }
            line[0] = null;
        }
        // Section.write always ends a section with its end marker followed by one blank line. A
        // blank plain line directly after a top-level section is therefore dropped here; otherwise
        // each load and store cycle would add another blank line. The exact-class check keeps prop
        // comment and info lines, which are LineElement subclasses.
        boolean bsect = false;
        final Iterator<Element> it = lines.iterator();
        while (it.hasNext()) {
            final Element element = it.next();
            if (bsect) {
                bsect = false;
                if (LineElement.class.equals(element.getClass())) {
                    final LineElement le = (LineElement) element;
                    if (StringUtil.isEmptyString(le.line)) {
                        it.remove();
                        continue;
                    }
                }
            }
            if (element instanceof Section) {
                bsect = true;
            }
        }
    }

    @Override
    public synchronized Object put(final Object key, final Object value) {
        // Every put, including the one made by Properties.setProperty, ensures a PropElement for
        // the key and clears a comment set earlier by setProperty(key, value, comment). Keys must
        // be Strings, because the casts below require it.
        final Object rval = super.put(key, value);
        PropElement pe = props.get((String) key);
        if (pe == null) {
            pe = new PropElement((String) key);
            props.put((String) key, pe);
        } else {
            pe.setComment(null);
        }
        // Under a current section the PropElement is also added to it, so store writes the value
        // there. Putting the same key twice adds it twice, and the written set makes sure it is
        // output once.
        final Section section = tlSection.get();
        if (section != null) {
            section.add(pe);
        }
        return rval;
    }

    protected synchronized Section addSection(final String name, final String comment, final String info, final boolean old) {
        // Reuses the last top-level element when it is a section with the same name and an equal
        // comment. Two null comments count as equal, and info is not compared. Example:
        // startSection('db', null) twice in a row gives one section, while startSection('db', 'x')
        // after it creates a second 'db' section chained after the first.
        if (!lines.isEmpty()) {
            final Element e = lines.get(lines.size() - 1);
            if (e instanceof Section) {
                final Section s = (Section) e;
                if (s.name.equals(name)) {
                    if ((s.comment == null && comment == null) || (s.comment != null && s.comment.equals(comment))) {
                        return s;
                    }
                }
            }
        }
        final Section section = new Section(name, comment, info);
        // old is true only for sections read by load. A section from startSection can get an
        // 'Added by' header when stored.
        section.old = old;
        // The first section of a name is registered in sections; later ones are appended to its
        // chain so name lookups reach all of them.
        final Section topSection = sections.get(name);
        if (topSection == null) {
            sections.put(name, section);
        } else {
            topSection.addChainSection(section);
        }
        lines.add(section);
        return section;
    }

    /**
     * Start a section. If the last element is a section with the given name and comment, that one is used.
     * @param name the name of the section to use.
     * @param comment the comment of that section, can be <code>null</code>.
     */
    public synchronized void startSection(final String name, final String comment) {
        // Sections started here are new (old=false), and the current section applies only to the
        // calling thread.
        final Section section = addSection(name, comment, null, false);
        tlSection.set(section);
    }

    /**
     * End the current section.
     */
    public void endSection() {
        // Only clears this thread's current section, so it is not synchronized. Later puts from
        // this thread no longer go into a section.
        tlSection.remove();
    }

    /**
     * Like <code>setProperty</code> in <code>Properties</code>, additionally add a documenting comment.
     * @param key
     * @param value
     * @param comment
     * @return 
     */
    public synchronized Object setProperty(String key, String value, String comment) {
        // put makes the PropElement and clears its comment, so the comment is set after it.
        final Object rval = super.setProperty(key, value);
        // props.get cannot return null here, because put has just created or found the entry for
        // key.
        props.get(key).setComment(comment);
        return rval;
    }

    /**
     * Remove the property and add the <code>value</code> to the file as removed, unless a loaded element
     * of the key already has that value.
     * @param key
     * @param value 
     */
    public synchronized void addRemovedProperty(String key, String value) {
        // The live value is removed, but the props entry stays, so earlier loaded occurrences can
        // still be checked below.
        remove(key);
        PropElement pe = props.get(key);
        if (pe != null) {
            if (pe.loaded != null) {
                for (LoadedPropElement lpe : pe.loaded) {
                    // Each loaded occurrence is compared with value, removed or not, so one value
                    // is not marked removed twice.
                    if (lpe.equalValue(value)) {
                        return; // This value has already added, do not add more than once.
                    }
                }
            }
        } else {
            pe = new PropElement(key);
            props.put(key, pe);
        }
        // The new removed line is registered with the key's PropElement like a loaded one, so a
        // later call with the same value returns early above.
        final LoadedPropElement lpe = new LoadedPropElement();
        final PropLineElement ple = new PropLineElement(key, value, true);
        lpe.add(ple);
        pe.addPE(lpe);
        // Inside a section only the property line is added, and it is always written as removed.
        // Outside a section the whole group goes to the top level, where LoadedPropElement.write
        // restores it if the live value returns to this value.
        final Section section = tlSection.get();
        if (section != null) {
            section.add(ple);
        } else {
            lines.add(lpe);
        }
    }

    /**
     * Get the sections of the configuration.
     * @return the <code>Set</code> of the name of the sections
     * @see #removeSection(String)
     * @see #getKeysOfSection(String)
     */
    public Set<String> getSections() {
        final Set<String> v;
        synchronized (this) {
            // Copied under the lock, so callers can iterate the result while other threads add
            // sections.
            v = new HashSet<String>(sections.keySet());
        }
        return v;
    }

    /**
     * Get the keys defined in a section.
     * @param sectionName the name of the section
     * @return the <code>Set</code> of the key of the elements of the section.
     * @see #getSections()
     * @see #removeSection(String)
     */
    public Set<String> getKeysOfSection(final String sectionName) {
        final Set<String> keys = new HashSet<String>();
        synchronized (this) {
            Section s = sections.get(sectionName);
            // Walks every same-named section in the chain. Keys come from each PElement directly
            // in a section: live entries, loaded groups (including removed or commented ones) and
            // lines added by addRemovedProperty.
            while (s != null) {
                for (Element e : s.lines) {
                    if (e instanceof PElement) {
                        keys.add(((PElement) e).getKey());
                    }
                }
                s = s.next;
            }
        }
        return keys;
    }

    /**
     * Remove all properties with a key given by the keys of the section.
     * When saving, the deleted keys are noted in the section info.
     * @param sectionName the name of the section to remove
     * @see #getSections()
     * @see #getKeysOfSection(String)
     */
    public synchronized void removeSection(final String sectionName) {
        // getKeysOfSection locks this object again, which Java monitors allow. Only keys that were
        // live in the table are recorded. The sections then mark their matching elements so that
        // Section.write can list those keys as deleted.
        final Iterator<String> keys = getKeysOfSection(sectionName).iterator();
        final Set<String> rkeys = new HashSet<String>();
        while(keys.hasNext()) {
            final String key = keys.next();
            if (remove(key) != null) {
                rkeys.add(key);
            }
        }
        Section s = sections.get(sectionName);
        while (s != null) {
            s.remove(rkeys);
            s = s.next;
        }
    }
    
    @Override
    public void store(final OutputStream out, final String comments) throws IOException {
        store0(new BufferedWriter(new OutputStreamWriter(out, "8859_1")), comments, true);
    }

    @Override
    public void store(final Writer writer, final String comments) throws IOException {
        if (writer instanceof BufferedWriter) {
            store0((BufferedWriter) writer, comments, false);
        } else {
            store0(new BufferedWriter(writer), comments, false);
        }
    }

    private synchronized void store0(final BufferedWriter out, final String comments, final boolean escUnicode) throws IOException {
        // Writes in two passes. First comes the layout in order, with each element deciding from
        // the live table whether it is unchanged, removed or restored. Then come live keys that no
        // layout element wrote, in props order, under one '# Added by' header. writtenProps holds
        // the keys already written as live, so each key is output once as live; written holds
        // element instances, so shared ones are output once.
        final BufElementWriter writer = new BufElementWriter(out);
        if (comments !=  null) {
            writeComment(writer, comments, "#");
        }
        final Set<String> keys = new HashSet<String>();
        for(Object oKey : this.keySet()) {
            keys.add((String) oKey);
        }
        final String info = getSaverInfo();
        final Set<String> writtenProps = new HashSet<String>();
        final Set<Element> written = new HashSet<Element>();
        final boolean[] options = {escUnicode, false};
        for(final Element line : lines) {
            line.write(writer, written, writtenProps, info, options);
        }
        // What remains are live keys that no layout element wrote, e.g. keys put outside any
        // section that were not in the loaded file.
        keys.removeAll(writtenProps);
        for (final Map.Entry<String, PropElement> entry : props.entrySet()) {
            final String key = entry.getKey();
            if (!keys.contains(key)) {
                continue;
            }
            if (!options[1]) {
                out.write("# Added by ");
                // String.valueOf prints 'null' when getSaverInfo is not overridden.
                out.write(String.valueOf(info));
                out.newLine();
                options[1] = true;
            }
            final PropElement pe = entry.getValue();
            pe.write(writer, written, writtenProps, info, options);
        }
        // Flushes but does not close, so the caller's stream stays open.
        out.flush();
    }

    private static String convertComments(final String comments, final String pref) {
        final StringBuilder sb = new StringBuilder();
        sb.append(pref);
        final int len = comments.length();
        int current = 0;
        int last = 0;
        final char[] uu = new char[6];
        uu[0] = '\\';
        uu[1] = 'u';
        while (current < len) {
            final char c = comments.charAt(current);
            if (c > '\u00ff' || c == '\n' || c == '\r') {
                if (last != current) {
                    sb.append(comments.substring(last, current));
                }
                if (c > '\u00ff') {
                    uu[2] = HEX_DIGIT[(c >> 12) & 0xf];
                    uu[3] = HEX_DIGIT[(c >>  8) & 0xf];
                    uu[4] = HEX_DIGIT[(c >>  4) & 0xf];
                    uu[5] = HEX_DIGIT[ c        & 0xf];
                    sb.append(new String(uu));
                } else {
                    sb.append('\n');
                    if (c == '\r' &&
                            current != len - 1 &&
                            comments.charAt(current + 1) == '\n') {
                        current++;
                    }
                    // A trailing newline still gets pref, so 'a\n' with pref '#' gives two lines,
                    // '#a' and '#'.
                    if (current == len - 1 ||
                            (comments.charAt(current + 1) != '#' &&
                            comments.charAt(current + 1) != '!')) {
                        sb.append(pref);
                    } else {
                        if (!"#".equals(pref)) {
                            sb.append(pref);
                            current++;
                        }
                    }
                }
                last = current + 1;
            }
            current++;
        }
        if (last != current) {
            sb.append(comments.substring(last, current));
        }
        return sb.toString();
    }

    private static void writeComment(final ElementWriter out, final String comments, final String pref)
            throws IOException {
        // Splits the text at the newlines convertComments produced, so each piece goes through
        // writeLine and ends with the writer's own line separator.
        final String scom = convertComments(comments, pref);
        int start = 0;
        int index = scom.indexOf('\n', start);
        while (index != -1) {
            out.writeLine(scom.substring(start, index));
            start = index + 1;
            index = scom.indexOf('\n', start);
        }
        out.writeLine(scom.substring(start));
    }

    /**
     * Not supported in this subclass.
     */
    @Override
    public synchronized void loadFromXML(InputStream in) throws IOException,
            InvalidPropertiesFormatException {
        // Always throws UnsupportedOperationException; only the line format is read.
        throw new UnsupportedOperationException();
    }

    /*
     * Converts chars to escaped unicode
     * and escapes the special chars.
     */
    private static String saveConvert(final String str, final boolean escapeSpace,
            final boolean escapeUnicode) {
        int len = str.length();
        int bufLen = len * 2;
        // len*2 turns negative for strings longer than about a billion chars, and the capacity is
        // then capped.
        if (bufLen < 0) {
            bufLen = Integer.MAX_VALUE;
        }
        final StringBuilder sb = new StringBuilder(bufLen);

        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            // Chars from '>' to '}' need no escaping except the backslash
            if (c > '=' && c < '~') {
                if (c == '\\') {
                    sb.append('\\');
                }
                sb.append(c);
                continue;
            }
            switch (c) {
                case ' ':               // 0x20
                    if (i == 0 || escapeSpace) {
                        // Without escapeSpace only a leading space is escaped.
                        sb.append('\\');
                    }
                    sb.append(' ');
                    break;
                case '#':               // 0x23
                case '=':               // 0x3D
                case ':':               // 0x3A
                case '!':               // 0x21
                    // These chars would be read as comment markers or separators, so they are
                    // escaped wherever they occur.
                    sb.append('\\');
                    sb.append(c);
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                default:
                    // Control chars below 0x20 are always escaped. Chars above 0x7E are escaped
                    // only when escapeUnicode is set, which is the case for store(OutputStream).
                    if (c < ' ' || (c > '\u007e' && escapeUnicode)) {
                        sb.append('\\');
                        sb.append('u');
                        sb.append(HEX_DIGIT[(c >> 12) & 0xF]);
                        sb.append(HEX_DIGIT[(c >> 8) & 0xF]);
                        sb.append(HEX_DIGIT[(c >> 4) & 0xF]);
                        sb.append(HEX_DIGIT[c & 0xF]);
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * One piece of the layout. write receives the writer, the element instances already written in
     * this store, the keys already written as live, the saver info text and store0's shared
     * options array.
     */
    private static interface Element {
        void write(ElementWriter out, Set<Element> written, Set<String> writtenProps, String info, boolean[] options) throws IOException;
    }

    /**
     * An element tied to a property key. remove reports whether removeSection should record the
     * element in the section's removed set.
     */
    private static interface PElement extends Element {
        String getKey();
        /**
         * Remove the associated property by the PElement
         * @return <code>true</code> if removed
         */
        boolean remove();
    }

    /**
     * A line of a loaded property group. LoadedPropElement switches all lines of a group between
     * live and removed together.
     */
    private static interface CommonPropLineElement extends Element {
        boolean isDeleted();
        void delete();
        void undelete();
    }

    /**
     * A target that load0 adds elements to: the top-level list, a Section or a LoadedPropElement.
     * The can and as methods describe whether a container's content could be moved into the main
     * list as one element or as several.
     */
    private static interface ElementContainer {
        void add(final Element line);
        void addAll(final List<? extends Element> lines);
        boolean canBeElement();
        Element asElement();
        boolean canBeElements();
        List<Element> asElements();
    }

    private abstract static class AbstractElementContainer implements ElementContainer {

        protected final List<Element> elements = new LinkedList<Element>();

        @Override
        public void add(final Element line) {
            elements.add(line);
        }

        @Override
        public void addAll(final List<? extends Element> lines) {
            elements.addAll(lines);
        }
    }

    /**
     * The output used by elements. The key-tagged methods write a line like writeLine does, but
     * they let SectionElementWriter record which keys were deleted, undeleted, modified or added.
     * BufElementWriter ignores the key.
     */
    private static interface ElementWriter {
        void write(final String content) throws IOException;
        void writeLine(final String line) throws IOException;
        void writeDeleteKey(final String key, final String line) throws IOException;
        void writeUndeleteKey(final String key, final String line) throws IOException;
        void writeDeleteKeys(final String key, final String firstRemPref, final String cntRemPref, final List<String> lines) throws IOException;
        void writeUndeleteKeys(final String key, final List<String> lines) throws IOException;
        void writeDeleteInfo(final String key, final String line) throws IOException;
        void writeUndeleteInfo(final String key, final String line) throws IOException;
        void writeModifyInfo(final String key, final String line) throws IOException;
        void writeAddInfo(final String key, final String line) throws IOException;
    }

    /**
     * A line written back verbatim. It does not consult the written set, which is why the one
     * empty-line instance can be shared.
     */
    private static class LineElement implements Element {

        protected final String line;

        LineElement(final String line) {
            this.line = line;
        }

        @Override
        public void write(final ElementWriter out, final Set<Element> written,
                final Set<String> writtenProps, final String info, final boolean[] options) throws IOException {
            out.writeLine(line);
        }

        @Override
        public String toString() {
            return "LE: \"" + line + "\"";
        }
    }

    /**
     * A property comment or info line whose stored text excludes the prefix. The prefix written
     * depends on whether its group is currently removed.
     */
    private static abstract class AbstractCommonPropLineElement extends LineElement implements CommonPropLineElement {

        protected boolean removed;

        AbstractCommonPropLineElement(final String line) {
            this(line, false);
        }

        AbstractCommonPropLineElement(final String line, final boolean removed) {
            super(line);
            this.removed = removed;
        }

        @Override
        public boolean isDeleted() {
            return removed;
        }

        @Override
        public void delete() {
            removed = true;
        }

        @Override
        public void undelete() {
            removed = false;
        }

        protected boolean write(final ElementWriter out, final Set<Element> written,
                final Set<String> writtenProps, final String info, final boolean[] options,
                final String remPref, final String pref)
                throws IOException {
            // Returns false without writing if this instance was already written in this store.
            // The prefix and the text go out as write followed by writeLine, so they form one
            // output line.
            if (!written.add(this)) {
                return false;
            }
            if (removed) {
                out.write(remPref);
            } else {
                out.write(pref);
            }
            super.write(out, written, writtenProps, info, options);
            return true;
            
        } // AbstractCommonPropLineElement write
        
    } // AbstractCommonPropLineElement
    
    /**
     * Written with '#??# ' while live and with '##??# ' while removed.
     */
    private static class PropCommentLineElement extends AbstractCommonPropLineElement {

        PropCommentLineElement(final String line) {
            super(line);
        }

        PropCommentLineElement(final String line, final boolean removed) {
            super(line, removed);
        }

        @Override
        public void write(final ElementWriter out, final Set<Element> written,
                final Set<String> writtenProps, final String info, final boolean[] options) throws IOException {
            write(out, written, writtenProps, info, options,
                    REM_PROP_COMMENT, PROP_COMMENT_PREF);
        }

        @Override
        public String toString() {
            return "PCLE: Removed=" + removed + " \"" + line + "\"";
        }
    }

    /**
     * Written with '#??I ' while live and with '##??I ' while removed.
     */
    private static class PropInfoLineElement extends AbstractCommonPropLineElement {

        PropInfoLineElement(final String line) {
            super(line);
        }

        PropInfoLineElement(final String line, final boolean removed) {
            super(line, removed);
        }

        @Override
        public void write(final ElementWriter out, final Set<Element> written,
                final Set<String> writtenProps, final String info, final boolean[] options) throws IOException {
            write(out, written, writtenProps, info, options,
                    REM_PROP_INFO, PROP_INFO);
        }

        @Override
        public String toString() {
            return "PILE: Removed=" + removed + " \"" + line + "\"";
        }
    }

    /**
     * One physical property line. origRemoved is the state it was loaded or created with and never
     * changes, while removed is its current state. Comparing the two at write time selects a
     * tracked delete or undelete call instead of a plain line.
     */
    private static class PropLineElement implements CommonPropLineElement, PElement {

        protected final String key;
        protected final String value;
        protected final boolean origRemoved;
        private boolean removed;

        PropLineElement(final String key, final String value) {
            this(key, value, false);
        }

        PropLineElement(final String key, final String value, final boolean removed) {
            this.key = key;
            this.value = value;
            this.removed = removed;
            this.origRemoved = removed;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public boolean remove() {
            // removeSection never records a bare property line.
            return false;
        }

        @Override
        public boolean isDeleted() {
            return removed;
        }

        @Override
        public void delete() {
            removed = true;
        }

        @Override
        public void undelete() {
            removed = false;
        }

        @Override
        public void write(final ElementWriter out, final Set<Element> written,
                final Set<String> writtenProps, final String info, final boolean[] options)
                throws IOException {
            if (!written.add(this)) {
                return;
            }
            // A live line whose key was already written as live earlier in this store is written
            // as removed, which keeps one live value per key in the file.
            boolean removed = this.removed;
            if (!removed) {
                if (writtenProps.contains(key)) {
                    removed = true;
                }
            }
            if (!removed) {
                writtenProps.add(key);
            }
            writeImpl(out, options, removed);
        } // PropLineElement write

        protected String getRemPref() {
            return REM_PROP_PREF;
        }

        protected void writeImpl(final ElementWriter out, final boolean[] options, final boolean removed) throws IOException {
            // Example: key 'a b' with value '1' gives 'a\ b=1'. If the line was loaded live and is
            // now removed, writeDeleteKey receives '##?? a\ b=1'.
            final String skey = saveConvert(key, true, options[0]);
            final String svalue = saveConvert(value, false, options[0]);
            final String line = skey + "=" + svalue;
            if (removed != origRemoved) {
                if (removed) {
                    out.writeDeleteKey(key, getRemPref() + line);
                } else {
                    out.writeUndeleteKey(key, line);
                }
            } else {
                if (removed) {
                    out.writeLine(getRemPref() + line);
                } else {
                    out.writeLine(line);
                }
            }
        } // PropLineElement writeImpl

        @Override
        public String toString() {
            return "PLE: Removed=" + removed + " key=\"" + key + "\" value=\"" + value + "\"";
        }

    } // PropLineElement

    /**
     * A property that spanned several physical lines. lines holds them as read, without removal
     * prefixes, and they are written instead of a serialized key=value.
     */
    private static class PropLinesElement extends PropLineElement {

        protected final List<String> lines;

        PropLinesElement(final List<String> lines, final String key, final String value) {
            super(key, value);
            this.lines = lines;
        }

        PropLinesElement(final List<String> lines, final String key, final String value, final boolean removed) {
            super(key, value, removed);
            this.lines = lines;
        }

        protected String getFirstRemPref() {
            return REM_PROP_PREF;
        }

        protected String getCntRemPref() {
            return REM_PROP_CNT_PREF;
        }

        @Override
        protected void writeImpl(final ElementWriter out, final boolean[] options, final boolean removed) throws IOException {
            if (removed != origRemoved) {
                if (removed) {
                    // Removal puts '##?? ' in front of the first line and '##?+ ' in front of each
                    // continuation line, which are the prefixes readAVLines expects when
                    // reloading.
                    out.writeDeleteKeys(key, getFirstRemPref(), getCntRemPref(), lines);
                } else {
                    out.writeUndeleteKeys(key, lines);
                }
            } else {
                if (removed) {
                    String pref = getFirstRemPref();
                    for (String line : lines) {
                        out.writeLine(pref + line);
                        pref = getCntRemPref();
                    }
                } else {
                    for (String line : lines) {
                        out.writeLine(line);
                    }
                }
            }
        } // PropLinesElement writeImpl

        @Override
        public String toString() {
            return "PLsE: Removed=" + isDeleted() + " key=\"" + key + "\" value=\"" + value + "\"";
        }
        
    }

    /**
     * A property found commented out with '#' or '!'. It starts removed and uses the comment char
     * as its removal prefix, so an unchanged one is written back as '#key=value', while a restored
     * one loses the prefix.
     */
    private static class CommentedPropLineElement extends PropLineElement {
        private final String pref;

        CommentedPropLineElement(final String key, final String value, final String pref) {
            super(key, value, true);
            this.pref = pref;
        }
        
        @Override
        protected String getRemPref() {
            return pref;
        }

        @Override
        public String toString() {
            return "PLE1: Removed=" + isDeleted() + " key=\"" + key + "\" value=\"" + value + "\" pref=\"" + pref + "\"";
        }
    }

    /**
     * Multi-line form of a commented-out property. Every physical line gets the comment char,
     * matching how readAVLines read it with the same prefix for first and continuation lines.
     */
    private static class CommentedPropLinesElement extends PropLinesElement {
        private final String pref;

        CommentedPropLinesElement(final List<String> lines, final String key, final String value, final String pref) {
            super(lines, key, value, true);
            this.pref = pref;
        }

        @Override
        protected String getFirstRemPref() {
            return pref;
        }

        @Override
        protected String getCntRemPref() {
            return pref;
        }

        @Override
        public String toString() {
            return "PLsE1: Removed=" + isDeleted() + " key=\"" + key + "\" value=\"" + value + "\" pref=\"" + pref + "\"";
        }

    }

    /**
     * One occurrence of a property, loaded from the file or created by addRemovedProperty: its
     * comment and info lines followed by the property line, which is always last. Adding an
     * element after the property line, or one in a different removed state, throws.
     */
    private class LoadedPropElement implements PElement, ElementContainer {

        /**
         * Set by removeSection. A group removed that way gets no 'Removed by' info line of its
         * own, because the section's info line lists the key.
         */
        private boolean sectionRemoved = false;
        /**
         * The removed state shared by all elements of the group. It is null until the first add,
         * which fixes it.
         */
        private Boolean removed;
        private List<CommonPropLineElement> elements = new LinkedList<CommonPropLineElement>();
        private String key;

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public boolean remove() {
            // A group that is already removed is not recorded again by removeSection.
            if (removed) {
                return false;
            }
            sectionRemoved = true;
            return true;
        }

        /**
         * Valid only once the property line has been added, i.e. while key is non-null.
         */
        private PropLineElement getLast() {
            return (PropLineElement) elements.get(elements.size() - 1);
        }

        protected boolean equalValue(final String value) {
            final PropLineElement ple = getLast();
            return value.equals(ple.value);
        }

        private void delete() {
            for (CommonPropLineElement cple : elements) {
                cple.delete();
            }
        }

        private void undelete() {
            for (CommonPropLineElement cple : elements) {
                cple.undelete();
            }
        }

        /**
         * Writes every element except the property line, so an info line can be placed between the
         * comments and the property.
         */
        private void writeToLast(final ElementWriter out, final Set<Element> written,
                final Set<String> writtenProps, final String info, final boolean[] options)
                throws IOException {
            for (int i = 0; i < elements.size() - 1; i++) {
                final CommonPropLineElement cple = elements.get(i);
                cple.write(out, written, writtenProps, info, options);
            }
        }

        private void writeAll(final ElementWriter out, final Set<Element> written,
                final Set<String> writtenProps, final String info, final boolean[] options)
                throws IOException {
            for (int i = 0; i < elements.size(); i++) {
                final CommonPropLineElement cple = elements.get(i);
                cple.write(out, written, writtenProps, info, options);
            }
        }

        private void writeLast(final ElementWriter out, final Set<Element> written,
                final Set<String> writtenProps, final String info, final boolean[] options)
                throws IOException {
            getLast().write(out, written, writtenProps, info, options);
        }

        @Override
        public void write(final ElementWriter out, final Set<Element> written,
                final Set<String> writtenProps, final String info, final boolean[] options)
                throws IOException {
            if (key == null) {
                throw new IOException("Missing key");
            }
            if (!written.add(this)) {
                return;
            }
            // Restores the group when the live value equals this occurrence's value and no earlier
            // element has written the key as live; otherwise marks it removed. Example: file 'a=1'
            // with live value 2 writes '##??I  Removed by null' and then '##?? a=1', and the key's
            // PropElement writes 'a=2'.
            final boolean hasBeenWritten = writtenProps.contains(key);
            // Uses get rather than getProperty, so defaults given to the constructor never count
            // as a live value.
            final String value = (String) SectionSmartProperties.this.get(key);
            if (value != null && equalValue(value) && !hasBeenWritten) {
                // An 'Undeleted by' info line is added only when the group was removed before this
                // store.
                boolean addUndeleteInfo = removed;
                undelete();
                if (addUndeleteInfo) {
                    writeToLast(out, written, writtenProps, info, options);

                    out.writeUndeleteInfo(key,
                            PROP_INFO + " Undeleted by " + info);
                    writeLast(out, written, writtenProps, info, options);
                } else {
                    writeAll(out, written, writtenProps, info, options);
                }
                // Marks the key as written, so later occurrences and the PropElement do not write
                // it again as live.
                writtenProps.add(key);
            } else {
                boolean addRemoveInfo = !removed;
                delete();
                // Marking the group removed adds a 'Removed by' line only if it was live before
                // and was not removed through removeSection.
                if (addRemoveInfo && !sectionRemoved) {
                    writeToLast(out, written, writtenProps, info, options);

                    out.writeDeleteInfo(key,
                            REM_PROP_INFO + " Removed by " + info);
                    writeLast(out, written, writtenProps, info, options);
                } else {
                    writeAll(out, written, writtenProps, info, options);
                }
            }
        } // LoadedPropElement write

        @Override
        public void add(Element line) {
            // The property line ends the group; nextProp and nextRemProp add it last.
            if (key != null) {
                throw new IllegalStateException("Try to add element after last prop element");
            }
            final CommonPropLineElement propElement = (CommonPropLineElement) line;
            if (removed != null) {
                if (!removed.equals(propElement.isDeleted())) {
                    throw new IllegalArgumentException("Try to add property from different remove state " + removed + " " + propElement.isDeleted());
                }
            } else {
                removed = propElement.isDeleted();
            }
            // Only a property line sets the key; comment and info lines leave it null.
            if (propElement instanceof PropLineElement) {
                final String nk = ((PropLineElement) line).key;
                if (key != null && !key.equals(nk)) {
                    throw new IllegalArgumentException("Try to add property from different element");
                }
                if (key == null) {
                    key = nk;
                }
            }
            elements.add(propElement);
        }

        @Override
        public void addAll(List<? extends Element> lines) {
            for (Element element : lines) {
                add(element);
            }
        }

        @Override
        public boolean canBeElement() {
            return false;
        }

        @Override
        public boolean canBeElements() {
            // A group that collected only comment or info lines can be moved out as separate
            // elements.
            return key == null;
        }

        @Override
        public Element asElement() {
            throw new UnsupportedOperationException(
                    "Not supported yet.");
        }

        @Override
        public List<Element> asElements() {
            if (key != null) {
                throw new UnsupportedOperationException(
                        "Not supported yet.");
            }
            return new ArrayList<Element>(elements);
        }

        @Override
        public String toString() {
            return "LPE: Removed=" + removed + " key=\"" + key + "\" elements=\"" + elements;
        }
    }

    /**
     * The live side of a key. It writes key=value only when the key is in the table and not yet
     * written as live, i.e. when no loaded occurrence carried the current value. loaded lists
     * every loaded or removed occurrence and decides between a 'Modified by' and an 'Added by'
     * info line.
     */
    private class PropElement implements PElement {

        protected final String key;
        protected LinkedList<LoadedPropElement> loaded;
        private String comment;

        protected PropElement(final String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public boolean remove() {
            // Always recorded by removeSection, so a key put into a section and then removed with
            // it is listed as deleted in the section header.
            return true;
        }

        void addPE(final LoadedPropElement lpe) {
            if (loaded == null) {
                loaded = new LinkedList<LoadedPropElement>();
            }
            loaded.add(lpe);
        }

        private boolean hadProp() {
            // True if any loaded occurrence was live in the file, which makes the new value a
            // modification, e.g. file 'a=1' followed by a put of 2. A key known only from removed
            // or commented lines counts as added.
            if (loaded != null) {
                for (LoadedPropElement lpe : loaded) {
                    if (!lpe.removed) {
                        return true;
                    }
                }
            }
            return false;

        }

        private void writeInfo(final ElementWriter out, final String info)
                throws IOException {
            if (hadProp()) {
                out.writeModifyInfo(key, PROP_INFO + " Modified by " + info);
            } else {
                out.writeAddInfo(key, PROP_INFO + " Added by " + info);
            }
        }

        @Override
        public void write(final ElementWriter out, final Set<Element> written,
                final Set<String> writtenProps, final String info, final boolean[] options)
                throws IOException {
            if (!written.add(this)) {
                return;
            }
            // A loaded occurrence that matched the live value has already written the key.
            if (writtenProps.contains(key)) {
                return;
            }

            final String value = (String) SectionSmartProperties.this.get(key);
            // A key no longer in the table writes nothing here; its loaded occurrences write
            // themselves as removed.
            if (value == null) {
                return;
            }
            writtenProps.add(key);
            if (comment != null) {
                writeComment(out, comment, PROP_COMMENT_PREF);
            }
            // Skipped once a new section's or store0's 'Added by' header covers this property.
            if (!options[1]) {
                writeInfo(out, info);
            }
            final String skey = saveConvert(key, true, options[0]);
            final String svalue = saveConvert(value, false, options[0]);
            out.writeLine(skey + "=" + svalue);
        }

        private void setComment(String comment) {
            this.comment = comment;
        }

        @Override
        public String toString() {
            return "PE: key=\"" + key + "\" loaded=" + loaded;
        }
    }

    /**
     * A named block between start and end markers, with its own element list. comment and info
     * come from the marker lines after the start line, and removed holds the elements marked by
     * removeSection. old separates a loaded section from one started by startSection, and next
     * chains further sections with the same name.
     */
    private static class Section implements Element, ElementContainer {

        private final String name;
        private final String comment;
        private final String info;
        private final List<Element> lines = new ArrayList<Element>();
        private final Set<PElement> removed = new HashSet<PElement>();
        private boolean old;
        private Section next;

        Section(final String name, final String comment, final String info) {
            this.name = name;
            this.comment = comment;
            this.info = info;
        }

        @Override
        public void add(final Element line) {
            lines.add(line);
        }

        @Override
        public void addAll(final List<? extends Element> lines) {
            this.lines.addAll(lines);
        }

        private void addChainSection(final Section section) {
            // Appends at the end of the chain, so getKeysOfSection and removeSection visit
            // same-named sections in creation order.
            Section p = this;
            while (p.next != null) {
                p = p.next;
            }
            section.next = null;
            p.next = section;
        }

        @Override
        public void write(final ElementWriter out, final Set<Element> written,
                final Set<String> writtenProps, final String info, final boolean[] options)
                throws IOException {
            // A new section claims the 'Added by' header, and with it options[1], before writing
            // its content, so the properties inside get no info lines of their own.
            boolean toWriteInfo = false;
            if (!old && !options[1]) {
                toWriteInfo = true;
                options[1] = true;
            }
            // Content is rendered into a buffer first, so an empty section can be dropped and the
            // header can list the key changes collected while writing.
            final SectionElementWriter sew = new SectionElementWriter();
            for (Element element : lines) {
                element.write(sew, written, writtenProps, info, options);
            }
            sew.flush();
            sew.close();
            final String innerContent = sew.sw.toString();
            if (StringUtil.isEmptyString(innerContent)) {
                if (toWriteInfo) {
                    // An empty new section gives the header back, so a later element can write it.
                    options[1] = false;
                }
                return; // Section is empty, it is not written.
            }
            if (toWriteInfo) {
                out.writeLine("# Added by " + info);
                out.writeLine("");
            }
            // nextSection reads this back by stripping the blank after the marker.
            out.writeLine(SECTION_START + " " + name);
            if (comment != null) {
                // Each comment line becomes one '#?# ' line, reversing the newline joining done by
                // nextSection.
                String[] split = comment.split("\n");
                for (String s : split) {
                    out.writeLine(SECTION_COMMENT_PREF + s);
                }
            }
            if (this.info != null) {
                String[] split = this.info.split("\n");
                for (String s : split) {
                    out.writeLine(SECTION_COMMENT_INFO + s);
                }
            }
            final Set<String> mod = new HashSet<String>();
            final Set<String> del = new HashSet<String>();
            final Set<String> add = new HashSet<String>();
            // Classifies keys. Keys with a modify info stay modified, and a key that was both
            // deleted (old line removed) and added (new line written) also counts as modified.
            // Other deleted keys count as deleted, and other added keys as added. Keys removed by
            // removeSection that are not otherwise listed count as deleted. Keys are listed in
            // HashSet order, which is not fixed.
            mod.addAll(sew.modifyKeys);
            for (String key : sew.deletedKeys) {
                if (!mod.contains(key)) {
                    if (sew.addKeys.contains(key)) {
                        mod.add(key);
                    } else {
                        del.add(key);
                    }
                }
            }
            for (String key : sew.addKeys) {
                if (!mod.contains(key)) {
                    add.add(key);
                }
            }
            if (!removed.isEmpty()) {
                for (PElement pe : removed) {
                    final String key = pe.getKey();
                    if (!(mod.contains(key) || add.contains(key))) {
                        del.add(key);
                    }
                }
            }
            if (!add.isEmpty()) {
                final StringBuilder sb = new StringBuilder();
                for (String key : add) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(key);
                }
                // The text after the prefix starts with a blank, e.g. '#?I  Added by null added
                // keys a, b'.
                out.writeLine(SECTION_COMMENT_INFO + " Added by " + info + " added keys " + sb.toString());
            }
            if (!del.isEmpty()) {
                final StringBuilder sb = new StringBuilder();
                for (String key : del) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(key);
                }
                out.writeLine(SECTION_COMMENT_INFO + " Deleted by " + info + " deleted keys " + sb.toString());
            }
            if (!mod.isEmpty()) {
                final StringBuilder sb = new StringBuilder();
                for (String key : mod) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(key);
                }
                out.writeLine(SECTION_COMMENT_INFO + " Modified by " + info + " modified keys " + sb.toString());
            }
            // innerContent already ends with a line separator, so a plain write comes before the
            // end marker.
            out.write(innerContent);
            out.writeLine(SECTION_END);
            // This is the blank line that load0 removes after a top-level section on the next
            // load.
            out.writeLine("");
        } // Section write
        
        @Override
        public boolean canBeElement() {
            return false;
        }
        
        @Override
        public boolean canBeElements() {
            return false;
        }
        
        @Override
        public Element asElement() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        
        @Override
        public List<Element> asElements() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        
        @Override
        public String toString() {
            return "Section: \"" + name + "\" comment=\"" + comment + "\" old=" + old + " lines" + lines + " next=" + next;
        }

        private void remove(Set<String> rkeys) {
            // Only elements directly in this section whose remove() returns true are recorded. A
            // PropLineElement declines, and so does a LoadedPropElement that is already removed.
            if (rkeys.isEmpty()) {
                return;
            }
            for(Element e : lines) {
                if (e instanceof PElement) {
                    final PElement pe = (PElement) e;
                    if (!rkeys.contains(pe.getKey())) {
                        continue;
                    }
                    if (pe.remove()) {
                        removed.add(pe);
                    }
                }
            }
        }
    }

    /**
     * Lets load0 treat the top-level list like a section: adds go straight into the wrapped list,
     * which is the outer object's lines.
     */
    private static class JListElementContainer implements ElementContainer {
        private final List<Element> list;

        JListElementContainer(final List<Element> list) {
            this.list = list;
        }

        @Override
        public void add(final Element line) {
            list.add(line);
        }

        @Override
        public void addAll(final List<? extends Element> lines) {
            list.addAll(lines);
        }
        
        @Override
        public boolean canBeElement() {
            return false;
        }
        
        @Override
        public boolean canBeElements() {
            return false;
        }
        
        @Override
        public Element asElement() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        
        @Override
        public List<Element> asElements() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        
    }

    private static abstract class AbstractElementWriter implements ElementWriter {

        @Override
        public void writeDeleteKeys(final String key, final String firstRemPref, final String cntRemPref, final List<String> lines)
                throws IOException {
            // Every line goes through writeDeleteKey with the same key, so a multi-line removal
            // counts as one deleted key.
            final Iterator<String> it = lines.iterator();
            if (it.hasNext()) {
                writeDeleteKey(key, firstRemPref + it.next());
            }
            while (it.hasNext()) {
                writeDeleteKey(key, cntRemPref + it.next());
            }
        }

        @Override
        public void writeUndeleteKeys(final String key, final List<String> lines) throws IOException {
            for (String line : lines) {
                writeUndeleteKey(key, line);
            }
        }

    }

    /**
     * Writes straight to the store's BufferedWriter. Key-tagged lines are plain lines here,
     * because top-level output keeps no key summary.
     */
    private static class BufElementWriter extends AbstractElementWriter {

        private final BufferedWriter out;

        BufElementWriter(final BufferedWriter out) {
            super();
            this.out = out;
        }

        @Override
        public void write(final String content) throws IOException {
            out.write(content);
        }

        @Override
        public void writeLine(final String line) throws IOException {
            out.write(line);
            out.newLine();
        }

        @Override
        public void writeDeleteKey(final String key, final String line) throws IOException {
            writeLine(line);
        }

        @Override
        public void writeUndeleteKey(final String key, final String line) throws IOException {
            writeLine(line);
        }

        @Override
        public void writeDeleteInfo(final String key, final String line) throws IOException {
            writeLine(line);
        }

        @Override
        public void writeUndeleteInfo(final String key, final String line) throws IOException {
            writeLine(line);
        }

        @Override
        public void writeModifyInfo(final String key, final String line) throws IOException {
            writeLine(line);
        }

        @Override
        public void writeAddInfo(final String key, final String line) throws IOException {
            writeLine(line);
        }

    }

    /**
     * Collects one section's output in a StringWriter and records, per kind, keys that were
     * deleted, undeleted, modified or added. Section.write reads these sets for its header.
     */
    private static class SectionElementWriter extends AbstractElementWriter {

        protected final StringWriter sw;
        protected final BufferedWriter out;
        /**
         * Equals the number of the four key sets that hold exactly one key: a set's first key
         * raises it, its second lowers it, and sets never shrink. While it is above zero, output
         * is queued in items. Whenever it is zero the queue is empty, so output order follows call
         * order.
         */
        private int needLater = 0;
        private final List<LItem> items = new LinkedList<LItem>();
        protected final Set<String> deletedKeys = new HashSet<String>();
        protected final Set<String> undeletedKeys = new HashSet<String>();
        protected final Set<String> modifyKeys = new HashSet<String>();
        protected final Set<String> addKeys = new HashSet<String>();

        protected SectionElementWriter() {
            super();
            sw = new StringWriter();
            out = new BufferedWriter(sw);
        }

        protected void ioWriteLine(final String line) throws IOException {
            out.write(line);
            out.newLine();
        }

        @Override
        public void write(final String content) throws IOException {
            if (needLater == 0) {
                out.write(content);
            } else {
                items.add(new LItem() {
                    @Override
                    public boolean write() throws IOException {
                        out.write(content);
                        return true;
                    }

                    @Override
                    public void flush() throws IOException {
                        out.write(content);
                    }
                });
            }
        }

        @Override
        public void writeLine(final String line) throws IOException {
            if (needLater == 0) {
                ioWriteLine(line);
            } else {
                items.add(new LineItem(line));
            }
        }

        /**
         * Writes queued items from the front and stops at the first one that cannot be written
         * yet, which is a RestLineItem whose set holds fewer than two keys, so order is kept.
         */
        private void writeOld() throws IOException {
            Iterator<LItem> it = items.iterator();
            while (it.hasNext()) {
                final LItem item = it.next();
                if (!item.write()) {
                    break;
                }
                it.remove();
            }
        }

        protected void writeLine(final Set<String> keys, final String key, final String line) throws IOException {
            // Adds key to its set, updates needLater on the set's first and second key, and then
            // writes or queues the line. A repeated key changes nothing, e.g. two lines deleting
            // 'a' leave deletedKeys with one key.
            final int os = keys.size();
            keys.add(key);
            final int ns = keys.size();
            if (os == 1 && ns == 2) {
                needLater--;
                writeOld();
            } else if (os == 0 && ns == 1) {
                needLater++;
            }
            if (needLater == 0) {
                ioWriteLine(line);
            } else {
                items.add(new LineItem(line));
            }
        }

        protected void writeLine(final Set<String> keys, final String key, final LItem item) throws IOException {
            final int os = keys.size();
            keys.add(key);
            final int ns = keys.size();
            if (os == 1 && ns == 2) {
                needLater--;
                writeOld();
            } else if (os == 0 && ns == 1) {
                needLater++;
            }
            if (needLater == 0) {
                if (!item.write()) {
                    // An item that refuses to be written while nothing is pending fails the store
                    // with an IOException.
                    throw new IOException();
                }
            } else {
                items.add(item);
            }
        }

        @Override
        public void writeDeleteKey(final String key, final String line) throws IOException {
            writeLine(deletedKeys, key, line);
        }

        @Override
        public void writeUndeleteKey(final String key, final String line) throws IOException {
            writeLine(undeletedKeys, key, line);
        }

        private void writeInfo(final Set<String> keys, final String key, final String line) throws IOException {
            // When nothing is pending and the set already holds two or more keys, the line is
            // written at once without touching the set. Otherwise it goes through writeLine as a
            // RestLineItem.
            if (needLater == 0 && keys.size() > 1) {
                ioWriteLine(line);
            } else {
                writeLine(keys, key, new RestLineItem(keys, line));
            }
        }

        @Override
        public void writeDeleteInfo(final String key, final String line) throws IOException {
            writeInfo(deletedKeys, key, line);
        }

        @Override
        public void writeUndeleteInfo(final String key, final String line) throws IOException {
            writeInfo(undeletedKeys, key, line);
        }

        @Override
        public void writeModifyInfo(final String key, final String line) throws IOException {
            writeInfo(modifyKeys, key, line);
        }

        @Override
        public void writeAddInfo(final String key, final String line) throws IOException {
            writeInfo(addKeys, key, line);
        }

        private void flush() throws IOException {
            // Writes every queued item whatever its condition, so nothing is left behind.
            // Section.write calls this before reading the buffer.
            for(LItem item : items) {
                item.flush();
            }
            items.clear();
            out.flush();
        }

        private void close() throws IOException {
            flush();
            out.close();
        }

        /**
         * A queued piece of output. write emits it only if its condition holds, while flush emits
         * it unconditionally.
         */
        private static interface LItem {
            /**
             * Write out the item if it is possible without components this <code>LItem</code> is waiting for.
             * @return <code>true</code> if writen
             * @throws IOException
             */
            boolean write() throws IOException;
            void flush() throws IOException;
        }

        private class LineItem implements LItem {

            private final String line;
            LineItem(final String line) {
                this.line = line;
            }
            
            @Override
            public void flush() throws IOException {
                ioWriteLine(line);
            }

            @Override
            public boolean write() throws IOException {
                ioWriteLine(line);
                return true;
            }
        }

        /**
         * An info line that writeOld lets out only once its key set holds at least two keys.
         */
        private class RestLineItem extends LineItem {

            private final Set<String> keys;
            RestLineItem(final Set<String> keys, final String line) {
                super(line);
                this.keys = keys;
            }
            
            @Override
            public boolean write() throws IOException {
                if (keys.size() >= 2) {
                    return super.write();
                } else {
                    return false;
                }
            }
        }
    }
}
