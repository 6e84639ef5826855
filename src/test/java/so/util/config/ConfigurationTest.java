/*
 * Configuration tests. They cover builders looked up by type name, a factory served by a
 * service-registered provider, typed reads with defaults, listener order with sub-configurations,
 * and listener adapters that convert raw values or fall back to defaults.
 */
package so.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import so.util.config.impl.AbstractBooleanCfgListener;
import so.util.config.impl.AbstractNumberCfgListener;
import so.util.config.impl.AbstractStringCfgListener;
import so.util.config.impl.AbstractTimeNanoCfgListener;
import so.util.config.impl.MapConfiguration;

public class ConfigurationTest {

    /** Registered in META-INF/services of the tests. */
    public static class TestFactory implements ConfigurationFactorySpi {
        /**
         * The one instance is returned on every call, which is why the factory test can assert
         * identity.
         */
        static final Configuration CFG = new MapConfiguration(new HashMap<>(Map.of("from", "test")));

        @Override
        public Configuration getConfiguration() {
            return CFG;
        }

        @Override
        public int getPriority() {
            return 1;
        }
    }

    @Test
    public void buildersAreFoundByType() throws Exception {
        Map<String, Object> map = new HashMap<>(Map.of("a", "1"));
        // "MAP" with a Map source builds a MapConfiguration. An unknown type gives null, and a
        // String source for "MAP" throws IOException.
        Configuration cfg = ConfigurationBuilders.loadConfiguration("MAP", map);
        assertTrue(cfg instanceof MapConfiguration);
        assertEquals("1", cfg.getString("a"));
        assertNull(ConfigurationBuilders.loadConfiguration("NOPE", map));
        try {
            ConfigurationBuilders.loadConfiguration("MAP", "text");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void factoryServesTheProvidersConfiguration() {
        assertSame(TestFactory.CFG, ConfigurationFactory.getInstance());
        assertEquals("test", ConfigurationFactory.getInstance().getString("from"));
    }

    @Test
    public void typedReadsAndDefaults() {
        Map<String, Object> map = new HashMap<>();
        map.put("a", "5s");
        map.put("n", 42);
        map.put("b", Boolean.TRUE);
        Configuration cfg = new MapConfiguration(map);
        // "5s" read as a time gives 5 × 10^9 nanoseconds.
        assertEquals(5000000000L, cfg.getTimeNano("a", 0));
        assertEquals(42, cfg.getInt("n", 0));
        // An int 42 is also readable as a double.
        assertEquals(42.0, cfg.getDouble("n", 0), 0);
        assertEquals(Boolean.TRUE, cfg.getBool("b"));
        // Absent keys return the default passed in.
        assertEquals(7, cfg.getInt("absent", 7));
        assertEquals("d", cfg.getString("absent", "d"));
        cfg.setLong("l", 9L);
        assertEquals(9L, cfg.getLong("l", 0));
    }

    @Test
    public void listenersFireGlobalFirstAndFromSubConfigurations() {
        Configuration cfg = new MapConfiguration(new HashMap<>());
        List<String> heard = new ArrayList<>();
        cfg.addListener("k", (c, key, v) -> heard.add("key " + key + "=" + v));
        // The global listener is added second, but it fires before the listener for the key.
        cfg.addListener((c, key, v) -> heard.add("global " + key));
        cfg.setString("k", "v");
        assertEquals(List.of("global k", "key k=v"), heard);

        // A change inside the sub-configuration reaches the parent's global listener with the key
        // "sub". The listener for "k" is not called.
        Configuration sub = cfg.getAndCreatedIfAbsentSubConfiguration("sub");
        heard.clear();
        sub.setString("x", "1");
        assertEquals(List.of("global sub"), heard);
    }

    @Test
    public void listenerAdaptersConvertValues() {
        long[] nanos = new long[1];
        Number[] num = new Number[1];
        String[] str = new String[1];
        boolean[] bool = new boolean[1];
        new AbstractTimeNanoCfgListener() {
            protected void setValue(String key, long value) {
                nanos[0] = value;
            }

            protected long getDefaultValue(String key) {
                return -1;
            }
        }.changed(null, "t", "2ms");
        assertEquals(2000000L, nanos[0]);
        AbstractNumberCfgListener<Integer> n = new AbstractNumberCfgListener<Integer>(Integer.class) {
            protected void setValue(String key, Integer value) {
                num[0] = value;
            }

            protected Integer getDefaultValue(String key) {
                return -1;
            }
        };
        n.changed(null, "n", "42");
        assertEquals(42, num[0].intValue());
        // "x" is not a number, so the default -1 is set instead.
        n.changed(null, "n", "x");
        assertEquals(-1, num[0].intValue());
        new AbstractStringCfgListener() {
            protected void setValue(String key, String value) {
                str[0] = value;
            }

            protected String getDefaultValue(String key) {
                return "def";
            }
        }.changed(null, "s", null);
        assertEquals("def", str[0]);
        new AbstractBooleanCfgListener() {
            protected void setValue(String key, boolean v) {
                bool[0] = v;
            }

            protected boolean getDefaultValue(String key) {
                return false;
            }
        }.changed(null, "b", "yes");
        assertTrue(bool[0]);
    }
}
