/*
 * Decides for each property key whether it is accepted.
 */
package so.util;

public interface PropertyFilter {
    boolean grantFilter(String key);
}
