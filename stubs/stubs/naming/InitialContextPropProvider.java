/*
 * Stand-in for the application's InitialContextPropSpi provider: it points JNDI at the
 * "sosysprop:" stand-in of the application server. Registered in stubs/META-INF/services; test
 * class path only.
 */
package stubs.naming;

import java.util.Hashtable;

import javax.naming.Context;

import so.util.jndi.InitialContextPropSpi;

public class InitialContextPropProvider implements InitialContextPropSpi {

    @Override
    @SuppressWarnings("unchecked")
    public void initJndiProp(Hashtable prop) {
        prop.put(Context.URL_PKG_PREFIXES, "stubs.naming");
    }
}
