/*
 * Exercises the property helpers that read and write properties through JNDI, and the factory that
 * picks an implementation class by property name. Reads go to the naming service, plain writes to
 * it are refused, and the Def variants fall back to System properties.
 */
package so.util.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;
import java.util.List;

import javax.naming.Context;

import org.junit.Test;

import so.util.ClassUtil;
import so.util.jndi.prop.SysPropUtil;

/** Runs through the naming stand-in in stubs/, which the provider registered there points at. */
public class SysPropTest {

    @Test
    public void providerPointsJndiAtTheScheme() {
        // The provider's JNDI environment must name the package prefix under which URL context
        // factories are looked up.
        assertEquals("stubs.naming", InitialContextProp.getInstance().getJndiProp().get(Context.URL_PKG_PREFIXES));
    }

    @Test
    public void propertiesComeFromTheNamingService() {
        System.setProperty("sp.k", "v");
        assertEquals("v", SysPropUtil.getProperty("sp.k"));
        assertNull(SysPropUtil.getProperty("sp.absent"));
        // The two-argument getProperty gives the default only when the key is absent; a present
        // key wins, as the next line checks.
        assertEquals("d", SysPropUtil.getProperty("sp.absent", "d"));
        assertEquals("v", SysPropUtil.getProperty("sp.k", "d"));
        assertEquals("d", SysPropUtil.getPropertyDef("sp.absent", "d"));
    }

    @Test
    public void writesAreRefusedThenFallBackToSystemProperties() {
        // The plain setter never reaches System properties; the Def setter does, and the Def
        // getter then reads the value back from them.
        SysPropUtil.setProperty("sp.w", "1");
        assertNull(System.getProperty("sp.w"));
        SysPropUtil.setPropertyDef("sp.w", "2");
        assertEquals("2", System.getProperty("sp.w"));
        assertEquals("2", SysPropUtil.getPropertyDef("sp.w"));
    }

    @Test
    public void classUtilCreatesTheNamedClass() {
        // The property names a class that overrides the default class name passed to create.
        System.setProperty("impl.prop", "java.util.LinkedList");
        assertTrue(ClassUtil.create("impl.prop", List.class, "java.util.ArrayList", "test") instanceof LinkedList);
    }
}
