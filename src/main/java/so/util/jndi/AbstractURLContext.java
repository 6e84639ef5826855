/*
 * A base for JNDI contexts in which every Name-taking call converts the Name with toString() and
 * hands it to the String form of the same call. A subclass therefore implements only the String
 * methods, including getNameParser(String). The base keeps its own copy of the environment for the
 * add, remove and get environment calls, composes names, and closes as a no-op. scheme is stored
 * for subclasses; nothing here reads it.
 */
package so.util.jndi;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * What every URL context of a scheme shares: the environment, close, composeName, and the
 * <code>Name</code> forms of the calls handed to the <code>String</code> forms, where names arrive
 * as whole URLs ("scheme:/key"). What the scheme answers is left to the subclass.
 */
public abstract class AbstractURLContext implements Context {

    /**
     * A copy made at construction, so later changes to the caller's table do not reach this
     * context, nor the other way round.
     */
    protected final Hashtable<Object, Object> environment;

    protected final String scheme;

    @SuppressWarnings("unchecked")
    protected AbstractURLContext(Hashtable environment, String scheme) {
        // A null environment gives an empty table.
        this.environment = environment != null ? new Hashtable<Object, Object>(environment) : new Hashtable<Object, Object>();
        this.scheme = scheme;
    }

    @Override
    public Object lookup(Name name) throws NamingException {
        // Every Name overload below follows this pattern, so a Name of several components reaches
        // the String method as one text.
        return lookup(name.toString());
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj);
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        rebind(name.toString(), obj);
    }

    @Override
    public void unbind(Name name) throws NamingException {
        unbind(name.toString());
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        rename(oldName.toString(), newName.toString());
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        return list(name.toString());
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        return listBindings(name.toString());
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        destroySubcontext(name.toString());
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(name.toString());
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        return lookupLink(name.toString());
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        return getNameParser(name.toString());
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        // The prefix is cloned because addAll changes the Name it is called on; the result holds
        // the prefix components followed by the name's.
        return ((Name) prefix.clone()).addAll(name);
    }

    @Override
    public String composeName(String name, String prefix) throws NamingException {
        // Example: prefix "a" and name "b" give "a/b"; when either is empty, the other comes back
        // unchanged.
        if (prefix.isEmpty()) {
            return name;
        }
        return name.isEmpty() ? prefix : prefix + "/" + name;
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // Hashtable.put returns the previous value or null; a null value throws
        // NullPointerException.
        return environment.put(propName, propVal);
    }

    @Override
    public Object removeFromEnvironment(String propName) throws NamingException {
        return environment.remove(propName);
    }

    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        // A fresh copy on each call, so callers may change it without touching this context.
        return new Hashtable<Object, Object>(environment);
    }

    /**
     * Releases nothing.
     */
    @Override
    public void close() throws NamingException {
    }
}
