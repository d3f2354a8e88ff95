/*
 * Debug message helper: when isDebug is true, ShowTst shows a long toast on the main thread or
 * prints to standard output on other threads. showToastOnLooper posts a toast to the main looper
 * from any thread and ignores isDebug. The application context comes from
 * ActivityThread.currentApplication through reflection, and is looked up again later if it was
 * null when the class loaded.
 */
package com.zalvira.clearfolder.utils;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.lang.reflect.Method;

public class SDebugUtils {
	static boolean isDebug = false;
	static Context mContext = getApplication();
	public static void ShowTst(String msg) {
		if (!isDebug)
			return;
		// The application can be null when the class loads, so the lookup is repeated here.
		if (mContext == null) {
			mContext = getApplication();
			if (mContext == null)
				return;
		}

		// Toasts are shown only on the main looper; on any other thread the message goes to
		// standard output.
		if (Looper.myLooper() != Looper.getMainLooper())
			System.out.println("xp定时清理:" + msg);
		else
			Toast.makeText(mContext,"XP定时清理:" + msg, Toast.LENGTH_LONG).show();

	}

	public static void showToastOnLooper(Context context, String msg) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new ToastRunnable(context, msg));
	}

	static class ToastRunnable implements Runnable {
		private final Context context;
		private final String msg;

		ToastRunnable(Context context, String msg) {
			this.context = context;
			this.msg = msg;
		}

		@Override
		public void run() {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns null if any reflection step fails.
	 */
	private static Application getApplication() {
		try {
			Class atClass = Class.forName("android.app.ActivityThread");
			Method method = atClass.getDeclaredMethod("currentApplication");
			return (Application) method.invoke(null);
		} catch (Exception e) {
		}
		return null;
	}
}
