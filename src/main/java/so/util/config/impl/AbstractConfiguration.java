/*
 * Keeps configuration values in a concurrent map keyed by string, offers typed getters and setters
 * over it, notifies listeners of changes and hands snapshots to a subclass save hook from a shared
 * background thread. Mutators take LOCK to update the map and set the dirty flag, then fire change
 * events after releasing it. Values that are themselves Configurations get this object registered
 * as their listener, so a change inside a nested configuration marks this one dirty and is
 * re-fired under each key it is stored at. Subclasses supply loadImpl and save; init reloads the
 * data, and close stops the periodic save and flushes pending changes.
 */
package so.util.config.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.Bool;
import so.util.Context;
import so.util.config.Configuration;
import so.util.config.ConfigurationListener;
import so.util.text.WellFormater;

public abstract class AbstractConfiguration implements Configuration, ConfigurationListener {

    /**
     * Counter used only to number the saver thread names.
     */
    private final static AtomicInteger TP_COUNT = new AtomicInteger();
    /**
     * One scheduler thread is shared by every instance, so saves of all configurations run one
     * after another and a slow save delays the rest; the thread is a daemon so it does not keep
     * the JVM alive.
     */
    protected final static ScheduledExecutorService EXEC = Executors.newSingleThreadScheduledExecutor(
      new ThreadFactory(){

                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "Config-"+TP_COUNT.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });
    /**
     * ConcurrentHashMap rejects null keys and values, which is why the typed setters turn a null
     * value into a type-checked removal.
     */
    private final ConcurrentMap<String, Object> data = new ConcurrentHashMap<>();
    /**
     * Guarded by LOCK: set by each mutation, cleared by saveDirty when it takes its snapshot.
     */
    private boolean dirty = false;
    /**
     * Makes check-then-act sequences on data atomic against each other and guards dirty; plain
     * reads of data do not take it.
     */
    private final Object LOCK = new Object();
    /**
     * Listeners notified for every key.
     */
    private final List<ConfigurationListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Listeners notified only for their key; an entry is dropped once its list empties.
     */
    private final ConcurrentMap<String, List<ConfigurationListener>> listenersByName = new ConcurrentHashMap<>();
    /**
     * Handle of the periodic save task, or null when saving is disabled.
     */
    private final ScheduledFuture<?> dirtySaver;
    /**
     * Identity map from a nested configuration to the keys it is stored under, so one instance
     * held at several keys keeps one listener subscription; guarded by synchronizing on the map
     * itself.
     */
    private final Map<Configuration, List<String>> cfg2key = new IdentityHashMap<>();

    protected AbstractConfiguration(Map<String, Object> map) {
        this(map, true);
    }

    /**
     * Copies the entries, subscribes to nested configurations and, only when a saver exists, marks
     * the data dirty so the first scheduled run writes it out.
     */
    protected AbstractConfiguration(Map<String, Object> map, boolean needDirtySaver) {
        this(needDirtySaver);

        if (map != null) {
            data.putAll(map);
        }
        scanMapForConfig(data);

        if(needDirtySaver) {
            synchronized (LOCK) {
                dirty = true;
            }
        }
    }

    protected AbstractConfiguration() {
        this(true);
    }

    /**
     * First run comes after 5 seconds, then 1 second after each run ends; each run writes only if
     * dirty.
     */
    protected AbstractConfiguration(boolean needDirtySaver) {
        if(needDirtySaver) {
            dirtySaver = EXEC.scheduleWithFixedDelay(new AsynchroniousSave(), 5, 1, TimeUnit.SECONDS);
        } else {
            dirtySaver = null;
        }
    }

    /**
     * Read-only but live view: later changes to data show through it.
     */
    protected Map<String, Object> getData() {
        return Collections.unmodifiableMap(data);
    }

    protected abstract void save(Map<String, Object> data);

    /**
     * dirty is an out-parameter: the implementation sets dirty[0] to true when the loaded content
     * should be written back.
     */
    protected abstract Map<String, Object> loadImpl(boolean[] dirty);

    /**
     * Holding LOCK for the whole clear-and-load keeps mutators from interleaving with the reload;
     * loadImpl reports through loadedDirty whether the loaded content must be written back.
     */
    protected void init() {
        synchronized (LOCK) {
            data.clear();
            boolean[] loadedDirty = new boolean[]{false};
            final Map<String, Object> loadData = loadImpl(loadedDirty);
            if (loadData != null) {
                data.putAll(loadData);
            }
            scanMapForConfig(data);
            if(loadedDirty[0]) {
                setDirty();
            }
        }
    }

    /**
     * The running save is not interrupted; the final saveDirty flushes changes made since the last
     * run. With no saver nothing is written here.
     */
    protected void close() {
        if (dirtySaver != null) {
            dirtySaver.cancel(false);
            saveDirty();
        }
    }

    private void tryToRegisterConfig(String key, Object o) {
        if(o instanceof Configuration) {
            registerConfig(key, (Configuration) o);
        }
    }

    /**
     * The first key for a configuration subscribes this object to it; later keys are only
     * appended. Example: the same instance stored at "a" and "b" gives the list [a, b] and one
     * subscription.
     */
    private void registerConfig(String key, Configuration cfg) {
        synchronized(cfg2key) {
            List<String> v = cfg2key.get(cfg);
            if(v == null) {
                v = new CopyOnWriteArrayList<>();
                cfg2key.put(cfg, v);
                cfg.addListener(this);
            }
            v.add(key);
        }
    }

    private void tryToUnregisterConfig(String key, Object o) {
        if(o instanceof Configuration) {
            unregisterConfig(key, (Configuration) o);
        }
    }

    /**
     * Drops the key and, once no key is left, drops the entry and unsubscribes; when the
     * configuration was never registered the list is null and removeListener is still called.
     */
    private void unregisterConfig(String key, Configuration cfg) {
        synchronized(cfg2key) {
            List<String> v = cfg2key.get(cfg);
            if(v != null) {
                v.remove(key);
                if(v.isEmpty()) {
                    cfg2key.remove(cfg);
                    v = null;
                }
            }
            if(v == null) {
                cfg.removeListener(this);
            }
        }
    }

    /**
     * Called by nested configurations. A source not stored here has no keys and is ignored.
     * Otherwise each key it sits under is re-fired with the nested configuration as value: if the
     * one at "db" changes "port", listeners of "db" receive (this, "db", that configuration).
     */
    public void changed(Configuration src, String key, Object value) {
        List<String> keys;
        synchronized(cfg2key) {
            keys = cfg2key.get(src);
        }
        if(keys != null) {
            synchronized (LOCK) {
                dirty = true;
            }
            for (String k : keys) {
                fireChanged(k, src);
            }
        }
    }

    /**
     * The snapshot is taken and dirty cleared under LOCK, but save runs outside it so slow output
     * does not block mutators. The copy is shallow: nested values are shared with the live map. If
     * save throws, dirty is already false, so the data is written again only after the next
     * mutation.
     */
    protected void saveDirty() {
            Map<String, Object> saveData;
            synchronized (LOCK) {
                if (!dirty) {
                    return;
                }
                dirty = false;
                saveData = new HashMap<>(data);
            }
            save(saveData);
    }

    /**
     * Does not fire; callers fire after leaving LOCK so listeners never run while it is held.
     */
    protected boolean removeImpl(String key) {
        boolean rval = false;
        synchronized (LOCK) {
            Object obj = data.remove(key);
            if (obj != null) {
                tryToUnregisterConfig(key, obj);
                rval = true;
                setDirty();
            }
        }
        return rval;
    }

    /**
     * An equal value counts as no change: setInt("n", 5) twice makes the second call return false
     * and fire nothing. byte[] compares by identity, so a new array with the same content is a
     * change. The old value is unsubscribed before the new one is subscribed.
     */
    protected boolean setObjectImpl(String key, Object value) {
        boolean rval = false;
        synchronized (LOCK) {
            Object oldVal = data.put(key, value);
            if (oldVal == null || !oldVal.equals(value)) {
                tryToUnregisterConfig(key, oldVal);
                tryToRegisterConfig(key, value);
                rval = true;
                setDirty();
            }
        }
        return rval;
    }

    protected Object getObjectImpl(String key) {
        return data.get(key);
    }

    /**
     * Listeners see a removal as a change to null.
     */
    public boolean remove(String key) {
        if (removeImpl(key)) {
            fireChanged(key, null);
            return true;
        }
        return false;
    }

    protected void setObject(String key, Object value) {
        if (setObjectImpl(key, value)) {
            fireChanged(key, value);
        }
    }

    protected Object getObject(String key) {
        return getObjectImpl(key);
    }

    /**
     * Iterates the live key set; the iteration is weakly consistent and never throws
     * ConcurrentModificationException.
     */
    public Iterator<String> iterator() {
        return data.keySet().iterator();
    }

    public Set<String> keys() {
        return Collections.unmodifiableSet(data.keySet());
    }

    /**
     * Succeeds only when the current value equals oldValue. The stored instance is read first
     * because that is the one registered as a nested configuration.
     */
    public <V> boolean replace(String key, V oldValue, V newValue) {
        boolean rval = false;
        synchronized (LOCK) {
            // The stored instance is the one registered, not an equal oldValue.
            Object stored = data.get(key);
            rval = data.replace(key, oldValue, newValue);
            if (rval) {
                tryToUnregisterConfig(key, stored);
                tryToRegisterConfig(key, newValue);
                dirty = true;
            }
        }
        if (rval) {
            fireChanged(key, newValue);
        }
        return rval;
    }

    /**
     * Returns the stored Context without creating one; a value of another type is reported on
     * stderr and gives null.
     */
    public Context getNonSavedContext(String key) {
        Object val = data.get(key);
        if (val instanceof Context) {
            return (Context) val;
        } else {
            if (val != null) {
                System.err.println("The property is not context of key " + key + ". The content is " + val.getClass());
            }
            return null;
        }
    }

    /**
     * putIfAbsent settles a race between creators: the loser returns the winner's Context.
     * Creating one neither marks the data dirty nor fires an event.
     */
    public Context getAndCreateIfAbsentNonSavedContext(String key) {
        Object val = data.get(key);
        if (val instanceof Context) {
            return (Context) val;
        } else if (val != null) {
            System.err.println("The property is not context of key " + key + ". The content is " + val.getClass());
            return null;
        } else {
            Context ctx = new Context();
            synchronized (LOCK) {
                Object o = data.putIfAbsent(key, ctx);
                if (o != null) {
                    ctx = (Context) o;
                }
            }
            return ctx;
        }
    }

    /**
     * A plain Map stored at the key is wrapped in a MapConfiguration on first access and swapped
     * in with replace, so a concurrent change wins and its stored value is returned. A successful
     * swap subscribes to the new configuration and marks the data dirty but fires no event.
     */
    public Configuration getSubConfiguration(String key) {
        Object val = data.get(key);
        if (val instanceof Configuration) {
            return (Configuration) val;
        } else if (val instanceof Map) {
            Configuration cfg = new MapConfiguration((Map) val);
            synchronized (LOCK) {
                if (!data.replace(key, val, cfg)) {
                    cfg = (Configuration) data.get(key);
                } else {
                    registerConfig(key, cfg);
                    dirty = true;
                }
            }
            return cfg;
        } else {
            if (val != null) {
                System.err.println("The property is not sub config of key " + key + ". The content is " + val.getClass());
            }
            return null;
        }
    }

    /**
     * Also creates an empty configuration when the key is absent; only that creation fires an
     * event, since a wrapped Map keeps the same content.
     */
    public Configuration getAndCreatedIfAbsentSubConfiguration(String key) {
        Object val = data.get(key);
        if (val instanceof Configuration) {
            return (Configuration) val;
        } else if ((val instanceof Map) || val == null) {
            Configuration cfg = new MapConfiguration((Map) val);
            boolean toFire = false;
            synchronized (LOCK) {
                if (val != null) {
                    if (!data.replace(key, val, cfg)) {
                        cfg = (Configuration) data.get(key);
                    }else {
                        registerConfig(key, cfg);
                        dirty = true;
                    }
                } else {
                    Object o = data.putIfAbsent(key, cfg);
                    if (o != null) {
                        cfg = (Configuration) o;
                    }else {
                        registerConfig(key, cfg);
                        dirty = true;
                        toFire = true;
                    }
                }
            }
            if(toFire)
                fireChanged(key, cfg);
            return cfg;
        } else {
            System.err.println("The property is not sub config of key " + key + ". The content is " + val.getClass());
            return null;
        }
    }
    
    /**
     * Null removes the key, but only when the stored value is a String.
     */
    public void setString(String key, String value) {
        if (value == null) {
            removeString(key);
        } else {
            setObject(key, value);
        }
    }

    /**
     * LOCK spans the type check and the removal so no other mutator can swap in a non-String
     * between them; removeImpl takes the same lock again, which Java monitors allow. The event
     * fires after the lock is released.
     */
    public boolean removeString(String key) {
        boolean rval = false;
        synchronized (LOCK) {
            if (getObjectImpl(key) instanceof String) {
                rval = removeImpl(key);
            }
        }
        if (rval) {
            fireChanged(key, null);
        }
        return rval;
    }

    /**
     * A value of another type is logged at INFO and gives null rather than an exception.
     */
    public String getString(String key) {
        Object val = getObjectImpl(key);
        if (val == null) {
            return null;
        }
        if (val instanceof String) {
            return (String) val;
        }
        Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO,
          "The property {0} is not string instance. The instance is {1}", new Object[]{key, val.getClass()});
        return null;
    }

    public String getString(String key, String defValue) {
        Object val = getObjectImpl(key);
        if (val instanceof String) {
            return (String) val;
        }
        if (val != null) {
            Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO,
              "The property {0} is not string instance. The instance is {1}", new Object[]{key, val.getClass()});
        }
        return defValue;
    }

    public void setBool(String key, boolean value) {
        setObject(key, Boolean.valueOf(value));
    }

    public boolean removeBool(String key) {
        boolean rval = false;
        synchronized (LOCK) {
            if (getObjectImpl(key) instanceof Boolean) {
                rval = removeImpl(key);
            }
        }
        if (rval) {
            fireChanged(key, null);
        }
        return rval;
    }

    /**
     * Converts loosely: a String through Bool.parseBoolean, a Number as intValue() != 0. Example:
     * 0.5 has intValue 0, so it reads as false; a Long of 4294967296 also truncates to 0 and reads
     * false.
     */
    public Boolean getBool(String key) {
        Object val = getObjectImpl(key);
        if (val == null) {
            return null;
        }
        if (val instanceof Boolean) {
            return (Boolean) val;
        }
        if (val instanceof String) {
            return Bool.parseBoolean((String) val);
        }
        if (val instanceof Number) {
            return ((Number) val).intValue() != 0;
        }
        Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO,
          "The property {0} is not string instance. The instance is {1}", new Object[]{key, val.getClass()});
        return null;
    }

    /**
     * Same conversions as getBool(String), with the default used for an absent or unconvertible
     * value.
     */
    public boolean getBool(String key, boolean defValue) {
        Object val = getObjectImpl(key);
        if (val == null) {
            return defValue;
        }
        if (val instanceof Boolean) {
            return (Boolean) val;
        }
        if (val instanceof String) {
            return Bool.parseBoolean((String) val);
        }
        if (val instanceof Number) {
            return ((Number) val).intValue() != 0;
        }
        Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO,
          "The property {0} is not string instance. The instance is {1}", new Object[]{key, val.getClass()});
        return defValue;
    }

    /**
     * Null removes the key, but only when the stored value is a Number.
     */
    public void setNumber(String key, Number value) {
        if (value == null) {
            removeNumber(key);
        } else {
            setObject(key, value);
        }
    }

    public boolean removeNumber(String key) {
        boolean rval = false;
        synchronized (LOCK) {
            if (getObjectImpl(key) instanceof Number) {
                rval = removeImpl(key);
            }
        }
        if (rval) {
            fireChanged(key, null);
        }
        return rval;
    }

    public Number getNumber(String key) {
        Object val = getObjectImpl(key);
        if (val == null) {
            return null;
        }
        if (val instanceof Number) {
            return (Number) val;
        }
        Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO,
          "The property {0} is not number instance. The instance is {1}", new Object[]{key, val.getClass()});
        return null;
    }

    public Number getNumber(String key, Number defValue) {
        Object val = getObjectImpl(key);
        if (val instanceof Number) {
            return (Number) val;
        }
        if (val != null) {
            Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO,
              "The property {0} is not number instance. The instance is {1}", new Object[]{key, val.getClass()});
        }
        return defValue;
    }

    /**
     * Stored boxed as Integer; since Integer.equals(Long) is false, setInt(k, 5) followed by
     * setLong(k, 5) counts as a change and fires.
     */
    public void setInt(String key, int value) {
        setNumber(key, value);
    }

    /**
     * Any stored Number is narrowed with intValue, so a Long beyond the int range is truncated.
     */
    public int getInt(String key, int defValue) {
        Object val = getObjectImpl(key);
        if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        if (val != null) {
            Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO,
              "The property {0} is not number instance. The instance is {1}", new Object[]{key, val.getClass()});
        }
        return defValue;
    }

    public void setLong(String key, long value) {
        setNumber(key, value);
    }

    public long getLong(String key, long defValue) {
        Object val = getObjectImpl(key);
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        if (val != null) {
            Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO,
              "The property {0} is not number instance. The instance is {1}", new Object[]{key, val.getClass()});
        }
        return defValue;
    }

    public void setDouble(String key, double value) {
        setNumber(key, value);
    }

    public double getDouble(String key, double defValue) {
        Object val = getObjectImpl(key);
        if (val instanceof Number) {
            return ((Number) val).doubleValue();
        }
        if (val != null) {
            Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO,
              "The property {0} is not number instance. The instance is {1}", new Object[]{key, val.getClass()});
        }
        return defValue;
    }

    /**
     * Stores the array reference itself; later writes into the array are not seen as changes.
     */
    public void setBytes(String key, byte[] value) {
        if (value == null) {
            removeBytes(key);
        } else {
            setObject(key, value);
        }
    }

    public boolean removeBytes(String key) {
        boolean rval = false;
        synchronized (LOCK) {
            if (getObjectImpl(key) instanceof byte[]) {
                rval = removeImpl(key);
            }
        }
        if (rval) {
            fireChanged(key, null);
        }
        return rval;
    }

    public byte[] getBytes(String key) {
        Object val = getObjectImpl(key);
        if (val == null) {
            return null;
        }
        if (val instanceof byte[]) {
            return (byte[]) val;
        }
        Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO,
          "The property {0} is not byte array instance. The instance is {1}", new Object[]{key, val.getClass()});
        return null;
    }

    /**
     * Stored as a Long number of nanoseconds.
     */
    public void setTimeNano(String key, long value) {
        setObject(key, value);
    }

    /**
     * Accepts a Number or a String because getTimeNano reads both forms.
     */
    public boolean removeTimeNano(String key) {
        boolean rval = false;
        synchronized (LOCK) {
            Object obj = getObjectImpl(key);
            if (obj instanceof Number || obj instanceof String) {
                rval = removeImpl(key);
            }
        }
        if (rval) {
            fireChanged(key, null);
        }
        return rval;
    }

    /**
     * A String is parsed by WellFormater.parseTime. If parsing throws NumberFormatException, that
     * is logged at SEVERE and the code falls through to the INFO type message as well, so the
     * default is returned after two log entries.
     */
    public long getTimeNano(String key, long defValue) {
        Object val = getObjectImpl(key);
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        if (val instanceof String) {
            try {
                return WellFormater.parseTime((String) val);
            } catch (NumberFormatException ex) {
                Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.SEVERE, "Time parsing of \"" + val + "\"", ex);
            }
        }
        if (val != null) {
            Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO,
              "The property {0} is not number or time string instance. The instance is {1}", new Object[]{key, val.getClass()});
        }
        return defValue;
    }

    public void setList(String key, List<Object> value) {
        if (value == null) {
            removeList(key);
        } else {
            setObject(key, value);
        }
    }

    public boolean removeList(String key) {
        boolean rval = false;
        synchronized (LOCK) {
            if (getObjectImpl(key) instanceof List) {
                rval = removeImpl(key);
            }
        }
        if (rval) {
            fireChanged(key, null);
        }
        return rval;
    }

    /**
     * Returns the stored list itself; changes made through it do not mark the data dirty or fire
     * events.
     */
    public List<Object> getList(String key) {
        Object val = getObjectImpl(key);
        if (val == null) {
            return null;
        }
        if (val instanceof List) {
            return (List) val;
        }
        Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO,
          "The property {0} is not list instance. The instance is {1}", new Object[]{key, val.getClass()});
        return null;
    }

    public void setDictionary(String key, Map<String, Object> value) {
        if (value == null) {
            removeDictionary(key);
        } else {
            setObject(key, value);
        }
    }

    public boolean removeDictionary(String key) {
        boolean rval = false;
        synchronized (LOCK) {
            if (getObjectImpl(key) instanceof Map) {
                rval = removeImpl(key);
            }
        }
        if (rval) {
            fireChanged(key, null);
        }
        return rval;
    }

    /**
     * Returns the stored map itself; changes made through it bypass dirty tracking and events.
     */
    public Map<String, Object> getDictionary(String key) {
        Object val = getObjectImpl(key);
        if (val == null) {
            return null;
        }
        if (val instanceof Map) {
            return (Map) val;
        }
        Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO,
          "The property {0} is not dictionary instance. The instance is {1}", new Object[]{key, val.getClass()});
        return null;
    }

    /**
     * Per-key lists are created lazily with putIfAbsent, so concurrent adders share one list.
     * After the add, the mapping is checked again because removeListener may have dropped an
     * emptied list between the lookup and the add. In that case the listener is added again for
     * the same key.
     */
    public void addListener(String key, ConfigurationListener listener) {
        List<ConfigurationListener> v = listenersByName.get(key);
        if (v == null) {
            final List<ConfigurationListener> v1 = new CopyOnWriteArrayList<>();
            v = listenersByName.putIfAbsent(key, v1);
            if (v == null) {
                v = v1;
            }
        }
        v.add(listener);

        boolean toAddAgain = false;

        // Shares the monitor with removeListener, so its empty-check-and-remove and this identity
        // check cannot interleave.
        synchronized(this) {
            if(listenersByName.get(key) != v) {
                toAddAgain = true;
            }
        }

        // The list the listener went into was detached, so the listener is registered again under
        // a current list.
        if(toAddAgain) {
            addListener(key, listener);
        }
    }

    /**
     * Registers before reading, so no change falls between the two, though the listener may then
     * see the same value twice; the current value is passed even when it is null.
     */
    public void addListenerAndFire(String key, ConfigurationListener listener) {
        addListener(key, listener);
        Object val = getObject(key);
        listener.changed(this, key, val);
    }

    /**
     * Removes one occurrence. The empty check is repeated under the monitor, and remove(key, v)
     * drops the entry only if it still maps to this list, so a list that an adder has refilled or
     * replaced stays.
     */
    public void removeListener(String key, ConfigurationListener listener) {
        List<ConfigurationListener> v = listenersByName.get(key);
        if (v != null) {
            if (!v.remove(listener)) {
                return;
            }
            if (v.isEmpty()) {
                synchronized(this) {
                    if(v.isEmpty()) {
                        listenersByName.remove(key, v);
                    }
                }
            }
        }
    }

    public void addListener(ConfigurationListener listener, String... keys) {
        for (String key : keys) {
            addListener(key, listener);
        }
    }

    public void addListenerAndFire(ConfigurationListener listener, String... keys) {
        for (String key : keys) {
            addListenerAndFire(key, listener);
        }
    }

    public void removeListener(ConfigurationListener listener, String... keys) {
        for (String key : keys) {
            removeListener(key, listener);
        }
    }

    /**
     * Duplicates are allowed; removeListener(listener) loops until every occurrence is gone.
     */
    public void addListener(ConfigurationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConfigurationListener listener) {
        while (listeners.remove(listener)) {
        }
    }

    /**
     * Global listeners run first, then those for the key. The identity map makes a listener
     * registered globally and for the key, or twice, receive one call per event. A listener's
     * exception is logged and the rest are still notified.
     */
    protected void fireChanged(String key, Object val) {
        final Map<ConfigurationListener, Boolean> used = new IdentityHashMap<>();
        List<ConfigurationListener> v = listenersByName.get(key);
        final List<ConfigurationListener>[] lists;
        if (v != null) {
            lists = new List[]{listeners, v};
        } else {
            lists = new List[]{listeners};
        }

        for (List<ConfigurationListener> list : lists) {
            for (ConfigurationListener listener : list) {
                try {
                    if (!used.containsKey(listener)) {
                        used.put(listener, Boolean.TRUE);
                        listener.changed(this, key, val);
                    }
                } catch (Throwable ex) {
                    Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Callers hold LOCK.
     */
    private void setDirty() {
        dirty = true;
    }

    /**
     * Subscribes to every value that is a Configuration, keyed by the entry it sits under.
     */
    private void scanMapForConfig(Map<String, Object> map) {
        for(Map.Entry<String, Object> entry: map.entrySet()) {
            final String key = entry.getKey();
            final Object val = entry.getValue();
            tryToRegisterConfig(key, val);
        }
    }

    /**
     * Catching Throwable matters: an exception escaping a task scheduled with
     * scheduleWithFixedDelay would cancel all its later runs.
     */
    private class AsynchroniousSave implements Runnable {

        public void run() {
            try {
                saveDirty();
            } catch (Throwable ex) {
                Logger.getLogger(AsynchroniousSave.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
