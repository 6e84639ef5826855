/*
 * Checks the class-file reader against real compiled classes. A JDK class is used for the header
 * fields, and a nested sample class is used because its constant pool carries many tag kinds. Both
 * are read as classpath resources, so the results follow the running JDK's compiled ArrayList and
 * Object.
 */
package so.util.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;

public class BinaryClassTest {

    private static BinaryClass load(Class<?> c) throws Exception {
        // The resource path is the binary name with dots turned into slashes, rooted at the
        // classpath top by the leading slash; for ArrayList that is /java/util/ArrayList.class.
        try (InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class")) {
            return BinaryClass.load(new DataInputStream(in));
        }
    }

    /** Compiled for the test: its pool holds longs, doubles, strings, method handles and lambdas. */
    static class Sample implements Supplier<List<String>> {
        /**
         * A long and a double constant each take two constant-pool slots, which the pool reader
         * has to step over for later indices to line up.
         */
        static final long L = 1234567890123L;
        static final double D = 0.25;
        String[] names = {"a"};

        @Override
        public List<String> get() {
            // The lambda puts invokedynamic, bootstrap method handles and method types into the
            // pool.
            Runnable r = () -> System.out.println(L + D + names[0]);
            r.run();
            return List.of(MethodHandles.lookup().toString(), String.valueOf(java.time.Instant.now()));
        }
    }

    @Test
    public void readsTheClassHeader() throws Exception {
        BinaryClass c = load(java.util.ArrayList.class);
        assertEquals("java.util.ArrayList", c.getClassName());
        assertEquals("java.util", c.getPackage());
        assertEquals("java.util.AbstractList", c.getSuperClassName());
        assertArrayEquals(new String[] {"java.util.List", "java.util.RandomAccess", "java.lang.Cloneable", "java.io.Serializable"},
                c.getInterfaces());
        // Object has no superclass, so its super_class index is zero and the reader gives null.
        assertNull(load(Object.class).getSuperClassName());
    }

    @Test
    public void readsDependenciesFromEveryPoolTag() throws Exception {
        // The resource name is relative to the class's package, and a nested class compiles to
        // Outer$Inner.class.
        try (DataInputStream in = new DataInputStream(Sample.class.getResourceAsStream("BinaryClassTest$Sample.class"))) {
            // Skips the magic number, then the minor and major versions read together as one int,
            // leaving the stream at the pool count that the pool constructor reads.
            in.readInt();
            in.readInt();
            BinaryConstantPool pool = new BinaryConstantPool(in);
            List<String> deps = pool.getDependencies();
            assertTrue(deps.toString(), deps.containsAll(List.of("java.util.List", "java.lang.invoke.MethodHandles",
                    "java.time.Instant", "java.lang.String", "java.util.function.Supplier")));
            // Dependencies must be dotted binary names, never internal slash names or array
            // descriptors.
            assertTrue(deps.stream().noneMatch(d -> d.contains("/") || d.startsWith("[")));
            // Access flags come after the pool, then this_class, whose pool index getDeclaration
            // resolves to the class's own name.
            in.readUnsignedShort();
            assertEquals(Sample.class.getName(), pool.getDeclaration(in.readUnsignedShort()));
        }
    }
}
