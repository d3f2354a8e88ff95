package de.robv.android.xposed;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Xposed framework's API: reads, from any process, the preferences that another
 * app wrote. Here that app runs in the same process, so this hands on to its own SharedPreferences.
 */
public class XSharedPreferences {
	private final SharedPreferences prefs;

	public XSharedPreferences(String packageName, String prefFileName) {
		try {
			prefs = ActivityThread.currentApplication().createPackageContext(packageName, 0)
					.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}
}
