package so.util.logging;

import java.util.logging.Logger;

/**
 * The logger created and initialized by SOLogManager.
 */
public class SOLogger extends Logger {

    /**
     * Explicit constructor.
     * @param name the logger name.
     */
    SOLogger(String name) {
        // A null resource bundle name means messages are not localized.
        super(name, null);
    }
}
