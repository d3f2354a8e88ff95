package de.robv.android.xposed.callbacks;

/**
 * Stand-in for the Xposed framework's API: what the framework tells a module of a loaded package.
 */
public class XC_LoadPackage {
	public static class LoadPackageParam {
		public String packageName;
		public ClassLoader classLoader;
	}
}
