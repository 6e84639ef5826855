/*
 * Checks small utilities with worked examples and round trips: whitespace tokenizing, sorting,
 * reflection helpers, serialization, compressed and part streams, length and value encoding in
 * IOUtil, IP pattern matching, manifest lookup, version comparison, time formatting and XML parser
 * factories.
 */
package so.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * implementEmptyInterface must yield an instance whose name() returns null and whose hashCode
     * is 0.
     */
    public interface Marker {
        String name();
    }

    @Test
    public void itemsSplitOnWhitespace() {
        // Any run of spaces, tabs or newlines separates items, and the leading spaces before d
        // produce no empty item.
        Items<StringItem> items = new Items<>("a b\tc\n  d", new StringItem());
        List<String> got = new ArrayList<>();
        for (Iterator<StringItem> it = items.items(); it.hasNext();) {
            got.add(it.next().getValue());
        }
        assertEquals(List.of("a", "b", "c", "d"), got);
        assertEquals(4, items.getSize());
    }

    @Test
    public void sortingAndArrays() {
        assertArrayEquals(new int[] {1, 3, 5, 9}, QSort.sort(new int[] {5, 3, 9, 1}));
        assertArrayEquals(new String[] {"a", "b", "c"}, QSort.copyAndSort(new String[] {"c", "a", "b"}));
        // A primitive int array and a boxed Integer array compare element by element.
        assertTrue(ArrayUtil.equals(new int[] {1, 2}, new Integer[] {1, 2}));
        assertFalse(ArrayUtil.equals(new int[] {1, 2}, new Integer[] {1, 3}));
    }

    @Test
    public void classUtilCreatesNamedOrDefaultClass() {
        // The class named under the key wins. A missing key falls back to the default name. A
        // named class that is no List, with no default, gives null.
        assertTrue(ClassUtil.create(Map.of("impl", "java.util.ArrayList"), "impl", List.class, "java.util.LinkedList", "test") instanceof ArrayList);
        assertTrue(ClassUtil.create(Map.of(), "impl", List.class, "java.util.LinkedList", "test") instanceof LinkedList);
        assertNull(ClassUtil.create(Map.of("impl", "java.lang.String"), "impl", List.class, null, "test"));
    }

    @Test
    public void reflection() {
        assertEquals(Integer.valueOf(Integer.MAX_VALUE), ReflectionUtil.getStaticConstant(Integer.class, "MAX_VALUE"));
        assertNull(ReflectionUtil.getStaticConstant(Integer.class, "nope"));
        Marker m = (Marker) ReflectionUtil.implementEmptyInterface(Marker.class);
        assertNull(m.name());
        assertEquals(0, m.hashCode());
    }

    @Test(timeout = 10000)
    public void streamsRoundTrip() throws Exception {
        assertEquals(List.of("x", 1), SerializeUtilities.load(SerializeUtilities.save(new ArrayList<>(List.of("x", 1)))));

        // The first 1500 bytes repeat 'a' and the rest vary as i*31 cut to a byte, so both
        // repetitive and varied data pass through the stream.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i < 1500 ? 'a' : i * 31);
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (CompressedOutputStream co = new CompressedOutputStream(bo)) {
            co.write(data);
        }
        DataInputStream ci = new DataInputStream(new CompressedInputStream(new ByteArrayInputStream(bo.toByteArray())));
        byte[] back = new byte[data.length];
        ci.readFully(back);
        assertArrayEquals(data, back);
        // skip on a fresh stream must cover 2999 decoded bytes, leaving the last byte next. The &
        // 0xFF is needed because read returns 0..255 while the array holds signed bytes.
        CompressedInputStream cs = new CompressedInputStream(new ByteArrayInputStream(bo.toByteArray()));
        assertEquals(2999, cs.skip(2999));
        assertEquals(data[2999] & 0xFF, cs.read());

        bo = new ByteArrayOutputStream();
        for (String part : new String[] {"abc", "de"}) {
            // Each part has its own PartOutputStream on the shared buffer. Closing the first
            // reader after one byte must skip the rest of "abc", so the next reader starts at
            // "de".
            try (PartOutputStream po = new PartOutputStream(bo)) {
                po.write(part.getBytes());
            }
        }
        ByteArrayInputStream in = new ByteArrayInputStream(bo.toByteArray());
        PartInputStream first = new PartInputStream(in);
        assertEquals('a', first.read());
        first.close();
        assertEquals("de", new String(new PartInputStream(in).readAllBytes()));

        // The header bytes 0,0,0,9 are followed by only one byte, and closing this short part must
        // not throw.
        PartInputStream truncated = new PartInputStream(new ByteArrayInputStream(new byte[] {0, 0, 0, 9, 'x'}));
        truncated.close();
    }

    @Test
    public void ioUtilRoundTrips() throws Exception {
        // The lengths sit just below and at 2^7, 2^14, 2^21 and 2^28, plus 0 and
        // Integer.MAX_VALUE, so each change in encoded width is crossed.
        int[] lens = {0, 127, 128, 16383, 16384, 2097151, 2097152, 268435455, 268435456, Integer.MAX_VALUE};
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        for (int len : lens) {
            IOUtil.writeLen(out, len);
        }
        // é covers a non-ASCII character. The values carry no tags, so they must be read back in
        // the order written.
        IOUtil.writeString(out, "héllo");
        IOUtil.writeBigInt(out, new BigInteger("123456789012345678901234567890"));
        IOUtil.writeBigDecimal(out, new BigDecimal("-1.25"));
        Date now = new Date();
        IOUtil.writeDatetime(out, now);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bo.toByteArray()));
        for (int len : lens) {
            assertEquals(len, IOUtil.readLen(in));
        }
        assertEquals("héllo", IOUtil.readString(in));
        assertEquals(new BigInteger("123456789012345678901234567890"), IOUtil.readBigInt(in));
        assertEquals(new BigDecimal("-1.25"), IOUtil.readBigDecimal(in));
        assertEquals(now, IOUtil.readDatetime(in));
    }

    @Test
    public void ipPatterns() {
        // Patterns are split by ';'. '*' matches any octet and [1,10-20] is a list with a range,
        // so 15 matches, while 2 in the third octet and 1 in the second do not.
        IPParser p = new IPParser("10.0.*.*;192.168.[1,10-20].5");
        assertTrue(p.match(new byte[] {(byte) 192, (byte) 168, 15, 5}));
        assertTrue(p.match(new byte[] {10, 0, 7, 8}));
        assertFalse(p.match(new byte[] {(byte) 192, (byte) 168, 2, 5}));
        assertFalse(p.match(new byte[] {10, 1, 7, 8}));
    }

    @Test
    public void manifestAndVersions() throws Exception {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("Implementation-Version", "1.10");
        File jar = tmp.newFile("t.jar");
        // The jar holds only its manifest, and the jar: URL points at that entry.
        new JarOutputStream(new FileOutputStream(jar), mf).close();
        URL url = new URL("jar:" + jar.toURI() + "!/META-INF/MANIFEST.MF");
        assertEquals("1.10", ManifestUtil.getMainAttribute(url, "Implementation-Version"));

        // Components compare as numbers, so 1.10 is newer than 1.9 although it sorts lower as
        // text. Trailing zero parts do not count for equals or hashCode, and BETA sorts before RC,
        // which sorts before the plain release.
        assertTrue(new SpecificationVersion("1.10").compareTo(new SpecificationVersion("1.9")) > 0);
        assertEquals(new SpecificationVersion("1.2"), new SpecificationVersion("1.2.0"));
        assertEquals(new SpecificationVersion("1.2").hashCode(), new SpecificationVersion("1.2.0").hashCode());
        assertTrue(new SpecificationVersion("1BETA2").compareTo(new SpecificationVersion("1RC1")) < 0);
        assertTrue(new SpecificationVersion("1RC1").compareTo(new SpecificationVersion("1")) < 0);
    }

    @Test
    public void displayAndXmlFactories() throws Exception {
        // 2500000 ns is shown as 2.5ms, while 99999 stays in nanoseconds.
        assertEquals("2.5ms", DisplayFormater.humanReadableTime(2500000));
        assertEquals("99999ns", DisplayFormater.humanReadableTime(99999));
        assertTrue(ContextClassLoaderUtil.newDocumentBuilderFactory().newDocumentBuilder()
                .parse(new ByteArrayInputStream("<a/>".getBytes())).getDocumentElement().getTagName().equals("a"));
        assertTrue(ContextClassLoaderUtil.newSAXParserFactory().newSAXParser() != null);
    }
}
