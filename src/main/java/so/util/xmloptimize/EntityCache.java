/*
 * Keeps resource contents in memory under a string key, so repeated lookups of the same resource
 * are served from an array instead of being read again. The public static methods go through the
 * single instance, which finds or creates one Item per key. Each Item holds a soft reference and
 * loads its data only when the reference is unset or has been cleared by the garbage collector.
 * Loading drains a classpath resource, a given stream or reader, or a URL into an array, and each
 * caller gets a fresh stream or reader over that shared array.
 */
package so.util.xmloptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores resource data into memory.
 */
public class EntityCache {
    private static final EntityCache instance = new EntityCache();

    private EntityCache( ) {}
    /**
     * Entries are added by getItem and never removed, so keys stay in the map even after their
     * data has been reclaimed.
     */
    private TreeMap<String, Item> cache = new TreeMap<String, Item>();

    /**
     * Synchronized so two threads asking for the same new key get one shared Item; the Item's own
     * lock then makes sure only one of them loads the data.
     */
    private synchronized Item getItem(final String resourceName) {
        Item item = cache.get(resourceName);
        if (item == null) {
            item = new Item(resourceName);
            cache.put(resourceName, item);
        }
        return item;
    }

    private byte[] getResource(final String resourceName) {
        Item item = getItem(resourceName);
        return item.get();
    }
    
    private byte[] getResource(final String resourceName,
                                                  final InputStream resource) {
        Item item = getItem(resourceName);
        return item.get(resource);
    }

    private char[] getResource(final String resourceName,
                                                  final Reader resource) {
        Item item = getItem(resourceName);
        return item.get(resource);
    }

    /**
     * Keyed by url.toString(), so two URLs with identical text share one cache entry.
     */
    private byte[] getResource(final URL url) {
        String resourceName = url.toString();
        Item item = getItem(resourceName);
        return item.get(url);
    }

    public static InputStream getResourceInputStream(final String resourceName) {
        return toStream(EntityCache.instance.getResource(resourceName));
    }
    
    /**
     * The given stream is read only when nothing is cached under the name; otherwise the cached
     * bytes are returned and the stream is not touched.
     */
    public static InputStream getResourceInputStream(final String resourceName,
                                                     final InputStream resource) {
        return toStream(EntityCache.instance.getResource(resourceName,
                                                                         resource));
    }

    /**
     * Returns a Reader over the cached chars, or null when the read failed.
     */
    public static Reader getResourceInputStream(final String resourceName,
                                                     final Reader resource) {
        char[] data = EntityCache.instance.getResource(resourceName, resource);
        return data == null ? null : new CharArrayReader(data);
    }

    public static InputStream getResourceInputStream(final URL url) {
        return toStream(EntityCache.instance.getResource(url));
    }

    /**
     * A missing resource or a failed read gives null, as Class.getResourceAsStream does.
     */
    private static InputStream toStream(byte[] data) {
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /**
     * Loads resource into soft reference / cache.
     * @param resourceName resource name
     * @return soft reference to the loaded resource
     */
    private static SoftReference<byte[]> loadSoftRef(String resourceName) {
        // Class.getResourceAsStream resolves a name without a leading slash relative to this
        // class's package, and gives null when nothing is found.
        InputStream stream = EntityCache.class.getResourceAsStream(resourceName);
        byte[] dtdByteArr = stream2ByteArray(stream);
        return new SoftReference<byte[]>(dtdByteArr);
    }
    
    private static SoftReference<byte[]> loadSoftRef(InputStream resource) {
        byte[] dtdByteArr = stream2ByteArray(resource);
        return new SoftReference<byte[]>(dtdByteArr);
    }

    private static SoftReference<char[]> loadSoftRef(Reader resource) {
        char[] dtdCharArr = stream2CharArray(resource);
        return new SoftReference<char[]>(dtdCharArr);
    }

    private static SoftReference<byte[]> loadSoftRef(URL url) {
        byte[] dtdByteArr = stream2ByteArray(url);
        return new SoftReference<byte[]>(dtdByteArr);
    }

    private static byte[] stream2ByteArray(InputStream stream) {
        if (stream == null) {
            // No such resource.
            return null;
        }
        // The 255-element buffer is only a chunk size; for example, 600 bytes arrive as reads of
        // 255, 255 and 90, and then -1 ends the loop.
        byte[] ba = new byte[255];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            int len = stream.read(ba);
            while (len > 0) {
                out.write(ba, 0, len);
                out.flush();
                len = stream.read(ba);
            }
            // The chunk buffer is replaced by the full copy, which becomes the result.
            ba = out.toByteArray();
            out.close();
            stream.close();
        } catch (IOException e) {
            Logger.getLogger(EntityCache.class.getName()).log(Level.SEVERE, "", e);
            return null;
        }
        return ba;
    }

    private static byte[] stream2ByteArray(URL url) {
        // Unlike the InputStream version, the URL is opened here on every load, so a reload after
        // reclamation fetches it again.
        byte[] ba = new byte[255];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is closed on a failed read too.
        try (InputStream stream = url.openStream()) {
            int len = stream.read(ba);
            while (len > 0) {
                out.write(ba, 0, len);
                out.flush();
                len = stream.read(ba);
            }
            ba = out.toByteArray();
            out.close();
        } catch (IOException e) {
            Logger.getLogger(EntityCache.class.getName()).log(Level.SEVERE, "", e);
            return null;
        }
        return ba;
    }

    private static char[] stream2CharArray(Reader reader) {
        char[] ba = new char[255];
        CharArrayWriter out = new CharArrayWriter();
        try {
            int len = reader.read(ba);
            while (len > 0) {
                out.write(ba, 0, len);
                out.flush();
                len = reader.read(ba);
            }
            ba = out.toCharArray();
            out.close();
            reader.close();
        } catch (IOException e) {
            Logger.getLogger(EntityCache.class.getName()).log(Level.SEVERE, "", e);
            return null;
        }
        return ba;
    }

    /**
     * Resource cache item.
     */
    private static class Item {

        private final String resourceName;
        /**
         * Raw type, because an Item holds a byte[] or a char[] depending on which get method
         * loaded it.
         */
        private SoftReference ref;

        Item(final String resourceName) {
            this.resourceName = resourceName;
        }

        /**
         * Loads when nothing has been loaded yet or the soft reference was cleared under memory
         * pressure; otherwise it returns the same array as earlier calls.
         */
        synchronized byte[] get() {
            if (ref == null || ref.get() == null) {
                ref = loadSoftRef(resourceName);
            }
            return (byte[]) ref.get();
        }

        /**
         * The stream passed in is used only when a load is needed, so a later call after
         * reclamation must pass a stream that can still be read.
         */
        synchronized byte[] get(InputStream resource) {
            if (ref == null || ref.get() == null) {
                ref = loadSoftRef(resource);
            }
            return (byte[]) ref.get();
        }

        synchronized char[] get(Reader resource) {
            if (ref == null || ref.get() == null) {
                ref = loadSoftRef(resource);
            }
            return (char[]) ref.get();
        }

        synchronized byte[] get(URL url) {
            if (ref == null || ref.get() == null) {
                ref = loadSoftRef(url);
            }
            return (byte[]) ref.get();
        }
    }
}
