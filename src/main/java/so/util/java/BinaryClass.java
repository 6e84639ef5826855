/*
 * Reads the header of a Java class file from a stream and keeps the class name, access flags,
 * superclass, interface names and a dependency list. load consumes the stream strictly in
 * class-file order: magic number, version, constant pool, access flags, this-class index,
 * superclass index, then the interface table, and stops there. Names are resolved through the
 * constant pool, whose dependency list becomes the instance's list and gains the superclass
 * through addDependency.
 */
package so.util.java;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

public class BinaryClass {

    private BinaryConstantPool cpool;
    private List<String> dependencies;
    private boolean haveLoadedNested = false;
    private String declaration;
    private int modifiers;
    private String superClass;
    private String[] interfaces;

    BinaryClass(Object source, String declaration, int modifiers, String superClass, String[] interfaces, List<String> dependencies) {
        this.declaration = declaration;
        this.dependencies = dependencies;
        this.superClass = superClass;
        this.interfaces = interfaces;
        this.modifiers = modifiers;
    }

    public final String getClassName() {
        return this.declaration;
    }

    public final String getPackage() {
        // The package is the text before the last dot: "a.b.C" gives "a.b", and a name with no dot
        // gives the empty string.
        int index = this.declaration.lastIndexOf('.');
        return index == -1 ? "" : this.declaration.substring(0, index);
    }

    public final int getModifiers() {
        return modifiers;
    }

    public final String getSuperClassName() {
        return superClass;
    }

    public final String[] getInterfaces() {
        return interfaces;
    }

    public void addDependency(String dependency) {
        // Null and already-present names are skipped, so each name appears once; the list is
        // changed in place.
        if (dependency != null && !dependencies.contains(dependency)) {
            dependencies.add(dependency);
        }
    }

    public static BinaryClass load(DataInputStream in) throws IOException {
        int magic = in.readInt();
        // 0xCafeBabe is the class-file magic number; the message prints both values as signed
        // decimal ints.
        if (magic != 0xCafeBabe) {
            throw new ClassFormatError("wrong magic: " + magic + ", expected " + 0xCafeBabe);
        }

        // The version fields are read so that the stream is positioned at the constant pool.
        int minor = in.readUnsignedShort();
        int major = in.readUnsignedShort();

        BinaryConstantPool cpool = new BinaryConstantPool(in);
        List<String> dependencies = cpool.getDependencies();

        int classMod = in.readUnsignedShort();
        String className = cpool.getDeclaration(in.readUnsignedShort());
        String superClassName = cpool.getDeclaration(in.readUnsignedShort());
        String[] interfaces = new String[in.readUnsignedShort()];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = cpool.getDeclaration(in.readUnsignedShort());
        }
        BinaryClass clazz = new BinaryClass(null, className, classMod, superClassName, interfaces, dependencies);
        clazz.cpool = cpool;
        clazz.addDependency(superClassName);

        return clazz;
    }

}
