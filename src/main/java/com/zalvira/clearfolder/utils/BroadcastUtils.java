/*
 * Registers a receiver for one action at the highest filter priority and sends broadcasts that
 * carry their payload as a Bundle under the extra key "bundle". The string overload wraps its
 * message in a Bundle under "data", so receivers read the "bundle" extra and then its "data"
 * string.
 */
package com.zalvira.clearfolder.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class BroadcastUtils {
	public static void Receiver(Context context,String action,BroadcastReceiver receiver){
		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		// Integer.MAX_VALUE places this receiver ahead of lower-priority receivers for ordered
		// broadcasts.
		filter.setPriority(Integer.MAX_VALUE);
		context.registerReceiver(receiver, filter);
	}

	public static void SendBroadcast(Context context, String action, String msg) {
		Bundle bundle = new Bundle();
		bundle.putString("data", msg);
		SendBroadcast(context,action,bundle);
	}

	public static void SendBroadcast(Context context, String action, Bundle bundle) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("bundle", bundle);
		context.sendBroadcast(intent);
	}
}
