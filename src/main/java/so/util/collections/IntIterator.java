/*
 * Iterator over primitive int values, so next returns an int rather than a boxed Integer.
 */
package so.util.collections;

public interface IntIterator {

    public boolean hasNext();

    public int next();

    public void remove();
}
