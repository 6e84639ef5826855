package so.util;

import java.lang.ref.Reference;

/**
 * Holds a value through a Reference made by the subclass. Once the referent is cleared, get()
 * calls reconstitute() again.
 */
public abstract class AbstractRef<T> {
    private Reference<T> ref = null;

    protected abstract T reconstitute();

    protected abstract Reference<T> createTypeReference(T data);

    public AbstractRef() {
    }

    public AbstractRef(T value) {
        setValue(value);
    }

    /**
     * @return null если значение не загружено или загружено и обнаружено, что значение null
     */
    public T check() {
        synchronized (this) {
            Reference<T> r = ref;
            return (r == null) ? null : r.get();
        }
    }

    /**
     * @return текущее значение; если оно не загружено, значение восстанавливается и запоминается
     */
    public T get() {
        synchronized (this) {
            T o = check();
            // A stored null cannot be told apart from an unloaded value, so a null result is
            // reconstituted on every get().
            if (o == null) {
                o = reconstitute();
                setValue(o);
            }
            return o;
        }
    }

    /**
     * Invalidate reference
     */
    public void flush() {
        synchronized (this) {
            Reference<T> r = ref;
            if (r != null) {
                r.clear();
            }
            ref = null;
        }
    }

    public void setValue(T value) {
        synchronized (this) {
            flush();
            ref = createTypeReference(value);
        }
    }
}
