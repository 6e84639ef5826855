/*
 * Stand-in for the application server's URL context factory of the "sosysprop:" scheme, found by
 * JNDI through the package prefix that stubs.naming.InitialContextPropProvider sets. Test class
 * path only.
 */
package stubs.naming.sosysprop;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import stubs.naming.SysPropContext;

public class sosyspropURLContextFactory implements ObjectFactory {

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
            throws Exception {
        SysPropContext ctx = new SysPropContext(environment);
        // A URL given directly is resolved at once; no URL gives the context of the scheme.
        return obj instanceof String ? ctx.lookup((String) obj) : ctx;
    }
}
