package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Xposed framework's API. The real framework swaps hooked methods in the runtime;
 * this one keeps the callbacks of each hooked method, and callHooked does the framework's part of a
 * call to it.
 */
public class XposedBridge {
	static final Map<Member, List<XC_MethodHook>> hooks = new HashMap<>();

	public static void hookAllMethods(Class<?> hookClass, String methodName, XC_MethodHook callback) {
		for (Method method : hookClass.getDeclaredMethods())
			if (method.getName().equals(methodName))
				hookMethod(method, callback);
	}

	static synchronized void hookMethod(Member method, XC_MethodHook callback) {
		List<XC_MethodHook> callbacks = hooks.get(method);
		if (callbacks == null)
			hooks.put(method, callbacks = new ArrayList<>());
		callbacks.add(callback);
	}

	/** The callbacks hooked on method, none if it is not hooked. */
	public static synchronized List<XC_MethodHook> hooksOf(Member method) {
		List<XC_MethodHook> callbacks = hooks.get(method);
		return callbacks == null ? new ArrayList<XC_MethodHook>() : new ArrayList<>(callbacks);
	}

	/**
	 * Calls method as the framework calls a hooked one: the before callbacks, then the original unless
	 * one of them set a result, then the after callbacks, which may replace the result.
	 */
	public static Object callHooked(Method method, Object thisObject, Object... args) throws Throwable {
		XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
		param.method = method;
		param.thisObject = thisObject;
		param.args = args;
		List<XC_MethodHook> callbacks = hooksOf(method);
		for (XC_MethodHook callback : callbacks)
			callback.beforeHookedMethod(param);
		if (!param.returnEarly) {
			method.setAccessible(true);
			try {
				param.result = method.invoke(thisObject, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
		for (XC_MethodHook callback : callbacks)
			callback.afterHookedMethod(param);
		return param.result;
	}
}
