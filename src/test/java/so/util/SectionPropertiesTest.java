/*
 * Checks that SectionSmartProperties writes loaded text back unchanged and records edits as marked
 * comment lines naming the saver. It also checks that it groups keys into sections and reads its
 * own output back into the same values. store turns the platform line separator into \n so
 * expected text can be compared literally.
 */
package so.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

public class SectionPropertiesTest {

    /**
     * getSaverInfo supplies the "T" written into the Added and Removed marker lines. A plain
     * instance writes "null" there.
     */
    static class Saved extends SectionSmartProperties {
        @Override
        protected String getSaverInfo() {
            return "T";
        }
    }

    private static String store(SectionSmartProperties p) throws Exception {
        StringWriter w = new StringWriter();
        p.store(w, null);
        return w.toString().replace(System.lineSeparator(), "\n");
    }

    private static SectionSmartProperties load(SectionSmartProperties p, String text) throws Exception {
        p.load(new StringReader(text));
        return p;
    }

    @Test
    public void editKeepsLayoutAndReloads() throws Exception {
        String text = "# header\n\na=1\n";
        // Loading and storing without edits must reproduce the text exactly, header comment and
        // blank line included.
        assertEquals(text, store(load(new Saved(), text)));
        SectionSmartProperties p = load(new Saved(), text);
        p.setProperty("a", "10");
        String saved = store(p);
        // Changing a value keeps the old line as the comment "##?? a=1" under a removal marker and
        // appends the new value under an "Added by T" line.
        assertEquals("# header\n\n##??I  Removed by T\n##?? a=1\n# Added by T\na=10\n", saved);
        SectionSmartProperties again = load(new Saved(), saved);
        assertEquals("10", again.getProperty("a"));
        assertEquals(1, again.size());
        // Reading the output back gives one key, and storing again gives identical text, so the
        // marker lines are recognised and not doubled.
        assertEquals(saved, store(again));
    }

    @Test
    public void plainInstanceStores() throws Exception {
        SectionSmartProperties p = new SectionSmartProperties();
        p.setProperty("k", "v");
        assertEquals("# Added by null\nk=v\n", store(p));
    }

    @Test
    public void sectionsBoundTheirKeys() throws Exception {
        SectionSmartProperties p = load(new Saved(), "x=1\n");
        // Keys set between startSection and endSection belong to S. They are written between the
        // section markers and before any key set afterwards.
        p.startSection("S", "new one");
        p.setProperty("g", "7");
        p.endSection();
        p.setProperty("after", "2");
        String saved = store(p);
        int start = saved.indexOf("#? <SECTION> S");
        int g = saved.indexOf("g=7");
        int end = saved.indexOf("#? </SECTION>");
        assertTrue(saved, start >= 0 && start < g && g < end && end < saved.indexOf("after=2"));

        SectionSmartProperties back = load(new Saved(), saved);
        assertEquals(Set.of("S"), back.getSections());
        assertEquals(Set.of("g"), back.getKeysOfSection("S"));
        // removeSection drops the section's values but keeps them in the output as removed comment
        // lines.
        back.removeSection("S");
        assertNull(back.getProperty("g"));
        assertTrue(store(back).contains("##?? g=7"));
    }

    @Test
    public void removedValuesAreWrittenOnceAndUndeleted() throws Exception {
        SectionSmartProperties p = load(new Saved(), "a=1\n");
        p.addRemovedProperty("h", "8");
        // The second identical call must not add a second removed line.
        p.addRemovedProperty("h", "8");
        String saved = store(p);
        assertEquals(saved.indexOf("##?? h=8"), saved.lastIndexOf("##?? h=8"));
        SectionSmartProperties back = load(new Saved(), saved);
        assertNull(back.getProperty("h"));
        // Setting a removed pair again writes it under "Undeleted by T" and drops its removed
        // comment.
        back.setProperty("h", "8");
        String undeleted = store(back);
        assertTrue(undeleted, undeleted.contains("Undeleted by T\nh=8\n"));
        assertFalse(undeleted.contains("##?? h=8"));
    }

    @Test
    public void commentsAndContinuationLines() throws Exception {
        SectionSmartProperties p = new Saved();
        // The third argument is written as a comment line directly above the key.
        p.setProperty("k", "v", "why k");
        assertTrue(store(p).contains("why k\nk=v\n"));

        // A trailing backslash joins the next line without its leading whitespace, and a backslash
        // at the end of the text ends the value. java.util.Properties serves as the reference
        // result.
        String text = "d=abc\\\n   tab\n  # note\nx=1\\\n";
        Properties plain = new Properties();
        plain.load(new StringReader(text));
        SectionSmartProperties q = load(new Saved(), text);
        assertEquals(plain.getProperty("d"), q.getProperty("d"));
        assertEquals(plain.getProperty("x"), q.getProperty("x"));
        assertEquals(plain.size(), q.size());

        // Lines starting with "#??#" and indented comments must be skipped rather than read as a
        // key named "#".
        SectionSmartProperties r = load(new Saved(), "#??# pc\n  # indented\nk=v\n");
        assertNull(r.getProperty("#"));
        assertEquals(1, r.size());
    }
}
