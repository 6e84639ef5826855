/*
 * Declares the contract for a keyed store of typed values, with set, get and remove methods for
 * each value kind, plus nested configurations and contexts looked up by key. ConfigurationListener
 * instances are registered for one key, for several keys or with no key, and the store exposes its
 * key set, its type name and a saved object whose production may throw IOException.
 */
package so.util.config;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import so.util.Context;

public interface Configuration extends Iterable<String> {
  public Object getSavedObject() throws IOException;

  public String getType();

  public boolean remove(String key);

  public <V> boolean replace(String key, V oldValue, V newValue);

  public Context getNonSavedContext(String key);

  public Context getAndCreateIfAbsentNonSavedContext(String key);

  public Configuration getSubConfiguration(String key);

  public Configuration getAndCreatedIfAbsentSubConfiguration(String key);

  public void setString(String key, String value);

  public boolean removeString(String key);

  public String getString(String key);

  public String getString(String key, String defaultValue);

  public void setBool(String key, boolean value);

  public boolean removeBool(String key);

  /**
   * Returns a boxed Boolean, which leaves room for null; the overload below takes a default and
   * returns a primitive instead.
   */
  public Boolean getBool(String key);

  public boolean getBool(String key, boolean defaultValue);

  public void setNumber(String key, Number value);

  public boolean removeNumber(String key);

  public Number getNumber(String key);

  public Number getNumber(String key, Number defaultValue);

  /**
   * The int, long and double kinds have only a setter and a getter that takes a default; no remove
   * or boxed getter is declared for them.
   */
  public void setInt(String key, int value);

  public int getInt(String key, int defaultValue);

  public void setLong(String key, long value);

  public long getLong(String key, long defaultValue);

  public void setDouble(String key, double value);

  public double getDouble(String key, double defaultValue);

  public boolean removeBytes(String key);

  public void setBytes(String key, byte[] value);

  public byte[] getBytes(String key);

  public void setTimeNano(String key, long value);

  public boolean removeTimeNano(String key);

  public long getTimeNano(String key, long defaultValue);

  public void setList(String key, List<Object> value);

  public boolean removeList(String key);

  public List<Object> getList(String key);

  public void setDictionary(String key, Map<String, Object> value);

  public boolean removeDictionary(String key);

  public Map<String, Object> getDictionary(String key);

  public void addListener(String key, ConfigurationListener listener);

  public void addListenerAndFire(String key, ConfigurationListener listener);

  public void removeListener(String key, ConfigurationListener listener);

  /**
   * The varargs overloads take the listener first, the reverse of the single-key forms.
   */
  public void addListener(ConfigurationListener listener, String... keys);

  public void addListenerAndFire(ConfigurationListener listener, String... keys);

  public void removeListener(ConfigurationListener listener, String... keys);

  public void addListener(ConfigurationListener listener);

  public void removeListener(ConfigurationListener listener);

  public Set<String> keys();
}
