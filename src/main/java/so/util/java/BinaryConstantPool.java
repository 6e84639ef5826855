/*
 * Reads the constant pool of a class file from a DataInputStream placed at constant_pool_count. It
 * keeps only what later lookups need: each entry's tag, the text of Utf8 entries and the name
 * index of Class entries. Every other entry is read and discarded only to move the stream past it.
 * getDeclaration turns a Class entry index into a dotted name, and getDependencies collects those
 * names from every Class entry.
 */
package so.util.java;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The constant pool of a class file. Reading it leaves the stream at the access flags.
 */
class BinaryConstantPool {

    /**
     * Tag values of the constant pool entry kinds as the class file format defines them.
     */
    private static final int UTF8 = 1;
    private static final int INTEGER = 3;
    private static final int FLOAT = 4;
    private static final int LONG = 5;
    private static final int DOUBLE = 6;
    private static final int CLASS = 7;
    private static final int STRING = 8;
    private static final int FIELD_REF = 9;
    private static final int METHOD_REF = 10;
    private static final int INTERFACE_METHOD_REF = 11;
    private static final int NAME_AND_TYPE = 12;
    private static final int METHOD_HANDLE = 15;
    private static final int METHOD_TYPE = 16;
    private static final int DYNAMIC = 17;
    private static final int INVOKE_DYNAMIC = 18;
    private static final int MODULE = 19;
    private static final int PACKAGE = 20;

    /**
     * Indexed by pool index; slot 0 and the second slot of each long or double keep tag 0.
     */
    private final int[] tags;
    /** The text of each Utf8 entry. */
    private final String[] utf8;
    /** The name index of each Class entry. */
    private final int[] classNames;

    BinaryConstantPool(DataInputStream in) throws IOException {
        // The count is one more than the number of slots used, as indexes run from 1 to count - 1.
        int count = in.readUnsignedShort();
        tags = new int[count];
        utf8 = new String[count];
        classNames = new int[count];
        // Entry 0 is unused; long and double take two slots.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            tags[i] = tag;
            switch (tag) {
                case UTF8:
                    // readUTF reads a two-byte length and then modified UTF-8 bytes, the form
                    // class files use for Utf8 entries.
                    utf8[i] = in.readUTF();
                    break;
                case CLASS:
                    classNames[i] = in.readUnsignedShort();
                    break;
                case STRING:
                case METHOD_TYPE:
                case MODULE:
                case PACKAGE:
                    // One two-byte index follows these tags, and it is skipped.
                    in.readUnsignedShort();
                    break;
                case METHOD_HANDLE:
                    // A reference-kind byte, then a two-byte index: three bytes in all.
                    in.readUnsignedByte();
                    in.readUnsignedShort();
                    break;
                case INTEGER:
                case FLOAT:
                case FIELD_REF:
                case METHOD_REF:
                case INTERFACE_METHOD_REF:
                case NAME_AND_TYPE:
                case DYNAMIC:
                case INVOKE_DYNAMIC:
                    // Four payload bytes, either the value itself or two two-byte indexes.
                    in.readInt();
                    break;
                case LONG:
                case DOUBLE:
                    in.readLong();
                    // Example: a Long at index 5 fills slots 5 and 6, so the next entry read is
                    // index 7.
                    i++;
                    break;
                default:
                    // ClassFormatError is an Error, so a caller catching only IOException does not
                    // catch it.
                    throw new ClassFormatError("unknown constant pool tag " + tag + " at " + i);
            }
        }
    }

    /**
     * @return the dotted name of the Class entry, null for index 0
     */
    String getDeclaration(int classIndex) {
        if (classIndex == 0) {
            return null;
        }
        if (tags[classIndex] != CLASS) {
            throw new ClassFormatError("constant pool entry " + classIndex + " is not a class");
        }
        // Example: a Class entry naming java/lang/String gives java.lang.String.
        return utf8[classNames[classIndex]].replace('/', '.');
    }

    /**
     * @return the names of the classes the pool refers to; an array counts as its element class
     */
    List<String> getDependencies() {
        List<String> dependencies = new ArrayList<String>();
        // Walks every slot, so the class's own name, its superclass and every class it refers to
        // are all collected.
        for (int i = 1; i < tags.length; i++) {
            if (tags[i] == CLASS) {
                String name = getDeclaration(i);
                // An array descriptor such as "[[Ljava.lang.String;", already dotted, yields the
                // text between the first 'L' and the final ';'. A primitive array such as "[I" has
                // no 'L' and is skipped.
                if (name.startsWith("[")) {
                    int start = name.indexOf('L');
                    if (start == -1) {
                        continue;
                    }
                    name = name.substring(start + 1, name.length() - 1);
                }
                // Keeps the list free of duplicates, in order of first appearance, with one linear
                // scan per name.
                if (!dependencies.contains(name)) {
                    dependencies.add(name);
                }
            }
        }
        return dependencies;
    }
}
