/*
 * Lets a provider supply a Configuration with a priority; ConfigurationFactory keeps the highest.
 */
package so.util.config;

public interface ConfigurationFactorySpi {
  public Configuration getConfiguration();

  public int getPriority();
}
