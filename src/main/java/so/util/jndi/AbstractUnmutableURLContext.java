/*
 * Makes a read-only URL naming context. It passes the environment and scheme to AbstractURLContext
 * and overrides both the Name and the String form of bind, rebind, rename and unbind to throw
 * NamingException without changing any state. Callers get a checked exception rather than a silent
 * no-op for any write.
 */
package so.util.jndi;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;

public abstract class AbstractUnmutableURLContext extends AbstractURLContext {

    private static final String S_UNSUPPORTED_OPERATION = "Unsupport operatoin";

    /**
     * The environment and scheme go unchanged to AbstractURLContext, and this class adds no state
     * of its own.
     */
    protected AbstractUnmutableURLContext(Hashtable environment, String scheme) {
        super(environment, scheme);
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException {
        throw new NamingException(S_UNSUPPORTED_OPERATION);
    }

    @Override
    public void bind(String name, Object obj) throws NamingException {
        throw new NamingException(S_UNSUPPORTED_OPERATION);
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        throw new NamingException(S_UNSUPPORTED_OPERATION);
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        throw new NamingException(S_UNSUPPORTED_OPERATION);
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        throw new NamingException(S_UNSUPPORTED_OPERATION);
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        throw new NamingException(S_UNSUPPORTED_OPERATION);
    }

    @Override
    public void unbind(Name name) throws NamingException {
        throw new NamingException(S_UNSUPPORTED_OPERATION);
    }

    @Override
    public void unbind(String name) throws NamingException {
        throw new NamingException(S_UNSUPPORTED_OPERATION);
    }
}
