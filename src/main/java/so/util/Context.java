/*
 * Holds named values per thread, kept in two maps: the ordinary values map, and a read-only map
 * that is installed only while a doProtected call runs. Each entry wraps a value source: a
 * constant, a procedure run on every read, a LazyInit, or a user Code object that is told which
 * key is being read through a thread-local. Lookups check the read-only map first, and any setter
 * refuses keys it holds. The mark methods save chosen keys and restore them after a task finishes.
 * doProtected adds protected entries to the calling thread's context for the length of one action.
 */
package so.util;

import java.lang.ref.WeakReference;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.concurrent.LazyInit;

/**
 * Instances are not synchronized; each thread normally reaches its own instance through
 * getThreadContext.
 */
public class Context {

    private static final String S_CANNOT_MODIFY_READ_ONLY_KEY =
            "Cannot modify read only key";

    /**
     * Tags in a doProtected parameter list that choose how the following key/value pair is
     * wrapped; pairs without a tag become CONSTANT.
     */
    public enum Type {
        CONSTANT,
        PROCEDURE,
        LAZY_INIT,
        CODE
    }

    /**
     * Key currently being read on this thread, so that a CodeValue can learn which key it was
     * fetched under; get saves and restores it, so nested reads see their own key.
     */
    private static final ThreadLocal<String> CURRENT_KEY =
            new ThreadLocal<String>();
    
    protected static interface Value {

        Object getValue();

    }

    /**
     * Value that returns the same stored object on every read.
     */
    protected static class Constant implements Value {

        private final Object value;

        Constant(Object value) {
            this.value = value;
        }

        @Override
        public Object getValue() {
            return value;
        }

    }

    /**
     * Value that runs its Callable on every read; any exception is logged at SEVERE and the read
     * yields null.
     */
    protected static class Procedure<V> implements Value {

        private final Callable<V> task;

        Procedure(Callable<V> task) {
            this.task = task;
        }

        @Override
        public Object getValue() {
            try {
                return task.call();
            } catch (Exception ex) {
                Logger.getLogger(Context.class.getName()).log(Level.SEVERE, null,
                        ex);
            }
            return null;
        }

    }

    /**
     * Value backed by LazyInit; interruption and execution failures are logged and the read yields
     * null.
     */
    protected static class LazyValue<V> implements Value {

        private final LazyInit<V> lazy;

        LazyValue(Callable<V> callable) {
            this.lazy = new LazyInit<V>(callable);
        }

        LazyValue(LazyInit<V> lazy) {
            this.lazy = lazy;
        }

        @Override
        public Object getValue() {
            try {
                return lazy.get();
            } catch (InterruptedException ex) {
                Logger.getLogger(Context.class.getName()).log(Level.SEVERE, null,
                        ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(Context.class.getName()).log(Level.SEVERE, null,
                        ex);
            }
            return null;
        }

    }

    public static interface Code {

        public Object get(String key);

        public Object get(String key, Object source);

        public void set(String key, Object value);

        public void set(String key, Object value, Object source);
    }

    /**
     * Lets one Code object act as a stored Value; reads through getValue pass the key taken from
     * CURRENT_KEY.
     */
    protected static class CodeValue implements Value, Code {

        private final Code code;

        CodeValue(Code code) {
            this.code = code;
        }

        @Override
        public Object getValue() {
            return code.get(CURRENT_KEY.get());
        }

        @Override
        public void set(String key, Object value, Object source) {
            code.set(key, value, source);
        }

        @Override
        public void set(String key, Object value) {
            code.set(key, value);
        }

        @Override
        public Object get(String key, Object source) {
            return code.get(key, source);
        }

        @Override
        public Object get(String key) {
            return code.get(key);
        }

    }
    
    private static final ThreadLocal<Context> INSTANCE =
            new ThreadLocal<Context>();
    /**
     * Mutable entries; a key is absent rather than mapped to null, because set(key, null) removes
     * it.
     */
    protected final Map<String, Value> values = new HashMap<String, Value>();
    /**
     * Null except while a doProtected call is active on this context.
     */
    private Map<String, Value> pValues; //read only values

    public Context() {
    }

    /**
     * Copies the entry map only, so the Value objects are shared with ctx; read-only entries are
     * not copied.
     */
    public Context(Context ctx) {
        values.putAll(ctx.values);
    }

    /**
     * Snapshot that can later be passed to reset to bring back exactly these entries.
     */
    public Context mark() {
        return new Context(this);
    }

    public void reset(Context ctx) {
        values.clear();
        values.putAll(ctx.values);
    }

    /**
     * Return true if key is read only
     * @param key
     * @return true if key is read only
     */
    protected boolean isReadOnly(String key) {
        return pValues != null ? pValues.containsKey(key) : false;
    }

    /**
     * A null value removes the key, so later reads return null.
     */
    public void set(String key, Object value) {
        if (isReadOnly(key))
            throw new IllegalStateException(S_CANNOT_MODIFY_READ_ONLY_KEY);
        if (value != null) {
            values.put(key, new Constant(value));
        } else {
            values.remove(key);
        }
    }

    /**
     * Example: set(String.class, "x") stores under the key "java.lang.String".
     */
    public <V> void set(Class<V> type, V value) {
        String key = type.getName();
        set(key, value);
    }

    public <V> void setProcedure(String key,
            Callable<V> procedure) {
        if (isReadOnly(key))
            throw new IllegalStateException(S_CANNOT_MODIFY_READ_ONLY_KEY);
        values.put(key, new Procedure<V>(procedure));
    }

    public <V> void setLazyInit(String key,
            Callable<V> init) {
        if (isReadOnly(key))
            throw new IllegalStateException(S_CANNOT_MODIFY_READ_ONLY_KEY);
        values.put(key, new LazyValue<V>(init));
    }

    public <V> void setLazyInit(String key, LazyInit<V> init) {
        if (isReadOnly(key))
            throw new IllegalStateException(S_CANNOT_MODIFY_READ_ONLY_KEY);
        values.put(key, new LazyValue<V>(init));
    }

    public void setCode(String key, Code code) {
        if (isReadOnly(key))
            throw new IllegalStateException(S_CANNOT_MODIFY_READ_ONLY_KEY);
        values.put(key, new CodeValue(code));
    }

    private Value getReadOnly(String key) {
        return pValues != null ? pValues.get(key) : null;
    }

    /**
     * Read-only entries shadow ordinary ones with the same key.
     */
    protected Value getVal(String key) {
        Value rval = getReadOnly(key);
        if (rval == null)
            rval = values.get(key);
        return rval;
    }

    /**
     * CURRENT_KEY is set before getValue so a CodeValue sees this key; the finally block puts back
     * the outer key even if the value source throws.
     */
    public Object get(String key) {
        String prev = CURRENT_KEY.get();
        try {
            CURRENT_KEY.set(key);
            Value val = getVal(key);
            return val != null ? val.getValue() : null;
        } finally {
            CURRENT_KEY.set(prev);
        }
    }

    /**
     * A value of the wrong type gives null rather than a ClassCastException; a Procedure is still
     * run once before the check.
     */
    public <V> V get(String key, Class<V> type) {
        String prev = CURRENT_KEY.get();
        try {
            CURRENT_KEY.set(key);
            Value val = getVal(key);
            Object o = val != null ? val.getValue() : null;
            if (o == null || !type.isInstance(o)) {
                return null;
            }
            return type.cast(o);
        } finally {
            CURRENT_KEY.set(prev);
        }
    }

    public <V> V get(Class<V> type) {
        String key = type.getName();
        return get(key, type);
    }

    /**
     * Expects the key to hold a WeakReference. When its referent has been cleared, the ordinary
     * entry is dropped, so later reads find nothing.
     */
    public <V> V getWeak(String key, Class<V> type) {
        WeakReference ref = get(key, WeakReference.class);
        if (ref != null) {
            Object o = ref.get();
            if (o != null && type.isInstance(o)) {
                return type.cast(o);
            } else if (o == null) {
                values.remove(key);
            }
        }
        return null;
    }

   /**
    * Returns false, storing nothing, when the key holds anything other than a CodeValue; setValue
    * relies on this to fall back to a plain constant.
    */
   public boolean setCodeValue(String key, Object value) {
        if (isReadOnly(key))
            throw new IllegalStateException(S_CANNOT_MODIFY_READ_ONLY_KEY);
       Value val = getVal(key);
       if(val instanceof CodeValue) {
           CodeValue codeValue = (CodeValue)val;
           codeValue.set(key, value);
           return true;
       }
       return false;
   }

    public boolean setCodeValue(String key, Object value, Object source) {
        if (isReadOnly(key))
            throw new IllegalStateException(S_CANNOT_MODIFY_READ_ONLY_KEY);
       Value val = getVal(key);
       if(val instanceof CodeValue) {
           CodeValue codeValue = (CodeValue)val;
           codeValue.set(key, value, source);
           return true;
       }
       return false;
   }

   /**
    * Gives null for keys that do not hold a CodeValue, even when a value is present.
    */
   public Object getCodeValue(String key, Object source) {
       Value val = getVal(key);
       if(val instanceof CodeValue) {
           CodeValue codeValue = (CodeValue)val;
           return codeValue.get(key, source);
       }
       return null;
   }

   /**
    * Example: if "k" holds a CodeValue, the value goes to its Code; otherwise "k" becomes a
    * constant, or is removed when value is null.
    */
   public void setValue(String key, Object value) {
       if(!setCodeValue(key, value)) set(key, value);
   }

   public void setValue(String key, Object value, Object source) {
       // On the fallback path, source is not used.
       if(!setCodeValue(key, value, source)) set(key, value);
   }

   /**
    * A CodeValue is asked directly with the key; any other kind is read with CURRENT_KEY set, as
    * in get.
    */
   public Object getValue(String key) {
        Value val = getVal(key);
        if(val instanceof CodeValue) {
            CodeValue codeValue = (CodeValue)val;
            return codeValue.get(key);
        } else {
            String prev = CURRENT_KEY.get();
            try {
                CURRENT_KEY.set(key);
                return  val != null ? val.getValue() : null;
            } finally {
                CURRENT_KEY.set(prev);
            }
        }
   }

   public Object getValue(String key, Object source) {
        Value val = getVal(key);
        if(val instanceof CodeValue) {
            CodeValue codeValue = (CodeValue)val;
            return codeValue.get(key, source);
        } else {
            String prev = CURRENT_KEY.get();
            try {
                CURRENT_KEY.set(key);
                return  val != null ? val.getValue() : null;
            } finally {
                CURRENT_KEY.set(prev);
            }
        }
   }

    /**
     * Null or empty keys give an empty set, so nothing is saved or restored.
     */
    public <V> V mark(Callable<V> task, String... keys)
            throws Exception {
        final Set<String> set;
        if (keys != null && keys.length != 0) {
            set = new HashSet<String>();
            set.addAll(Arrays.asList(keys));
        } else {
            set = Collections.emptySet();
        }
        return mark(task, set);
    }

    /**
     * Only the ordinary map is saved and restored, after the task returns or throws; other keys
     * changed by the task keep their new values.
     */
    public <V> V mark(Callable<V> task, Set<String> keys)
            throws Exception {
        Map<String, Value> remembered = new HashMap<String, Value>();
        for (String key : keys) {
            remembered.put(key, values.get(key));
        }
        try {
            return task.call();
        } finally {
            for (Map.Entry<String, Value> entry : remembered.entrySet()) {
                // A key that was absent before the task is removed again.
                if (entry.getValue() == null) {
                    values.remove(entry.getKey());
                } else {
                    values.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Same as the Callable form, but throws only the task's declared exception type E; extype
     * serves only to fix E.
     */
    public <V, E extends Throwable> V mark(Class<E> extype, Call<V, E> task,
            String... keys) throws E {
        final Set<String> set;
        if (keys != null && keys.length != 0) {
            set = new HashSet<String>();
            set.addAll(Arrays.asList(keys));
        } else {
            set = Collections.emptySet();
        }
        return mark(extype, task, set);
    }

    public <V, E extends Throwable> V mark(
            Class<E> extype, Call<V, E> task, Set<String> keys)
            throws E {
        Map<String, Value> remembered = new HashMap<String, Value>();
        for (String key : keys) {
            remembered.put(key, values.get(key));
        }
        try {
            return task.call();
        } finally {
            for (Map.Entry<String, Value> entry : remembered.entrySet()) {
                if (entry.getValue() == null) {
                    values.remove(entry.getKey());
                } else {
                    values.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public static interface Call<R, E extends Throwable> {

        R call() throws E;
    }

    /**
     * Parses params as key/value pairs and installs them as the read-only map, returning the
     * previous map for the caller to restore. With no params, the read-only map is left as it is.
     */
    private Map<String, Value> initProtectedParam(Object... params) {
        if (getThreadContext() != this) {
            throw new IllegalStateException(
                    "Only context for current thread can be used in doProtected");
        }
        Map<String, Value> rval = this.pValues;
        if (params != null && params.length > 0) {
            Map<String, Value> pValues = new HashMap<String, Value>();
            // Each pair may be preceded by a Type. Example: (LAZY_INIT, "db", callable, Foo.class,
            // foo) makes "db" lazy and stores foo as a constant under Foo's name. A lone trailing
            // element, or a Type with no full pair after it, is skipped.
            for (int i = 0; i + 1 < params.length; i += 2) {
                Type type = Type.CONSTANT;
                if (params[i] instanceof Type) {
                    type = (Type) params[i++];
                    if (i + 1 >= params.length) {
                        continue;
                    }
                }
                String key = null;
                Object val = params[i + 1];
                if (params[i] instanceof Class) {
                    Class clazz = (Class) params[i];
                    // A Class key requires a null value or an instance of that class, and is
                    // stored under the class name.
                    if (val != null && !clazz.isAssignableFrom(val.getClass())) {
                        throw new IllegalStateException(
                            "Cannot cast class " + val.getClass() + " to " + clazz);
                    }
                    key = clazz.getName();
                } else {
                    key = (String) params[i];
                }
                switch (type) {
                    case CONSTANT:
                        pValues.put(key, new Constant(val));
                        break;
                    case PROCEDURE:
                        pValues.put(key, new Procedure<Object>(
                                (Callable<Object>) val));
                        break;
                    case LAZY_INIT:
                        if (val instanceof LazyInit) {
                            pValues.put(key, new LazyValue<Object>((LazyInit) val));
                        } else {
                            pValues.put(key, new LazyValue<Object>((Callable<Object>) val));
                        }
                        break;
                    case CODE:
                        pValues.put(key, new CodeValue((Code) val));
                        break;
                }
            }
            // Outer protected entries are copied in last, so a key already protected by an
            // enclosing doProtected keeps its outer value.
            if (rval != null) {
                pValues.putAll(rval);
            }
            this.pValues = pValues;
        }
        return rval;
    }

    /**
     * Runs action with the extra read-only entries on the calling thread's context, then restores
     * the previous read-only map even if action throws.
     */
    public static <T> T doProtected(PrivilegedAction<T> action, Object... params) {
        Map<String, Value> oldPValues = getThreadContext().initProtectedParam(
                params);
        try {
            return action.run();
        } finally {
            getThreadContext().pValues = oldPValues;
        }
    }

    public static <T> T doProtected(PrivilegedExceptionAction<T> action,
            Object... params) throws PrivilegedActionException {
        Map<String, Value> oldPValues = getThreadContext().initProtectedParam(
                params);
        try {
            return action.run();
        } catch (Exception ex) {
            // Any checked or runtime exception from the action comes out wrapped.
            throw new PrivilegedActionException(ex);
        } finally {
            getThreadContext().pValues = oldPValues;
        }
    }

    /**
     * Creates the context on first use in each thread; it then stays in the ThreadLocal for the
     * life of the thread.
     */
    public static Context getThreadContext() {
        Context ctx = INSTANCE.get();
        if (ctx == null) {
            ctx = new Context();
            INSTANCE.set(ctx);
        }
        return ctx;
    }

}
