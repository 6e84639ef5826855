/*
 * Holds one process-wide alert resource bundle: the first constructed instance registers itself in
 * a static atomic slot, and the static getters look keys up in it. Missing keys are logged at
 * SEVERE and returned as null rather than thrown.
 */
package so.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerAlertPropertyResourceBundle extends AlertPropertyResourceBundle {

    private static final AtomicReference<ServerAlertPropertyResourceBundle> RESOURCE_BUNDLE
            = new AtomicReference<ServerAlertPropertyResourceBundle>();

    public ServerAlertPropertyResourceBundle(InputStream stream) throws IOException {
        super(stream);
        // compareAndSet lets only the first instance register; a second construction throws after
        // its stream has already been read, and the first instance stays in place.
        if (!RESOURCE_BUNDLE.compareAndSet(null, this)) {
            throw new IllegalStateException("Server property resource bundle generated twice");
        }
    }

    /**
     * Precondition: an instance must have been constructed, since the registered bundle is
     * dereferenced directly.
     */
    public static String getWithoutPrint(String key) throws MissingResourceException {
        try {
            return RESOURCE_BUNDLE.get().getString(key);
        } catch (MissingResourceException mre) {
            Logger.getLogger(ServerAlertPropertyResourceBundle.class.getName()).log(Level.SEVERE, null, mre);
        }
        return null;
    }

    /**
     * Unlike the other getters, also prints a warning for an unregistered bundle or a missing key.
     */
    public static String get(String key) throws MissingResourceException {
        if (RESOURCE_BUNDLE.get() == null) {
            DebugOutput.warning("There is no resource bundle " + key);
            return null;
        }
        try {
            return RESOURCE_BUNDLE.get().getString(key);
        } catch (MissingResourceException mre) {
            Logger.getLogger(ServerAlertPropertyResourceBundle.class.getName()).log(Level.SEVERE, null, mre);
            DebugOutput.warning("Cannot find the following resource: " + key);
        }
        return null;
    }

    public static String[] getArray(String key) throws MissingResourceException {
        try {
            return RESOURCE_BUNDLE.get().getStringArray(key);
        } catch (MissingResourceException mre) {
            Logger.getLogger(ServerAlertPropertyResourceBundle.class.getName()).log(Level.SEVERE, null, mre);
        }
        return null;
    }
}
