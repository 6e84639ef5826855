/*
 * Holds one process-wide Configuration, chosen from ConfigurationFactorySpi providers through
 * ServiceLoader during class initialization; getInstance only returns it.
 */
package so.util.config;

import java.util.Iterator;
import java.util.ServiceLoader;

public final class ConfigurationFactory {
	private final static ConfigurationFactory instance = new ConfigurationFactory();
	
	private final Configuration config;

	private ConfigurationFactory() {
		ServiceLoader<ConfigurationFactorySpi> loader = ServiceLoader.load(ConfigurationFactorySpi.class);
		Iterator<ConfigurationFactorySpi> it = loader.iterator();
		ConfigurationFactorySpi spi = null;
		// keep the provider with the highest priority; on ties the first one found wins
		while (it.hasNext()) {
			ConfigurationFactorySpi cfSpi = it.next();
			// Skipping on equal priority keeps the first of tied providers; e.g. priorities 5, 7,
			// 7 select the first 7.
			if (spi != null && cfSpi.getPriority() <= spi.getPriority()) {
				continue;
			}
			spi = cfSpi;
		}
		if(spi == null) {
			// This runs during static initialization, so the first getInstance call fails with
			// ExceptionInInitializerError.
			throw new Error("Missing ConfigurationFactorySpi.");
		}
		config=spi.getConfiguration();
		if(config==null) {
			throw new NullPointerException("Configuration is null");
		}
	}
	
	private Configuration getConfig() {
		return config;
	}
	
	public static Configuration getInstance() {
		return instance.getConfig();
	}
	
}
