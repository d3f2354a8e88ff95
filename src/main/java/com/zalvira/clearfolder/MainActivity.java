/*
 * Settings screen for the cleanup module. onCreate fills the views from the "cfXposed"
 * preferences, and the title shows the result of two activation checks that Module hooks to return
 * true inside this app. Save validates the rule, commits the fields, then kills SystemUI so the
 * hooked process rereads them. Each switch is written as soon as the user touches it.
 */
package com.zalvira.clearfolder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.util.List;

import unnamed.LogCatBroadcaster;

public class MainActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	/* 定时规则顺序: 月 周 日 时 分 */
	public static final String tmRlsStr = "* * * */1 *";
	public static final String pkgName = "com.zalvira.clearfolder";
	/**
	 * Module opens this same file through XSharedPreferences, so both sides must use one name.
	 */
	public static final String prefModuleSettingsName = "cfXposed";
	public static final String prefModuleEnabled = "modulenabled";
	public static final String prefHideIcon = "hideIcon";
	public static final String prefWhiteList = "newWhiteList";
	public static final String prefBlackList = "newBlackList";
	public static final String prefSwhDebug = "swhDebug";
	public static final String prefSwhFinishMsg = "swhFinishMsg";
	public static final String prefModuleTime = "newTime";
	// 变量定义
	Button btnResetWhite, btnResetBlack, btnSave, btnTmRls;
	Switch swhHideIcon, swhFinishMsg, swhModuleEnabled;
	EditText edtWhiteList, edtBlackList, edtTime;
	/**
	 * World-readable mode lets the SystemUI process, where Module reads this file, open it.
	 */
	SharedPreferences pref;

	// Activity创建
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		// newCheckActivation is asked first; only when it is false does checkActivation choose
		// between the expired and the not-activated titles.
		setTitle("XP定时清理:"
				+ (((newCheckActivation()) ? "(已激活)"
						: ((checkActivation()) ? "(激活已过期,请重新激活！)" : "(未激活)"))));
		setContentView(R.layout.main);
		pref = getSharedPreferences(prefModuleSettingsName,
				MODE_WORLD_READABLE);
		// 初始化ID
		initID();
		// 初始化数据
		edtTime.setText(pref.getString(prefModuleTime, tmRlsStr));
		// With no saved whitelist, the default lists every name in the external storage root, so a
		// first save keeps all existing entries.
		edtWhiteList.setText(pref
				.getString(prefWhiteList, getSDcardFileListName()));
		edtBlackList.setText(pref.getString(prefBlackList, ""));
		// These setChecked calls fire onCheckedChanged, but the views are not pressed, so nothing
		// is written back.
		swhHideIcon.setChecked(pref.getBoolean(prefHideIcon, false));
		swhModuleEnabled.setChecked(pref.getBoolean(prefModuleEnabled, false));
		swhFinishMsg.setChecked(pref.getBoolean(prefSwhFinishMsg, false));
	}

	// 激活检测，模块生效时由Xposed改为返回true
	boolean checkActivation() {
		// Module's ActivationHook replaces this false with true when the hook runs in this app;
		// NewActivationHook does the same for newCheckActivation.
		return false;
	}

	boolean newCheckActivation() {
		return false;
	}

	// 初始化ID
	void initID() {
		btnResetWhite = (Button) findViewById(R.id.main_btn_reset_white);
		btnResetBlack = (Button) findViewById(R.id.main_btn_reset_black);
		btnSave = (Button) findViewById(R.id.main_btn_save_settings);
		btnTmRls = (Button) findViewById(R.id.main_btn_tmrls);
		swhHideIcon = (Switch) findViewById(R.id.main_switch_hide_icon);
		swhFinishMsg = (Switch) findViewById(R.id.main_swh_finish_msg);
		swhModuleEnabled = (Switch) findViewById(R.id.main_switch_module_enabled);
		edtWhiteList = (EditText) findViewById(R.id.main_edit_white_list);
		edtBlackList = (EditText) findViewById(R.id.main_edit_black_list);
		edtTime = (EditText) findViewById(R.id.main_edt_time);
		// 注册监听器
		btnResetWhite.setOnClickListener(this);
		btnResetBlack.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnTmRls.setOnClickListener(this);
		swhHideIcon.setOnCheckedChangeListener(this);
		swhFinishMsg.setOnCheckedChangeListener(this);
		swhModuleEnabled.setOnCheckedChangeListener(this);
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.main_btn_tmrls:
				// The class is looked up by name, and a ClassNotFoundException reaches the catch
				// at the end of onClick.
				startActivity(new Intent(this, Class.forName("com.zalvira.clearfolder.TmRlsAct")));
				Toast.makeText(this,"请仔细看看规则！",Toast.LENGTH_LONG).show();
				break;
			case R.id.main_btn_reset_white:
				edtWhiteList.setText(getSDcardFileListName());
				break;
			case R.id.main_btn_reset_black:
				edtBlackList.setText("");
				break;
			case R.id.main_btn_save_settings:
				// The checks run in order: empty rule, malformed rule, empty whitelist. The first
				// failure shows a toast and breaks before anything is saved.
				if (edtTime.getText().toString().equals("")) {
					Toast.makeText(MainActivity.this, "时间不能为空！",
							Toast.LENGTH_LONG).show();
					break;
				}
				if (!checkTmRls(edtTime.getText().toString())) {
					Toast.makeText(MainActivity.this, "规则格式错误,请详细查看规则说明...",
							Toast.LENGTH_LONG).show();
					break;
				}
				if (edtWhiteList.getText().toString().equals("")) {
					Toast.makeText(MainActivity.this, "白名单不能为空！",
							Toast.LENGTH_LONG).show();
					break;
				}
				// The finish-message switch is not stored here, because onCheckedChanged commits
				// it on each touch.
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(prefHideIcon, swhHideIcon.isChecked());
				editor.putBoolean(prefModuleEnabled,
						swhModuleEnabled.isChecked());
				editor.putString(prefWhiteList, edtWhiteList.getText()
						.toString());
				editor.putString(prefBlackList, edtBlackList.getText()
						.toString());
				editor.putString(prefModuleTime, edtTime.getText().toString());
				editor.commit();
				Toast.makeText(this, "配置已保存,正在重启系统UI...", Toast.LENGTH_LONG)
						.show();
				// The restart makes the hooked SystemUI process load the settings just committed.
				reStartSystemUi();
			default:
				break;
			}
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// 状态改变事件
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// isPressed filters out programmatic changes such as those in onCreate, so only real taps
		// write preferences or toggle the icon.
		if (buttonView.isPressed()) {
			if (buttonView == swhFinishMsg) {
				pref.edit().putBoolean(prefSwhFinishMsg, isChecked).commit();
				Toast.makeText(
						this,
						"提示" + (isChecked ? "已启用！" : "已禁用！") + "重启系统UI后生效！",
						Toast.LENGTH_LONG).show();
			}
			if (buttonView == swhModuleEnabled) {
				pref.edit().putBoolean(prefModuleEnabled, isChecked).commit();
				Toast.makeText(
						this,
						"模块" + (isChecked ? "已启用！" : "已禁用！") + "重启系统UI后生效！",
						Toast.LENGTH_LONG).show();
			}
			if (buttonView == swhHideIcon) {
				pref.edit().putBoolean(prefHideIcon, isChecked).commit();
				if (isChecked) {
					hideIcon();
				} else {
					showIcon();
				}
				Toast.makeText(this, "应用图标" + (isChecked ? "已隐藏！" : "已显示！"),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	// 检查是否有格式错误
	Boolean checkTmRls(String tm_rls) {
		try {
			String arr[] = tm_rls.split(" ");
			if (arr.length != 5)
				return false;
			for (int a = 0; a < 5; a++) {
				// */n 的n须为非零数字，否则模块中取余会出错
				if (!((arr[a].startsWith("*/") && isNumber(arr[a].substring(2))
						&& Integer.parseInt(arr[a].substring(2)) != 0) || (arr[a].equals("*"))
						|| isNumber(arr[a]))) {
					return false;
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.toString());
			return false;
		}
		return true;
	}

	// 是否为数字
	static Boolean isNumber(String msg) {
		try {
			Integer.parseInt(msg);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	// 获取SDCARD文件列表
	String getSDcardFileListName() {
		// Only root entries are listed, each preceded by a newline. Entries a and b give "\na\nb",
		// and replaceFirst strips the leading newline to give "a\nb". An empty root gives "".
		File files[] = Environment.getExternalStorageDirectory().listFiles();
		StringBuffer sb = new StringBuffer();
		for (int a = 0; a < files.length; a++) {
			sb.append("\n" + files[a].getName());
		}
		return sb.toString().replaceFirst("\n", "");
	}

	void reStartSystemUi() {
		try {
			// The su shell receives pkill for SystemUI and then exit. waitFor blocks the UI thread
			// until su ends, and any failure is only printed.
			Process procCmd = Runtime.getRuntime().exec("su");
			if (procCmd != null) {
				DataOutputStream dosCmd = new DataOutputStream(procCmd
						.getOutputStream());
				dosCmd.writeBytes("pkill " + "com.android.systemui" + "\n");
				dosCmd.writeBytes("exit\n");
				// The stream is buffered: su sees nothing before the flush.
				dosCmd.flush();
				procCmd.waitFor();
				dosCmd.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans the launcher activities and returns the class name of the first one in packageName, or
	 * null if there is none.
	 */
	public static String GetEntryActivityName(Context ctx, String packageName) {
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pkgMgr = ctx.getPackageManager();
		List<ResolveInfo> list = pkgMgr.queryIntentActivities(intent, 0);
		for (int i = 0; i < list.size(); i++) {
			ResolveInfo info = list.get(i);
			if (info.activityInfo.packageName.equals(packageName))
				return info.activityInfo.name;
		}
		return null;
	}

	/**
	 * Disables the component named after this class plus "-alias"; showIcon re-enables it.
	 * DONT_KILL_APP keeps this app running.
	 */
	void hideIcon() {
		getPackageManager().setComponentEnabledSetting(
				new ComponentName(this, getClass().getName() + "-alias"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	void showIcon() {
		getPackageManager().setComponentEnabledSetting(
				new ComponentName(this, getClass().getName() + "-alias"),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}
}
