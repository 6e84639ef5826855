/*
 * Input stream over a text assembled at construction. Each file from init is read line by line,
 * every line is passed through PropertyUtils.expand and trimmed, and "@include name" directives
 * are replaced, recursively, by the named file's text. The result is encoded once into bytes,
 * which read then serves from an in-memory position.
 */
package so.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TextIncludeInputStream extends InputStream {

    static final char CONTINUE_CHAR = '/';
    static final String INCLUDE_TAG = "@include ";
    static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /** The text's bytes in the default charset, the one FileReader read the files with. */
    private final byte[] text;
    private int pos = 0;

    public TextIncludeInputStream(File basicFile) throws IOException {
        List<File> files = init(basicFile);
        text = loadString(files).getBytes();
    }

    /**
     * The returned files are loaded in order and concatenated; here there is only the given file.
     */
    protected List<File> init(File baseFile) {
        List<File> retval = new ArrayList<File>();
        retval.add(baseFile);
        return retval;
    }

    private static String loadStringInternal(File basicFile, Set<File> usedFiles) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Every file loaded stays in this set for the whole load, so including any file a second
        // time, even from a sibling or from a later file of the list, throws as a cycle.
        usedFiles.add(basicFile.getCanonicalFile());
        LineNumberReader r = null;
        try {
            r = new LineNumberReader(new FileReader(basicFile));
            String line;
            while ((line = r.readLine()) != null) {
                line = PropertyUtils.expand(line, true, true);
                sb.append(line.trim()).append(LINE_SEPARATOR);
            }
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException ex) {
                    Logger.getLogger(TextIncludeInputStream.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        int pos = 0;
        int nameStart, end;
        String included, fileName;
        File includedFile;
        while ((pos = sb.indexOf(INCLUDE_TAG, pos)) != -1) {
            // When the character two before the tag is '/', as in "/ @include a.txt", the tag
            // stays as text and the search resumes after it.
            if (pos > 1 && sb.charAt(pos - 2) == CONTINUE_CHAR) {
                pos += INCLUDE_TAG.length();
                continue;
            }
            nameStart = pos + INCLUDE_TAG.length();
            end = sb.indexOf(LINE_SEPARATOR, nameStart);
            if (end == -1) {
                fileName = sb.substring(nameStart).trim();
            } else {
                fileName = sb.substring(nameStart, end).trim();
            }
            includedFile = new File(fileName);
            // Relative names resolve against the including file's directory.
            if (!includedFile.isAbsolute()) {
                includedFile = new File(basicFile.getParent(), fileName);
            }
            if (usedFiles.contains(includedFile.getCanonicalFile())) {
                throw new RuntimeException("Endless cycle of file includes: " + fileName);
            }
            included = loadStringInternal(includedFile, usedFiles);
            if (end == -1) {
                sb.setLength(pos);
                sb.append(included);
                break;
            }
            // The tag and name are replaced but the line separator stays; pos moves past the
            // inserted text, which the recursive call already expanded, so it is not scanned
            // again.
            sb.delete(pos, end);
            sb.insert(pos, included);
            pos += included.length();
        }
        return sb.toString();
    }

    public static String loadString(File basicFile) throws IOException {
        return loadStringInternal(basicFile.getCanonicalFile(), new HashSet<File>());
    }

    private static String loadString(List<File> files) throws IOException {
        Set<File> usedFiles = new HashSet<File>();
        StringBuilder sb = new StringBuilder();
        for (File file : files) {
            sb.append(loadStringInternal(file.getCanonicalFile(), usedFiles));
        }
        return sb.toString();
    }

    @Override
    public synchronized int read() throws IOException {
        // Masking with 0xFF maps each byte to 0..255, so -1 only marks the end.
        return pos < text.length ? text[pos++] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, len);
    }

    @Override
    public synchronized int available() throws IOException {
        return text.length - pos;
    }

    /**
     * Rewinds to the first byte; no mark position is kept.
     */
    @Override
    public synchronized void reset() {
        pos = 0;
    }
}
