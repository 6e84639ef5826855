/*
 * Stand-in for the naming service of the application server that the "sosysprop:" scheme comes
 * from. Test class path only. A lookup of "sosysprop:/key" answers the system property "key", else
 * the default value that the caller put in the environment; "sosysprop:/" is the context itself.
 */
package stubs.naming;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import so.util.jndi.AbstractUnmutableURLContext;
import so.util.jndi.prop.SysPropUtil;

public class SysPropContext extends AbstractUnmutableURLContext {

    public static final String SCHEME = "sosysprop";

    public SysPropContext(Hashtable<?, ?> environment) {
        super(environment, SCHEME);
    }

    private String key(String name) throws NamingException {
        String prefix = scheme + ":";
        if (!name.startsWith(prefix)) {
            throw new NamingException("Not a " + scheme + " URL: " + name);
        }
        String key = name.substring(prefix.length());
        while (key.startsWith("/")) {
            key = key.substring(1);
        }
        return key;
    }

    @Override
    public Object lookup(String name) throws NamingException {
        String key = key(name);
        if (key.isEmpty()) {
            return this;
        }
        String value = System.getProperty(key);
        return value != null ? value : getEnvironment().get(SysPropUtil.ENV_DEF_VALUE);
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public String getNameInNamespace() {
        return scheme + ":/";
    }
}
