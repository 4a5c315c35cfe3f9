/*
 * The start command's entry point (Unity's stand-in console): runs ConsoleSession under
 * Robolectric, which plays Android's part.
 */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class ConsoleMain {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(ConsoleSession.class);
		result.getFailures().forEach(f -> System.out.println("console failed: " + f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
