package so.util.jndi;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton that finds and caches one provider per thread context class loader.
 */
public final class InitialContextProp {

    private static final InitialContextProp INSTANCE = new InitialContextProp();
    private final Map<ClassLoader, Reference<InitialContextPropSpi>> spis;

    private InitialContextProp() {
        // Weak keys let an unloaded class loader be collected. The map is synchronized because
        // getSpi may run on any thread.
        spis = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Reference<InitialContextPropSpi>>());
    }

    private InitialContextPropSpi findSpi() {
        try {
            // load(Class) searches the thread context class loader, the same loader getSpi uses as
            // the cache key.
            ServiceLoader<InitialContextPropSpi> loader = ServiceLoader.load(InitialContextPropSpi.class);
            InitialContextPropSpi spi = null;
            // The first non-null provider wins, and the rest are never created.
            for (Iterator<InitialContextPropSpi> it = loader.iterator(); spi == null && it.hasNext();) {
                InitialContextPropSpi next = it.next();
                if (next != null) {
                    spi = next;
                }
            }
            return spi;
        } catch (Throwable th) {
            Logger.getLogger(InitialContextProp.class.getName()).log(Level.SEVERE, "", th);
        }
        return null;
    }

    private InitialContextPropSpi getSpi() {
        InitialContextPropSpi spi;

        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The provider is held softly: one defined by cl would otherwise keep its weak key alive.
        // A cleared one is searched again. containsKey rather than a null check on get, so a null
        // result (no provider) is cached as well and the search is not repeated.
        Reference<InitialContextPropSpi> ref = spis.get(cl);
        spi = ref == null ? null : ref.get();
        if (ref == null ? !spis.containsKey(cl) : spi == null) {
            spi = findSpi();
            spis.put(cl, spi == null ? null : new SoftReference<InitialContextPropSpi>(spi));
        }
        return spi;
    }

    /**
     * Returns null when there is no provider. Otherwise it returns a new table on each call,
     * filled by the provider.
     */
    public Hashtable getJndiProp() {
        Hashtable prop = null;
        InitialContextPropSpi spi = getSpi();
        if (spi != null) {
            prop = new Hashtable();
            spi.initJndiProp(prop);
        }
        return prop;
    }

    public static InitialContextProp getInstance() {
        return INSTANCE;
    }
}
