/*
 * Reads and writes string properties through JNDI names under the "sosysprop:/" prefix, and the
 * Def methods fall back to Java system properties. Most calls start from getContext, which builds
 * an InitialContext from the provider environment, looks up the bare prefix and caches the result
 * when it is a Context. Otherwise it returns the initial context uncached, or null when none can
 * be made. The two-argument getters build a fresh InitialContext that carries the default value
 * under ENV_DEF_VALUE. Naming errors are logged and reported as null.
 */
package so.util.jndi.prop;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

import so.util.jndi.InitialContextProp;

public final class SysPropUtil {

    private static final String JNDI_URL_NAME = "sosysprop:/";
    public static final String ENV_DEF_VALUE = "So.Def.Value";

    private SysPropUtil() {
    }

    private static Context getInitialContext() throws NamingException {
        Hashtable prop = InitialContextProp.getInstance().getJndiProp();
        return new InitialContext(prop);
    }

    /**
     * Provider entries are copied first and cprop is laid over them, so the caller's keys win on a
     * clash; with no provider table, cprop is used as it is.
     */
    private static InitialContext getInitialContext(Hashtable cprop) throws NamingException {
        Hashtable prop = InitialContextProp.getInstance().getJndiProp();
        if (prop != null) {
            Hashtable p = new Hashtable(prop);
            p.putAll(cprop);
            prop = p;
        } else {
            prop = cprop;
        }
        return new InitialContext(prop);
    }

    public static String getProperty(String key) {
        Context ctx;
        try {
            ctx = getContext();
            if (ctx == null) {
                return null;
            }
            Object val = ctx.lookup(JNDI_URL_NAME + key);
            // Any result that is not a String, including null, is reported as null.
            if (!(val instanceof String)) {
                return null;
            }
            return (String) val;
        } catch (NamingException ex) {
            Logger.getLogger(SysPropUtil.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Unlike getProperty(key), this skips getContext and its cache and builds a new InitialContext
     * on every call.
     */
    public static String getProperty(String key, String defValue) {
        try {
            Hashtable env = new Hashtable();
            if (defValue != null) {
                env.put(ENV_DEF_VALUE, defValue);
            }
            InitialContext ctx = getInitialContext(env);
            Object val = ctx.lookup(JNDI_URL_NAME + key);
            if (!(val instanceof String)) {
                return null;
            }
            return (String) val;
        } catch (NamingException ex) {
            Logger.getLogger(SysPropUtil.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public static void setProperty(String key, String value) {
        // Null or empty keys are ignored, and with no context the value is dropped without notice.
        if (key == null || key.isEmpty()) {
            return;
        }

        Context ctx;
        try {
            ctx = getContext();
            if (ctx != null) {
                ctx.bind(JNDI_URL_NAME + key, value);
            }
        } catch (NamingException ex) {
            Logger.getLogger(SysPropUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Set once under the class lock and then shared. Only a lookup result that is itself a Context
     * is stored, so a failed or non-Context lookup is tried again on the next call.
     */
    private static volatile Context context = null;

    private static Context getContext() {
        if (context != null) {
            return context;
        }
        try {
            Context ctx = getInitialContext();
            Object val = ctx.lookup(JNDI_URL_NAME);
            if (val instanceof Context) {
                // Double-checked locking: a thread that loses the race returns the context the
                // winner stored.
                synchronized (SysPropUtil.class) {
                    if (context != null) {
                        return context;
                    }
                    context = (Context) val;
                    return context;
                }
            }
            return ctx;
        } catch (NoInitialContextException ex) {
            // no JNDI provider available; callers handle a null context
        } catch (NamingException ex) {
            Logger.getLogger(SysPropUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public static String getPropertyDef(String key) {
        Context ctx;
        try {
            ctx = getContext();
            if (ctx != null) {
                Object val = ctx.lookup(JNDI_URL_NAME + key);
                if (!(val instanceof String)) {
                    return null;
                }
                return (String) val;
            }
        } catch (NamingException ex) {
            Logger.getLogger(SysPropUtil.class.getName()).log(Level.FINEST, null, ex);
            return null;
        }
        // Reached only when getContext gives null; a naming error returns null instead of falling
        // back.
        return System.getProperty(key);
    }

    public static String getPropertyDef(String key, String defValue) {
        Context ctx;
        try {
            ctx = getContext();
            if (ctx != null) {
                Hashtable env = new Hashtable();
                if (defValue != null) {
                    env.put(ENV_DEF_VALUE, defValue);
                }
                // getContext only confirms that JNDI is reachable; the lookup itself runs on a new
                // context that carries the default.
                ctx = getInitialContext(env);
                Object val = ctx.lookup(JNDI_URL_NAME + key);
                if (!(val instanceof String)) {
                    return null;
                }
                return (String) val;
            }
        } catch (NamingException ex) {
            Logger.getLogger(SysPropUtil.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        // Without JNDI, System.getProperty applies defValue.
        return System.getProperty(key, defValue);
    }

    public static void setPropertyDef(String key, String value) {
        if (key == null || key.isEmpty()) {
            return;
        }

        Context ctx;
        try {
            ctx = getContext();
            if (ctx != null) {
                ctx.bind(JNDI_URL_NAME + key, value);
                return;
            }
        } catch (NamingException ex) {
            Logger.getLogger(SysPropUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached when there is no context or when bind threw, so a failed bind still lands in the
        // system properties.
        System.setProperty(key, value);
    }
}
