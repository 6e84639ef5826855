/*
 * Abstract AbstractRef whose createTypeReference wraps values in a SoftReference; subclasses still
 * supply reconstitute, as SoftCache's entries do.
 */
package so.util;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * SoftRef implementation
 */
public abstract class SoftRef<T> extends AbstractRef<T> {

    public SoftRef() {
        super();
    }

    public SoftRef(T value) {
        super(value);
    }

    protected Reference<T> createTypeReference(T value) {
        return new SoftReference<T>(value);
    }
}
