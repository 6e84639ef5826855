/*
 * Converts objects to and from Java serialization bytes. The byte-array pair wraps the serialized
 * form in GZIP compression, while the stream pair serializes directly, so bytes written by one
 * pair cannot be read by the other.
 */
package so.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class SerializeUtilities {

    private SerializeUtilities() {
    }

    /** Compress object with GZIP */
    public static byte[] save(Object obj) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedOutputStream out = new BufferedOutputStream(new GZIPOutputStream(baos));
        save(obj, out);
        out.close();
        return baos.toByteArray();
    }

    /**
     * Closing the ObjectOutputStream also closes the stream passed in, so callers cannot write to
     * it afterwards.
     */
    public static void save(Object obj, OutputStream out) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(obj);
        oos.flush();
        oos.close();
    }

    public static Object load(byte[] buf) throws IOException, ClassNotFoundException {
        // Null or empty input yields null instead of a failure reading the GZIP header.
        if (buf == null || buf.length <= 0) {
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        BufferedInputStream in = new BufferedInputStream(new GZIPInputStream(bais));
        return load(in);
    }

    /**
     * Reads a single object and closes the given stream.
     */
    public static Object load(InputStream in) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(in);
        Object retval = ois.readObject();
        ois.close();
        return retval;
    }

}
