package so.util.config.impl;

import so.util.config.Configuration;
import so.util.config.ConfigurationListener;

/**
 * Abstract configuration listener mapping configuration change to a string
 *
 * Ready to be used by Logger configuration and the like
 *
 */
public abstract class AbstractStringCfgListener implements ConfigurationListener {
   protected abstract void setValue(String key, String value);
   protected abstract String getDefaultValue(String key);

   /**
    * Default response is by calling setValue(String,String)
    * @param cfg
    * @param key
    * @param value
    */
   @Override
   public void changed(Configuration cfg, String key, Object value) {
      // A null value keeps the default. Any non-String value is passed on as its toString() form.
      String result = getDefaultValue(key);
      if (value instanceof String)
         result = (String)value;
      else if (value != null)
         result = value.toString();
      setValue(key, result);
   }
}
