package unnamed;

import android.content.Context;

/**
 * Stand-in for the hook of an IDE's logcat viewer, which is not here: it does nothing, so that the
 * activities that call it start.
 */
public class LogCatBroadcaster {
	public static void start(Context context) {
	}
}
