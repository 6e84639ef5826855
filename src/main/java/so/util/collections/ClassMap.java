/*
 * Maps classes to values, storing each entry in a TreeMap keyed by the class's binary name while a
 * separate list keeps the non-final classes that have been put. Lookups first try the exact name.
 * On a miss they scan that list for a registered class or interface the key is assignable to and
 * return its value, so one entry for a non-final type also answers for its subtypes. put keeps the
 * list consistent by refusing a non-final key that already has a different registered supertype.
 * The entry-set view wraps the TreeMap's entries and turns names back into classes when asked.
 */
package so.util.collections;

import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClassMap<V> extends AbstractMap<Class<?>, V> {

    /**
     * Keyed by Class.getName(), so iteration follows the sorted order of names, not the order of
     * puts.
     */
    private final Map<String, V> delegatee = new TreeMap<String, V>();
    /**
     * The scan returns the first match, so the order of puts decides which supertype wins when a
     * key is assignable to several listed classes.
     */
    private final List<Class<?>> nonFinalClasses = new ArrayList<Class<?>>();

    @Override
    public int size() {
        return delegatee.size();
    }

    @Override
    public boolean isEmpty() {
        return delegatee.isEmpty();
    }

    @Override
    public boolean containsValue(Object value) {
        return delegatee.containsValue(value);
    }

    /**
     * Returns the first listed class that equals target or is a supertype of it, or null; e.g.
     * with Number listed, Integer.class yields Number.class. Cost grows linearly with the list.
     */
    private Class<?> getSubstitutedClass(Class<?> target) {
        if (!nonFinalClasses.isEmpty()) {
            for (Class<?> cl : nonFinalClasses) {
                if (cl.isAssignableFrom(target)) {
                    return cl;
                }
            }
        }
        return null;
    }

    @Override
    public boolean containsKey(Object key) {
        // A key that is not a Class fails here with ClassCastException, and a null key fails on
        // getName.
        Class<?> target = (Class<?>) key;
        if (delegatee.containsKey(target.getName())) {
            return true;
        } else {
            // Also true for an unregistered subtype of a listed class, so containsKey can be true
            // while size does not count that key.
            if (getSubstitutedClass(target) != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public V get(Object key) {
        if (key == null) {
            throw new NullPointerException();
        }
        Class<?> target = (Class<?>) key;
        // A stored null value falls through to the supertype lookup, so an exact entry mapped to
        // null behaves like a miss.
        V rval = delegatee.get(target.getName());
        if (rval != null) {
            return rval;
        }
        Class<?> clazz = getSubstitutedClass(target);
        if (clazz != null) {
            // E.g. with only Number registered, get(Integer.class) returns the Number entry's
            // value.
            return delegatee.get(clazz.getName());
        }
        return null;
    }

    @Override
    public V put(Class<?> key, V value) {
        if (key == null) {
            throw new NullPointerException();
        }

        // Final keys skip the supertype check and are never listed, so no other key can fall back
        // to them.
        if (!Modifier.isFinal(key.getModifiers())) {
            final Class<?> registered = getSubstitutedClass(key);
            // registered == key means the same class is being put again, so the value is replaced
            // without listing it twice; a different registered supertype, e.g. putting ArrayList
            // after List, is rejected.
            if (registered != null && registered != key) {
                throw new IllegalArgumentException("There is supperclass or superinterface in the map." + key + " " + registered);
            } else if (registered == null) {
                nonFinalClasses.add(key);
            }
        }
        // Returns the previous value under this exact name, never one reached through a supertype.
        return delegatee.put(key.getName(), value);
    }

    @Override
    public V remove(Object key) {
        if (key == null) {
            throw new NullPointerException();
        }
        Class<?> target = (Class<?>) key;
        V rval = delegatee.remove(target.getName());
        // Final classes were never added to nonFinalClasses, so only non-final ones need removing
        // there, null values included.
        if (!Modifier.isFinal(target.getModifiers())) {
            nonFinalClasses.remove(target);
        }
        return rval;
    }

    @Override
    public void putAll(Map<? extends Class<?>, ? extends V> m) {
        // Each entry goes through put, so a rejected key throws part-way and leaves the earlier
        // entries in place.
        for (Map.Entry<? extends Class<?>, ? extends V> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public void clear() {
        // Both structures are cleared together so no stale class stays behind as a lookup
        // fallback.
        delegatee.clear();
        nonFinalClasses.clear();
    }
    private transient EntrySet entrySet = null;

    /**
     * Returns a {@link Set} view of the mappings contained in this map. The set
     * is backed by the map, so changes to the map are reflected in the set, and
     * vice-versa. If the map is modified while an iteration over the set is in
     * progress (except through the iterator's own <tt>remove</tt> operation, or
     * through the <tt>setValue</tt> operation on a map entry returned by the
     * iterator and which can be forbidden) the results of the iteration are
     * undefined. The set supports removing an element and clearing.
     *
     * @return a set view of the mappings contained in this map
     */
    @Override
    public Set<Map.Entry<Class<?>, V>> entrySet() {
        // The view is created once and cached; it copies nothing, so later reads see the current
        // map.
        EntrySet es = entrySet;
        return es != null ? es : (entrySet = new EntrySet());
    }

    static boolean valEquals(Object o1, Object o2) {
        return (o1 == null ? o2 == null : o1.equals(o2));
    }

    private class EntrySet extends AbstractSet<Map.Entry<Class<?>, V>> {

        private final Set<Map.Entry<String, V>> entrySet;

        EntrySet() {
            entrySet = delegatee.entrySet();
        }

        @Override
        public Iterator<Map.Entry<Class<?>, V>> iterator() {
            return new EntryIterator(entrySet.iterator());
        }

        @Override
        public boolean contains(Object o) {
            // Only entries made by this map's iterator can match; any other Map.Entry, even with
            // an equal class and value, gives false.
            if (!(o instanceof ClassMap.Entry)) {
                return false;
            }
            ClassMap<?>.Entry entry = (ClassMap<?>.Entry) o;
            return entrySet.contains(entry.entry);
        }

        @Override
        public boolean remove(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<Class<?>, V> entry = (Map.Entry<Class<?>, V>) o;
            // Goes through the map's remove so the class also leaves the non-final list; the
            // result is true only when a non-null value was removed.
            return ClassMap.this.remove(entry.getKey()) != null;
        }

        @Override
        public int size() {
            return ClassMap.this.size();
        }

        @Override
        public void clear() {
            ClassMap.this.clear();
        }
    }

    private class EntryIterator implements Iterator<Map.Entry<Class<?>, V>> {

        private final Iterator<Map.Entry<String, V>> it;
        private ClassMap<V>.Entry previous;

        EntryIterator(Iterator<Map.Entry<String, V>> it) {
            this.it = it;
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public Map.Entry<Class<?>, V> next() {
            // The wrapper is kept so that remove can find the class to drop from the non-final
            // list.
            previous = new Entry(it.next());
            return previous;
        }

        @Override
        public void remove() {
            if (previous == null) {
                throw new IllegalStateException();
            }
            // Removes from the TreeMap first, then from the list; getKey loads the class by name
            // for that second step.
            it.remove();
            nonFinalClasses.remove(previous.getKey());
            // Cleared so that a second remove without next throws IllegalStateException.
            previous = null;
        }
    }

    private class Entry implements Map.Entry<Class<?>, V> {

        /**
         * Resolved from the stored name on first use and cached; stays null while loading fails.
         */
        private Class<?> clazz;
        private final Map.Entry<String, V> entry;

        Entry(Map.Entry<String, V> entry) {
            this.entry = entry;
        }

        @Override
        public Class<?> getKey() {
            if (clazz == null) {
                try {
                    // Loads without initializing, through the current thread's context class
                    // loader; a class that loader cannot find is logged and getKey returns null.
                    clazz = Class.forName(entry.getKey(), false, Thread.currentThread().getContextClassLoader());
                } catch (ClassNotFoundException ex) {
                    Logger.getLogger(ClassMap.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            return clazz;
        }

        @Override
        public V getValue() {
            return entry.getValue();
        }

        @Override
        public V setValue(V value) {
            // Writes through to the TreeMap entry, so the map sees the new value.
            return entry.setValue(value);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            // Compares the loaded class and the value, so calling equals may load the class.
            return Objects.equals(getKey(), e.getKey()) && Objects.equals(getValue(), e.getValue());
        }

        @Override
        public int hashCode() {
            // As Map.Entry specifies, so equal maps hash alike.
            return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
        }
    }
}
