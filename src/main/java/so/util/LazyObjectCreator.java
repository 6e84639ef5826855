/*
 * A factory whose create method produces a value on demand.
 */
package so.util;

public interface LazyObjectCreator<T> 
{
	T create();
}
