/*
 * Maps type names to ConfigurationBuilder providers found by ServiceLoader when the class
 * initializes, and hands loadConfiguration to the builder matching the requested type.
 */
package so.util.config;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

public class ConfigurationBuilders {
  private final static Map<String, ConfigurationBuilder> builders;
  static {
    ServiceLoader<ConfigurationBuilder> loader = ServiceLoader.load(ConfigurationBuilder.class);
    Iterator<ConfigurationBuilder> it = loader.iterator();
    builders = new HashMap<>();
    while (it.hasNext()) {
      ConfigurationBuilder builder = it.next();
      // A later provider reporting the same type replaces the earlier one.
      builders.put(builder.getType(), builder);
    }
  }

  public static Configuration loadConfiguration(String type, Object content) throws IOException {
    ConfigurationBuilder builder = builders.get(type);
    if (builder == null) {
      return null;
    }
    return builder.make(content);
  }

}
