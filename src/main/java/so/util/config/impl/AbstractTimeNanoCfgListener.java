package so.util.config.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.config.Configuration;
import so.util.config.ConfigurationListener;
import so.util.text.WellFormater;

/**
 * Implements all the plumbing to set a configuration value through
 * configurations listeners, into a long time value
 *
 * Extending classes must implement setValue to define action when configuration change.
 * setValue(key, default value) will be called when no value can be retrieved from configuration
 * or value is invalid.
 *
 */
public abstract class AbstractTimeNanoCfgListener implements ConfigurationListener {
   public AbstractTimeNanoCfgListener() {
   }

   /**
    * Function called when configurations change
    * @param key
    * @param value
    */
   protected abstract void setValue(String key, long value);

   /**
    * @param key
    * @return the default value for this key
    */
   protected abstract long getDefaultValue(String key);


   /**
    * Basic configuration received, upcast value ast needed.
    * Default response is by calling setValue(String,long)
    * @param cfg
    *  Configuration containing source and other configuration listener
    * @param key
    * @param value value corresponding to the value set for the key to the configuration.
    */
   @Override
   public void changed(Configuration cfg, String key, Object value) {
      // Null or types other than Number and String leave the default unchanged.
      long nanos = getDefaultValue(key);
      // Numbers skip parseTime and are used as they stand. longValue drops any fraction, so 2.7
      // becomes 2.
      if (value instanceof Number)
         nanos = ((Number)value).longValue();
      else if (value instanceof String) {
         try {
            // Only NumberFormatException is caught here. Any other exception from parseTime
            // propagates to the caller of changed().
            nanos = WellFormater.parseTime((String) value);
         } catch (NumberFormatException ex) {
            // After a parse failure nanos still holds the default, so setValue always runs.
            Logger.getLogger(AbstractTimeNanoCfgListener.class.getName()).log(Level.SEVERE, null, ex);
         }
      }
      this.setValue(key, nanos);
   }

}
