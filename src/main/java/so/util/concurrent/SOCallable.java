/*
 * A task that takes one argument of type T and returns a V, and may throw any Exception.
 */
package so.util.concurrent;

public interface SOCallable<V,T> {
    V call(T param) throws Exception;
}
