package de.robv.android.xposed;

/**
 * Stand-in for the Xposed framework's API: finds a method by its class name, name and parameter
 * types, and hooks it.
 */
public class XposedHelpers {
	/** The last of parameterTypesAndCallback is the callback; the others are Classes or class names. */
	public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName,
			Object... parameterTypesAndCallback) {
		try {
			Class<?> clazz = Class.forName(className, false, classLoader);
			Class<?>[] types = new Class<?>[parameterTypesAndCallback.length - 1];
			for (int i = 0; i < types.length; i++) {
				Object type = parameterTypesAndCallback[i];
				types[i] = type instanceof Class ? (Class<?>) type
						: Class.forName((String) type, false, classLoader);
			}
			XposedBridge.hookMethod(clazz.getDeclaredMethod(methodName, types),
					(XC_MethodHook) parameterTypesAndCallback[types.length]);
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			throw new NoSuchMethodError(className + '#' + methodName + ": " + e);
		}
	}
}
