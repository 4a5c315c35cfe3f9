/*
 * Unity's stand-in console: starts the app as Android would (GameApplication, then MGActivity
 * resumed and focused; "restart" and "native" start it afresh with MGActivity or
 * MGNativeActivity), then reads lines from standard input. "Class.method arg ..." calls that
 * public static method as Unity's CallStatic does; "Class.Field.method" or
 * "Class.getInstance.method" calls it on what that static field or method holds; the word
 * activity stands for Unity's current activity; "quoted text" is one argument. Any other first
 * word is a host command (host.Commands and the *Commands classes beside it). Messages to Unity
 * are printed as they come.
 */
package host;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ConsoleSession {

	private static final String[] PACKAGES = { "", "com.talletra.", "com.dw.Unity.", "com.dw.net.", "com.dw.dwsafe.",
			"com.dw.sdk.billing.", "com.dw.sdk.facebook.", "com.dw.sdk.GooglePlay.", "com.dw.download.",
			"com.dw.appsflyer.", "com.dw.permission.", "com.fenletro.app.zxing." };
	private static final String[] COMMANDS = { "host.Commands", "host.AccountCommands", "host.BillingCommands",
			"host.ObbCommands", "host.CameraCommands" };

	@Test
	public void run() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("> starting GameApplication and MGActivity");
		Host.start();
		System.out.println("> ready: type Class.method args, a host command, or quit");
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.equals("quit")) {
				break;
			}
			System.out.println("> " + line);
			try {
				System.out.println(execute(line));
				Host.settle();
			} catch (InvocationTargetException e) {
				System.out.println("error: " + e.getCause());
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
	}

	static String execute(String line) throws Exception {
		List<String> words = split(line);
		String head = words.remove(0);
		if (head.equals("native") || head.equals("restart")) {
			return (head.equals("native") ? Host.startNative() : Host.start()).getClass().getName() + " started";
		}
		String[] args = words.toArray(new String[0]);
		for (String c : COMMANDS) {
			try {
				Method m = Class.forName(c).getMethod(head, String[].class);
				return String.valueOf(m.invoke(null, (Object) args));
			} catch (ClassNotFoundException | NoSuchMethodException ignored) {
			}
		}
		String[] path = head.split("\\.");
		for (int n = path.length - 1; n > 0; n--) {
			Class<?> cls = find(String.join(".", java.util.Arrays.copyOf(path, n)));
			if (cls == null) {
				continue;
			}
			Object target = null;
			for (int i = n; i < path.length - 1; i++) {
				target = i == n ? member(cls, path[i]) : target.getClass().getMethod(path[i]).invoke(target);
				cls = target.getClass();
			}
			Object ret = invoke(cls, target, path[path.length - 1], args);
			Host.idle();
			return "=> " + ret;
		}
		return "unknown: " + head;
	}

	/** A static field, or what a static method with no arguments (getInstance) returns. */
	private static Object member(Class<?> cls, String name) throws Exception {
		try {
			return cls.getField(name).get(null);
		} catch (NoSuchFieldException e) {
			return cls.getMethod(name).invoke(null);
		}
	}

	private static Class<?> find(String name) {
		for (String p : PACKAGES) {
			try {
				return Class.forName(p + name);
			} catch (ClassNotFoundException ignored) {
			}
		}
		return null;
	}

	private static Object invoke(Class<?> cls, Object target, String name, String[] args) throws Exception {
		for (Method m : cls.getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != args.length
					|| (target == null && !Modifier.isStatic(m.getModifiers()))) {
				continue;
			}
			Object[] values = new Object[args.length];
			try {
				for (int i = 0; i < args.length; i++) {
					values[i] = convert(m.getParameterTypes()[i], args[i]);
				}
			} catch (IllegalArgumentException wrongType) {
				continue;
			}
			Object ret = m.invoke(target, values);
			return m.getReturnType() == void.class ? "(done)" : ret;
		}
		throw new NoSuchMethodException(cls.getName() + "." + name + " with " + args.length + " arguments");
	}

	private static Object convert(Class<?> type, String s) {
		if (type == String.class) {
			return s.equals("null") ? null : s;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(s);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(s);
		}
		if (type == float.class || type == Float.class) {
			return Float.valueOf(s);
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(s);
		}
		if (type == boolean.class || type == Boolean.class) {
			if (!s.equals("true") && !s.equals("false")) {
				throw new IllegalArgumentException(s);
			}
			return Boolean.valueOf(s);
		}
		if (type.isInstance(UnityPlayer.currentActivity) && s.equals("activity")) {
			return UnityPlayer.currentActivity;
		}
		throw new IllegalArgumentException(s);
	}

	/** Words separated by blanks; "quoted text" is one word. */
	static List<String> split(String line) {
		List<String> words = new ArrayList<String>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (m.find()) {
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return words;
	}
}
