package so.util.concurrent;

/**
 * get must return null whenever initialize has to run, so a null value cannot be served by get.
 */
public interface Initializer<T> {
    
    /**
     * This method should contain all the logic necessary to get a value for the
     * object, it can be either by creating the new value or by obtaining it
     * somewhere else.
     * 
     * @return the value for the object
     */
    public T initialize();
    
    /**
     * If an object can return the data without having to run the initialize
     * method, it can return a non-null value here
     * 
     * @return the value, or null if initialize must be run
     */
    public T get();
}
