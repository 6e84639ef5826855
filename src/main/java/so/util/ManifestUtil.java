/*
 * Reads attributes from a jar manifest, either from the main section or from a named section. The
 * manifest can be found through the jar a class was loaded from, a URL, a class loader resource,
 * an input stream or an already parsed Manifest. Each overload opens or parses its source and
 * passes the result down the chain to getAttribute(Attributes, String). That final method trims
 * the value and returns null for a missing section or attribute.
 */
package so.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ManifestUtil {

    private static final String MANIFEST_RESOURCE_NAME = "META-INF/MANIFEST.MF";

    public static String getMainAttribute(Class clazz, String attribName) throws IOException {
        return getMainAttribute(getManifestURL(clazz), attribName);
    }

    public static String getAttribute(Class clazz, String sectionName,
            String attribName) throws IOException {
        return getAttribute(getManifestURL(clazz), sectionName, attribName);
    }

    /**
     * Builds the manifest URL from the class's own resource URL. Example:
     * jar:file:/lib/a.jar!/x/Y.class is cut after the last '!' to jar:file:/lib/a.jar!, and
     * "/META-INF/MANIFEST.MF" is appended. When the URL has no '!', lastIndexOf gives -1, the
     * prefix is empty, and new URL throws MalformedURLException for the bare path.
     */
    public static URL getManifestURL(Class clazz) throws IOException {
        String classResourcePath = clazz.getName().replace('.', '/') + ".class";
        String classPath = clazz.getClassLoader().getResource(
                classResourcePath).toString();
        return new URL(classPath.substring(0, classPath.lastIndexOf("!")
                + 1)
                + "/" + MANIFEST_RESOURCE_NAME);
    }

    public static String getMainAttribute(URL manifestURL, String attribName)
            throws IOException {
        // try-with-resources closes the stream after parsing, including when the Manifest
        // constructor throws.
        try (InputStream in = manifestURL.openStream()) {
            return getMainAttribute(in, attribName);
        }
    }

    public static String getAttribute(URL manifestURL, String sectionName,
            String attribName) throws IOException {
        try (InputStream in = manifestURL.openStream()) {
            return getAttribute(in, sectionName, attribName);
        }
    }

    public static String getMainAttribute(ClassLoader classLoader,
            String attribName) throws IOException {
        try (InputStream in = getManifestInputStream(classLoader)) {
            return getMainAttribute(in, attribName);
        }
    }

    public static String getAttribute(ClassLoader classLoader,
            String sectionName, String attribName) throws IOException {
        try (InputStream in = getManifestInputStream(classLoader)) {
            return getAttribute(in, sectionName, attribName);
        }
    }

    /**
     * Returns the META-INF/MANIFEST.MF that the loader resolves first, which need not come from
     * any particular class's jar; the caller owns the stream and must close it.
     */
    public static InputStream getManifestInputStream(ClassLoader classLoader) {
        return classLoader.getResourceAsStream(MANIFEST_RESOURCE_NAME);
    }

    public static String getMainAttribute(InputStream manifestInput,
            String attribName) throws IOException {
        return getMainAttribute(new Manifest(manifestInput), attribName);
    }

    public static String getAttribute(InputStream manifestInput,
            String sectionName, String attribName) throws IOException {
        return getAttribute(new Manifest(manifestInput), sectionName,
                attribName);
    }

    public static String getMainAttribute(Manifest manifest, String attribName) {
        return getAttribute(manifest.getMainAttributes(), attribName);
    }

    public static String getAttribute(Manifest manifest, String sectionName,
            String attribName) {
        return getAttribute(manifest.getAttributes(sectionName), attribName);
    }

    /**
     * A null attribs covers a section name that Manifest.getAttributes does not find.
     */
    public static String getAttribute(Attributes attribs, String attribName) {
        if (attribs == null) {
            return null;
        }
        String attribValue = attribs.getValue(attribName);
        return attribValue == null ? null : attribValue.trim();
    }
}
