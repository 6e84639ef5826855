package so.util.concurrent;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LazySkipListBuildTest {

    @Test
    public void buildsValuesAndKeepsKeyOrder() {
        List<String> built = new ArrayList<>();
        LazyConcurrentSkipListMap<String, Integer> m = new LazyConcurrentSkipListMap<>(k -> {
            built.add(k);
            return k.length();
        });
        assertEquals(Integer.valueOf(3), m.getAndCreateIfAbsent("ccc"));
        assertEquals(Integer.valueOf(1), m.getAndCreateIfAbsent("a"));
        assertEquals(Integer.valueOf(3), m.getAndCreateIfAbsent("ccc"));
        assertEquals(List.of("ccc", "a"), built);
        assertEquals("a", m.firstEntry().getKey());
        assertEquals(Integer.valueOf(1), m.firstEntry().getValue());
        assertEquals(List.of("a", "ccc"), new ArrayList<>(m.keySet()));
    }
}
