/*
 * Loads a small properties text into a SectionSmartProperties subclass, changes one value, drops
 * one key, then stores the result into a string and prints it. It then asks a
 * LazyConcurrentHashMap for the same key twice. The builder prints a line each time it runs, so
 * the output shows how often the value is built.
 */
import java.io.StringReader;
import java.io.StringWriter;

import so.util.SectionSmartProperties;
import so.util.concurrent.LazyConcurrentHashMap;

/**
 * Edits a properties text keeping its layout, then builds a value lazily.
 * Run: java -cp target/classes examples/Example.java
 */
public class Example {

    static class EditorProperties extends SectionSmartProperties {
        @Override
        protected String getSaverInfo() {
            return "Example";
        }
    }

    public static void main(String[] args) throws Exception {
        SectionSmartProperties props = new EditorProperties();
        props.load(new StringReader("# Server settings\nhost=localhost\nport=8080\ndebug=true\n"));
        props.setProperty("port", "9090");
        props.remove("debug");
        StringWriter out = new StringWriter();
        props.store(out, null);
        System.out.println(out);

        // The function gets the key and returns the value to keep; for "example" that is its
        // length, 7.
        LazyConcurrentHashMap<String, Integer> lengths = new LazyConcurrentHashMap<>(key -> {
            System.out.println("building the value of " + key);
            return key.length();
        });
        // Two calls with the same key; count the "building" lines printed between them to see when
        // the builder runs.
        System.out.println("length = " + lengths.getAndCreateIfAbsent("example"));
        System.out.println("length = " + lengths.getAndCreateIfAbsent("example"));
    }
}
