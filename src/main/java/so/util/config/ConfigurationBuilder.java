/*
 * Factory that turns raw content into a Configuration of the type it names.
 */
package so.util.config;

import java.io.IOException;

public interface ConfigurationBuilder {
  public Configuration make(Object content) throws IOException;

  public String getType();
}
