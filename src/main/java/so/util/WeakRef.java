package so.util;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class WeakRef<T>
        extends AbstractRef<T> {

    /**
     * Creates a blank reference that may be filled by a subclass.
     */
    public WeakRef() {
        super();
    }

    /**
     * Creates a new weak reference that refers to the given object.
     *
     * @param obj The object to reference
     */
    public WeakRef(T obj) {
        super(obj);
    }

    /**
     * A plain WeakReference with no queue; its referent can be cleared once only weakly reachable.
     */
    @Override
    protected Reference<T> createTypeReference(T obj) {
        return new WeakReference<T>(obj);
    }
}
