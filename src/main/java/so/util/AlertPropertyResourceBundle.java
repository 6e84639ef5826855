/*
 * Loads properties from a stream into a Properties subclass whose put expands $[key] references
 * from values already stored, and reports through DebugOutput when a key is loaded twice. A value
 * with a reference that cannot be resolved yet is not stored. It is parked in needToInitAfter
 * under the missing key. Each later put of that key retries the parked values: those that now
 * expand are stored, and the rest move on to their next missing key. When load ends, values still
 * parked are reported if warnings are enabled, and duplicate checks stop. getKeys walks this
 * bundle's keys and then the parent's.
 */
package so.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.ResourceBundle;

import so.util.concurrent.Builder;
import so.util.concurrent.LazyConcurrentSkipListMap;
import so.util.concurrent.LazyMap;

/**
 * Читает свойства из файла и генерит сообщение, если свойство дублируется
 * <p/>
 * Все ссылки вида $[key] заменяются значением ключа на момент ссылки на него.
 */
public class AlertPropertyResourceBundle extends ResourceBundle {

    /**
     * Maps each referenced but not yet defined key to the values waiting on it.
     * getAndCreateIfAbsent fills in an empty Pendings through this builder on first use, so
     * addPendingTo can use the result without a null check.
     */
    private final LazyMap<String, Pendings> needToInitAfter = new LazyConcurrentSkipListMap<String, Pendings>(new Builder<String, Pendings>() {
        public Pendings make(String key) {
            return new Pendings();
        }
    });

    public AlertPropertyResourceBundle(InputStream stream) throws IOException {
        lookup.load(stream);
    }

    /**
     * The flag is set before load because load reads it both inside put and at the end. The field
     * initializer for warningEnabled runs before any constructor body, so it cannot overwrite this
     * setting.
     */
    public AlertPropertyResourceBundle(InputStream stream, boolean warningEnabled) throws IOException {
        setWarningEnabled(warningEnabled);
        lookup.load(stream);
    }

    private boolean warningEnabled = true;

    public void setWarningEnabled(boolean value) {
        this.warningEnabled = value;
    }

    /**
     * Parked keys have no stored value, so they return null here just like unknown keys.
     */
    public Object handleGetObject(String key) {
        return lookup.get(key);
    }

    public Enumeration<String> getKeys() {
        Iterator<String> myKeys = lookup.stringPropertyNames().iterator();
        // parent is the ResourceBundle field. When there is none, only this bundle's keys are
        // enumerated.
        Enumeration<String> parentKeys = (parent == null) ? null : parent.getKeys();
        return new EnumerationImpl(myKeys, parentKeys);
    }

    /**
     * Within one missing key, pendings are indexed by their own property key, so a later
     * unresolved value for the same property replaces the earlier one.
     */
    private void addPendingTo(String key, Pending pending) {
        Pendings pendings = needToInitAfter.getAndCreateIfAbsent(key);
        pendings.pending.put(pending.key, pending);
    }

    private final Properties lookup = new PropertiesImpl();

    private class PropertiesImpl extends Properties {

        /**
         * True only until the first load finishes. Puts made after that skip the duplicate check.
         */
        private boolean dumpErrors = true;

        public void load(InputStream inStream) throws IOException {
            super.load(inStream);
            if (warningEnabled) {
                // Найдем все недекларированные свойства, но на которые есть ссылки.
                for (Map.Entry<String, Pendings> entry : needToInitAfter.entrySet()) {
                    // The outer key is the missing property; each inner entry is a property still
                    // waiting on it.
                    for (Map.Entry<Object, Pending> pendingEntry : entry.getValue().pending.entrySet()) {
                        DebugOutput.error("The property reference is not defined before: " + entry.getKey() +
                            " from " + pendingEntry.getValue() + " key " + pendingEntry.getKey());
                    }
                }
            }
            dumpErrors = false;
        }


        private void warning(String msg, Object key) {
            if (warningEnabled)
                DebugOutput.error(msg + key);
        }

        /**
         * @see Hashtable #put
         */
        public Object put(Object key, Object value) {
            // The new raw text is compared with the stored value, which has already been expanded.
            if (dumpErrors && containsKey(key)) {
                Object oldval = get(key);
                // A null new value, or one that is neither identical nor equal, counts as
                // different.
                if (oldval != value && (value == null || !value.equals(oldval)))
                    warning("Property resource duplicated, different values: ", key);
                else
                    warning("Property resource duplicated: ", key);
            }
            if (value instanceof String) {
                String sValue = (String) value;
                int p = sValue.indexOf("$[", 0);
                if (p != -1) {
                    //there are references
                    StringBuilder sb = new StringBuilder(sValue.length());
                    // With b=x stored, "p$[b]q" becomes "pxq" and the call returns null. With b
                    // absent, it returns "b", and sb holds only the partial text.
                    String pendingPropKey = expandReferences(this, sValue, sb, p);
                    if (pendingPropKey != null) {
                        //Add pending of inisialization
                        addPendingTo(pendingPropKey, new Pending(key, sValue));
                        // Nothing is stored for this key, so handleGetObject returns null until
                        // the reference resolves.
                        return null;
                    }
                    value = sb.toString();
                }
            }
            Object rval = super.put(key, value);

            //Посмотрим, нет ли неинициализированных
            if (key instanceof String) {
                // Now that key holds a value, the values parked under it are retried.
                if (needToInitAfter.containsKey(key)) {
                    Pendings pendings = needToInitAfter.get(key);
                    Iterator<Map.Entry<Object, Pending>> it = pendings.pending.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, Pending> entry = it.next();
                        Pending pending = entry.getValue();
                        String sValue = pending.value;
                        int p = sValue.indexOf("$[", 0);
                        StringBuilder sb = new StringBuilder(sValue.length());
                        // Each retry expands the original text again from its first "$[". Parked
                        // text always contains one, so p is never -1 here.
                        String pendingPropKey = expandReferences(this, sValue, sb, p);
                        if (pendingPropKey == null) {
                            //Property expaded without exceptions, replace it
                            it.remove();
                            // Put again from its own text, so values waiting on pending.key are
                            // resolved too.
                            put(pending.key, pending.value);
                            continue;
                        }
                        // If the same key is still the one missing, the entry stays put. Otherwise
                        // it moves on: "a=$[b]$[c]" parked under b moves under c once b is stored.
                        if (!pendingPropKey.equals(key)) {
                            // заглушку убираем, но не вносим себя
                            it.remove();
                            // отмечанием на следующее свойство, на которое есть ссылка.
                            addPendingTo(pendingPropKey, pending);
                        }
                    }
                    // The empty bucket is dropped so load reports only values that are really
                    // unresolved.
                    if (pendings.pending.isEmpty())
                        needToInitAfter.remove(key);
                }
            }
            return rval;
        }
    }

    /**
     * @param dict Словарь для раскрытия.
     * @param value исходная строка
     * @param p     индекс первого вхождения $[
     * @return При неудаче возвращается имя свойства на которое ссылались.
     */
    private static String expandReferences(Dictionary dict, String value, StringBuilder sb, int p) {
        // Copies the literal text between references and each referenced value into sb, and stops
        // at the first missing key. A "$[" with no closing ']' is copied as written. Example with
        // x=1: "a$[x]b$[y" gives "a", then "1", then "b", then "$[y", for "a1b$[y", and returns
        // null.
        int max = value.length();
        int i = 0;
        while (p < max) {
            if (p > i)
                sb.append(value.substring(i, p));
            //looks for ']'
            int pe = p + 2;
            while (pe < max && value.charAt(pe) != ']')
                pe++;
            if (pe == max) { //not found
                sb.append(value.substring(p, pe));
                break;
            }

            //property key found - substitute it
            String prop = value.substring(p + 2, pe);
            // Stored values are already expanded, so the looked-up text is appended as is, without
            // another expansion pass.
            String val = (String) dict.get(prop);
            if (val == null)
                return prop;  //failed (property not found)
            sb.append(val);

            // ищем следующую ссылку в исходной строке.
            i = pe + 1;
            p = value.indexOf("$[", i);
            if (p == -1) {
                // No references to property
                if (i < max)
                    sb.append(value.substring(i, max));
                break; //Ok. stop the loop
            }
        }
        return null;
    }

    /**
     * Yields this bundle's keys, then the parent's. A key present in both appears twice.
     */
    private static class EnumerationImpl implements Enumeration<String> {

        private final Iterator<String> myKeys;
        private final Enumeration<String> parentKeys;
        private String value = null;
        /**
         * null means the next element has not been fetched yet; FALSE means value holds it; TRUE
         * means both sources are exhausted.
         */
        private Boolean finished = null;

        EnumerationImpl(Iterator<String> myKeys, Enumeration<String> parentKeys) {
            this.myKeys = myKeys;
            this.parentKeys = parentKeys;
        }

        private void next() {
            if (myKeys.hasNext()) {
                value = myKeys.next();
                finished = Boolean.FALSE;
            } else if ((parentKeys != null) && (parentKeys.hasMoreElements())) {
                value = parentKeys.nextElement();
                finished = Boolean.FALSE;
            } else {
                finished = Boolean.TRUE;
            }
        }

        public boolean hasMoreElements() {
            if (finished == null) {
                next();
            }
            return Boolean.FALSE.equals(finished);
        }

        public String nextElement() {
            if (hasMoreElements()) {
                String rval = value;
                // Resetting to null makes the next hasMoreElements fetch a new element.
                finished = null;
                return rval;
            }
            throw new NoSuchElementException();
        }
    }

    /**
     * Values waiting on one missing key, indexed by the key of each waiting property.
     */
    private static class Pendings {
        private final Map<Object, Pending> pending = new HashMap<Object, Pending>();
    }


    /**
     * A property whose raw text could not be expanded yet, kept so it can be expanded again later.
     */
    private static class Pending {
        private final Object key;
        private final String value;

        Pending(Object key, String value) {
            this.key = key;
            this.value = value;
        }
    }

}
