/*
 * Runs an action with the thread's context class loader temporarily switched to the loader that
 * defined the action's class, then restores the previous loader. The XML factory helpers use this
 * so that JAXP's lookup of its implementation, which goes through the context class loader, sees
 * the loader of this class.
 */
package so.util;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

public final class ContextClassLoaderUtil {

    private static <R> R invoke(ClassLoader cl, PrivilegedAction<R> action) {
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        // Skips the swap when the loader is already current.
        if (cl == old) {
            return action.run();
        } else {
            try {
                t.setContextClassLoader(cl);
                return action.run();                
            } finally {
                t.setContextClassLoader(old);
            }
        }
    }

    /**
     * Every exception from the action, runtime ones included, reaches the caller wrapped in
     * PrivilegedActionException.
     */
    private static <R> R invoke(ClassLoader cl, PrivilegedExceptionAction<R> action)
        throws PrivilegedActionException
    {
        try {
            Thread t = Thread.currentThread();
            ClassLoader old = t.getContextClassLoader();
            if (cl == old) {
                return action.run();
            } else {
                try {
                    t.setContextClassLoader(cl);
                    return action.run();
                } finally {
                    t.setContextClassLoader(old);
                }
            }
        } catch (Exception ex) {
            throw new PrivilegedActionException(ex);
        }
    }

    /**
     * The loader is taken from the action object's class, not from the caller.
     */
    public static <R> R invokeActionClassLoader(PrivilegedAction<R> action) {
        return invoke(action.getClass().getClassLoader(), action);
    }

    public static <R> R invokeActionClassLoader(PrivilegedExceptionAction<R> action)
        throws PrivilegedActionException 
    {
        return invoke(action.getClass().getClassLoader(), action);
    }

    public static DocumentBuilderFactory newDocumentBuilderFactory() {
        return invokeActionClassLoader(ACT_DOC_BUILDER);
    }

    public static SAXParserFactory newSAXParserFactory() {
        return invokeActionClassLoader(ACT_SAX_PARSER);
    }

    /**
     * Defined as an anonymous class here, so its class loader is the one that loaded this utility.
     */
    private static final PrivilegedAction<DocumentBuilderFactory> ACT_DOC_BUILDER =
    new PrivilegedAction<DocumentBuilderFactory>() {
        @Override
        public DocumentBuilderFactory run() {
            return DocumentBuilderFactory.newInstance();
        }
    };

    private static final PrivilegedAction<SAXParserFactory> ACT_SAX_PARSER =
    new PrivilegedAction<SAXParserFactory>() {
        @Override
        public SAXParserFactory run() {
            return SAXParserFactory.newInstance();
        }
    };
}
