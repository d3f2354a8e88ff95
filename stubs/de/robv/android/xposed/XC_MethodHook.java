package de.robv.android.xposed;

import java.lang.reflect.Member;

/**
 * Stand-in for the Xposed framework's API: a callback run before and after a hooked method.
 * XposedBridge.callHooked does the framework's part.
 */
public abstract class XC_MethodHook {
	protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
	}

	protected void afterHookedMethod(MethodHookParam param) throws Throwable {
	}

	public static class MethodHookParam {
		public Member method;
		public Object thisObject;
		public Object[] args;
		Object result;
		boolean returnEarly;

		/** Replaces the result; set before the call, it also skips the original method. */
		public void setResult(Object result) {
			this.result = result;
			returnEarly = true;
		}
	}
}
