/*
 * Declares reading a flag and setting it to a boolean, with set returning an int.
 */
package so.util;

public interface FlagSupport {

    boolean get(int flag);

    int set(int flag, boolean value);
}
