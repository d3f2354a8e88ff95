/*
 * Xposed hook that, inside SystemUI, deletes files on external storage by a time rule, and inside
 * this app forces both activation checks to return true. When the saved switch is on, it hooks
 * onCreate of Activity and Application. The first such call starts a Timer that fires at each
 * whole minute. Each run checks the rule against the current time and, on a match, deletes root
 * entries not in the whitelist plus the blacklisted paths.
 */
package com.zalvira.clearfolder;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalvira.clearfolder.utils.BroadcastUtils;
import com.zalvira.clearfolder.utils.SDebugUtils;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class Module implements IXposedHookLoadPackage {
	// 清理完成的广播
	static final String ACTION_FINISHED = MainActivity.pkgName + ".FINISHED";

	XSharedPreferences xpref_moduleSettings;// Xposed中的设置对象
	/**
	 * The timer stays null until the first hooked onCreate, so each Module instance starts at most
	 * one timer.
	 */
	Timer timer;// 删除文件定时器，每个进程一个

	@Override
	public void handleLoadPackage(final XC_LoadPackage.LoadPackageParam lpparam)
			throws Throwable {
		SDebugUtils.ShowTst("hook中...");
		// This runs for every package, even when the module is off, but acts only in this app's
		// package.
		dealWithActivation(lpparam);// 处理激活
		// 获取设置类
		xpref_moduleSettings = new XSharedPreferences(MainActivity.pkgName,
				MainActivity.prefModuleSettingsName);
		if (xpref_moduleSettings.getBoolean(MainActivity.prefModuleEnabled,
				false)) {// 是否启用模块
			hookSystemUi(lpparam);// hook系统UI
		}

	}

	// 处理激活
	void dealWithActivation(XC_LoadPackage.LoadPackageParam lpparam) {
		if (lpparam.packageName.equals(MainActivity.pkgName)) {
			XposedHelpers.findAndHookMethod(MainActivity.pkgName + ".MainActivity",
					lpparam.classLoader, "checkActivation",
					new ActivationHook());
			XposedHelpers.findAndHookMethod(MainActivity.pkgName + ".MainActivity",
					lpparam.classLoader, "newCheckActivation",
					new NewActivationHook());
		}
	}

	// 激活检测
	class ActivationHook extends XC_MethodHook {

		public void afterHookedMethod(MethodHookParam param) {
			// Runs after the original returned false and replaces that result.
			param.setResult(true);// 将checkActivation()的返回值改为true
		}

	}

	class NewActivationHook extends XC_MethodHook {

		public void afterHookedMethod(MethodHookParam param) {
			param.setResult(true);// 将newCheckActivation()的返回值改为true
		}

	}

	// 处理系统UI
	void hookSystemUi(XC_LoadPackage.LoadPackageParam lpparam) {
		if (lpparam.packageName.equals("com.android.systemui")) {
			SDebugUtils.ShowTst("开始hook系统ui");
			XC_MethodHook xc = new SystemUiStartHook();
			// hookAllMethods covers every onCreate overload. The first hooked call in the
			// SystemUI process starts the Timer.
			XposedBridge.hookAllMethods(Activity.class, "onCreate", xc);
			XposedBridge.hookAllMethods(Application.class, "onCreate", xc);
		}
	}

	// 系统UI启动
	class SystemUiStartHook extends XC_MethodHook {
		@Override
		protected void beforeHookedMethod(MethodHookParam param)
				throws Throwable {
			// The hook may fire on every Activity and Application creation; the timer check makes
			// only the first call start anything.
			if (param.thisObject instanceof Context)
				dealWithDeleteFileThread((Context) param.thisObject);// 准备开始处理删除文件线程
		}
	}

	// 准备开始处理删除文件线程
	void dealWithDeleteFileThread(Context context) {
		if (timer != null)
			return;// 定时器已启动，Activity重建时不再重复启动
		SDebugUtils.ShowTst("开始处理删除文件线程");
		// The whitelist and blacklist are captured once per timer, while the time rule is read
		// again on every run.
		String[] folders = xpref_moduleSettings.getString(
				MainActivity.prefWhiteList, "").split("\n");
		String[] files = xpref_moduleSettings.getString(
				MainActivity.prefBlackList, "").split("\n");// 获取白名单与黑名单
		TimerTask delFolder = new DeleteTask(context, folders, files,
				xpref_moduleSettings.getBoolean(MainActivity.prefSwhFinishMsg, false));
		// 从下一个整分钟开始，每分钟执行一次
		timer = new Timer();
		// The first delay reaches the next whole minute: at 12:00:45.300 the remainder is 45300
		// ms, so the first run comes 14700 ms later, at 12:01:00.
		timer.scheduleAtFixedRate(delFolder, 60000
				- System.currentTimeMillis() % 60000, 60000);
	}

	// 删除文件线程
	class DeleteTask extends TimerTask {
		private final Context context;
		private final String[] folders;
		private final String[] files;
		private final boolean finishMsg;

		@Override
		public void run() {
			String tm_rls = xpref_moduleSettings.getString(
					MainActivity.prefModuleTime, "");
			if (checkTmRls(context, tm_rls)) {
				SDebugUtils.ShowTst("正在删除文件...");
				if (!((folders == null) | (folders.length == 0))) {
					SDebugUtils.ShowTst("folders长度:" + folders.length);
					File sdcard = Environment.getExternalStorageDirectory();
					if (sdcard.exists()) {
						File[] sdFiles = sdcard.listFiles();
						// 删除不在白名单中的文件
						for (int a = 0; a < sdFiles.length; a++) {
							// An entry is kept as soon as a whitelist name equals it, and deleted
							// when the last name is reached with no match. Only root names are
							// compared, so everything inside a kept folder survives.
							for (int b = 0; b < folders.length; b++) {
								if ((b == (folders.length - 1))
										& (!sdFiles[a].getName().equals(
												folders[b]))) {
									deleteFolder(sdFiles[a]);
								} else if (sdFiles[a].getName().equals(
										folders[b])) {
									break;
								}
							}
						}
						// 删除黑名单中的路径
						for (int c = 0; c < files.length; c++) {
							// Paths are relative to the storage root, and empty lines are skipped.
							if (!files[c].equals(""))
								deleteFolder(new File(sdcard, files[c]));
						}
						SDebugUtils.ShowTst("删除文件结束");
					}
				}
				if (finishMsg)
					BroadcastUtils.SendBroadcast(context, ACTION_FINISHED, "");
			}

		}

		/**
		 * When finish messages are on, CompletionReceiver is handed to BroadcastUtils for
		 * ACTION_FINISHED once, when the task is built.
		 */
		DeleteTask(Context context, String[] folders, String[] files, boolean finishMsg) {
			this.context = context;
			this.folders = folders;
			this.files = files;
			this.finishMsg = finishMsg;
			// 完成提示：每次清理后收到广播时显示
			if (finishMsg)
				BroadcastUtils.Receiver(context, ACTION_FINISHED, new CompletionReceiver());
		}

		class CompletionReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context ct, Intent intent) {
				Toast.makeText(ct, "XP定时清理已完成", Toast.LENGTH_LONG).show();
			}
		}

	}

	// 删除目录
	public static void deleteFolder(File file) {
		// Deletion goes depth first, because File.delete fails on a non-empty directory. A
		// directory whose listing is null still gets its delete attempted.
		if (file.exists()) {
			// 判断是否为目录
			if (file.isDirectory()) {
				// 删除子文件
				File[] files = file.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++)
						deleteFolder(files[i]);
				}
			}
			file.delete();
		}
	}

	// 检查当前时间是否符合规则
	Boolean checkTmRls(Context context, String tm_rls) {
		try {
			// The fields are month (1 to 12 after the +1), day of week (Calendar's 1 for Sunday to
			// 7), day of month, hour and minute. Any mismatch returns false.
			String arr[] = tm_rls.split(" ");
			if (arr.length != 5)
				return false;
			Calendar c = Calendar.getInstance();
			Integer[] date = { c.get(Calendar.MONTH) + 1,// 月
					c.get(Calendar.DAY_OF_WEEK),// 周
					c.get(Calendar.DAY_OF_MONTH),// 日
					c.get(Calendar.HOUR_OF_DAY),// 时
					c.get(Calendar.MINUTE) };// 分
			for (int a = 0; a < 5; a++) {
				SDebugUtils.ShowTst(arr[a] + ":" + date[a]);
				if ((arr[a].startsWith("*/"))) {
					if (a == 2) {
						// 日从1开始：*/n 为除以n余1的日子，*/1 为每天
						if (((date[a]) % Integer.parseInt(arr[a].split("/")[1]) != 1)
								&& (Integer.parseInt(arr[a].split("/")[1]) != 1)) {
							return false;
						}
					} else {
						if (((date[a])
								% Integer.parseInt(arr[a].split("/")[1]) == 0)
								& (a == 4)) {
							return true;
						}
						if ((date[a])
								% Integer.parseInt(arr[a].split("/")[1]) != 0) {
							return false;
						}
					}
				} else if (arr[a].equals("*")) {
					continue;
				} else if (isNumber(arr[a])) {
					// A number must equal the current value exactly: "* * * 3 0" matches only at
					// 03:00.
					if (((date[a]) == Integer.parseInt(arr[a])) & (a == 4)) {
						return true;
					}
					if ((date[a]) != Integer.parseInt(arr[a])) {
						return false;
					}
				} else {
					showToastOnLooper(context, "规则格式错误,请详细查看规则说明...");
					return false;
				}
			}
		} catch (Exception ex) {
			showToastOnLooper(context, "XP定时清理错误信息:" + ex.toString());
			return false;
		}
		return true;
	}

	/**
	 * Toasts need a looper thread, so the message is posted to the main looper and the calling
	 * thread goes on.
	 */
	static void showToastOnLooper(Context context, String message) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new ToastRunnable(context, message));
	}

	// toast线程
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

	class ToastTask implements Runnable {
		private final Context context;
		private final String msg;

		@Override
		public void run() {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}

		ToastTask(Context context, String msg) {
			this.context = context;
			this.msg = msg;
		}
	}

	// 是否为数字
	static Boolean isNumber(String msg) {
		// Signed numbers pass; empty, non-numeric or out-of-int-range text gives false.
		try {
			Integer.parseInt(msg);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
}
