/*
 * Checks that a class-path DTD is read by name, and that a later call with a fallback stream still
 * returns the resource's content rather than the stream's.
 */
package so.util.xmloptimize;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class EntityCacheTest {

    @Test
    public void resourcesAreLoadedOnceAndServedFromTheCache() throws Exception {
        String name = "/so/util/xmloptimize/test.dtd";
        assertEquals("<!ENTITY x \"y\">\n", new String(EntityCache.getResourceInputStream(name).readAllBytes()));
        assertEquals("<!ENTITY x \"y\">\n", new String(EntityCache.getResourceInputStream(name,
                new ByteArrayInputStream("other".getBytes())).readAllBytes()));
    }
}
