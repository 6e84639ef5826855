/*
 * Callback the condition wrapper uses to report one event on a condition.
 */
package so.util.concurrent.decorators;

import java.util.concurrent.locks.Condition;

public interface Printable {
	void print(Condition condition, String method, String action);
}
