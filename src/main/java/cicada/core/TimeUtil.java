/*
 * Wraps the system clock's epoch milliseconds behind one static method.
 */
package cicada.core;

public class TimeUtil {

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
