/*
 * Callback that receives a configuration, a key and a value, and is registered through
 * Configuration's listener methods.
 */
package so.util.config;

public interface ConfigurationListener {
	public void changed(final Configuration cfg,final String key, final Object value);
	
}
