/*
 * Unit tests for CommentedPassFilter on commented and plain password lines, for Bool's lenient and
 * strict parsing, and for TextIncludeInputStream's include splicing, ${name} expansion and
 * include-cycle rejection.
 */
package so.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildHelpersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void commentedPasswordFilter() {
        CommentedPassFilter f = new CommentedPassFilter();
        // Leading spaces and a space after '#' still count as commented, with or without a value.
        assertTrue(f.grantFilter("#DB_Password=x"));
        assertTrue(f.grantFilter("  # DB_Password"));
        assertFalse(f.grantFilter("DB_Password=x"));
    }

    @Test
    public void boolParsing() {
        assertTrue(Bool.parse("yes"));
        assertTrue(Bool.parseStrict("yes"));
        assertFalse(Bool.parse("maybe"));
        assertFalse(new Bool(" ").booleanValue());
        // A blank string and an unknown word both make parseStrict throw, while parse and the
        // constructor answer false.
        for (String bad : new String[] {" ", "maybe"}) {
            try {
                Bool.parseStrict(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void includeFilesAndExpandReferences() throws Exception {
        File dir = tmp.newFolder("conf");
        File child = new File(dir, "child.txt");
        // user.home is always set as a system property, so that line expands; the second name is
        // expected to be defined nowhere, so it stays as written.
        Files.writeString(child.toPath(), "home=${user.home}\nkeep=${no.such.name.x}\n");
        File main = new File(dir, "main.txt");
        Files.writeString(main.toPath(), "first\n@include child.txt\nlast\n");
        // Output line breaks use the platform separator, so they become \n before comparing.
        String text = TextIncludeInputStream.loadString(main).replace(System.lineSeparator(), "\n");
        assertEquals("first\nhome=" + System.getProperty("user.home") + "\nkeep=${no.such.name.x}\n\nlast\n", text);

        // Making the child include main closes a loop, which loading must reject with a
        // RuntimeException naming the cycle.
        Files.writeString(child.toPath(), "@include main.txt\n");
        try {
            TextIncludeInputStream.loadString(main);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Endless cycle of file includes"));
        }
    }
}
