/*
 * Creates an instance of a class named by a system property or a map entry, provided it is
 * assignable to the given type, and falls back to a default class name. When neither name yields
 * an instance, it logs at SEVERE and returns null.
 */
package so.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.jndi.prop.SysPropUtil;

public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * The class name is read through SysPropUtil.getProperty.
     */
    public static <T> T create(String property, Class<T> iface, String defValue, String logger) {
        String val = SysPropUtil.getProperty(property);
        return createImpl(val, iface, defValue, logger);
    }

    public static <T> T create(Map<String, String> properties, String property, Class<T> iface, String defValue, String logger) {
        String val = properties.get(property);
        return createImpl(val, iface, defValue, logger);
    }

    private static <T> T createImpl(String value, final Class<T> iface, String defValue, String logger) {

        // iface is required because it is used for the assignability check.
        if (iface == null) throw new IllegalArgumentException("");

        T rval = null;
        // This one-element array lets the PrivilegedAction pass its failure back out. A failed
        // default attempt overwrites the first error, so only the last failure gets logged.
        final Throwable[] t = new Throwable[1];

        if (!StringUtil.isEmptyString(value)) {
            rval = createImpl(value, iface, t);
        }

        if (rval == null && !StringUtil.isEmptyString(defValue)) {
            rval = createImpl(defValue, iface, t);
        }

        // If both names were empty, no throwable was recorded, and the fixed message is logged
        // instead.
        if (rval == null) {
            logException(logger, t[0], "Impossible case");
        }

        return rval;
    }

    private static <T> T createImpl(final String className, final Class<T> iface, final Throwable[] rt) {
        // doPrivileged runs the load and instantiation with this class's own permissions when a
        // security manager is active.
        return AccessController.doPrivileged(new PrivilegedAction<T>() {
            public T run() {
                try {
                    Class clazz = Class.forName(className);
                    if (iface.isAssignableFrom(clazz)) {
                        try {
                            return (T) clazz.newInstance();
                        } catch (InstantiationException ex) {
                            rt[0] = ex;
                        } catch (IllegalAccessException ex) {
                            rt[0] = ex;
                        }
                    } else {
                        // This exception is thrown inside the try, so the catch below records it,
                        // and the result becomes null instead of propagating. Instantiation needs
                        // an accessible no-argument constructor.
                        throw new ClassCastException("Cannot cast " + className + " to " + iface.getName());
                    }
                } catch (ClassNotFoundException ex) {
                    rt[0] = ex;
                } catch (ClassCastException ex) {
                    rt[0] = ex;
                }
                return null;
            }
        });
    }

    /**
     * An empty logger name falls back to ClassUtil's class name.
     */
    private static void logException(String logger, Throwable t, String msg) {
        String log = logger;
        if (StringUtil.isEmptyString(log)) {
            log = ClassUtil.class.getName();
        }
        if (t != null) {
            Logger.getLogger(log).log(Level.SEVERE, "THROWN", t);
        }
        else {
            Logger.getLogger(log).log(Level.SEVERE, msg);
        }
    }

}
