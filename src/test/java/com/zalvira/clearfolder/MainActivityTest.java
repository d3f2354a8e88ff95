/*
 * Drives MainActivity under Robolectric and checks, through its widgets, what it shows, what it
 * writes to its settings file and what it starts. The setup step creates DCIM and Music on
 * external storage, so the whitelist filled from storage holds exactly those two names. Each test
 * builds a new activity with start(), acts on its buttons, text fields and switches, and then
 * reads the result back. The result comes from the pref handle, the latest toast, the next started
 * intent, a log file or the package manager.
 */
package com.zalvira.clearfolder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The Robolectric application, used to open preferences, resources and the package manager.
	 */
	Context app;
	/**
	 * Opened under the same name the activity uses, so each of its writes shows up here.
	 */
	SharedPreferences pref;

	@Before
	public void storage() {
		app = RuntimeEnvironment.getApplication();
		pref = app.getSharedPreferences(MainActivity.prefModuleSettingsName, Context.MODE_PRIVATE);
		// These folders decide what the activity offers as its whitelist: the default and the
		// reset both list one line per folder found here.
		new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
		new File(Environment.getExternalStorageDirectory(), "Music").mkdirs();
	}

	MainActivity start() {
		// setup() runs create, start, resume and visible, so the fields are filled and the views
		// are ready when the activity comes back.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void loadsDefaultsThenSavedValues() {
		MainActivity main = start();
		assertEquals("XP定时清理:(未激活)", main.getTitle().toString());
		assertEquals("* * * */1 *", main.edtTime.getText().toString());
		// Compared as sets, so the test does not depend on the order in which the folders are
		// listed.
		assertEquals(new HashSet<>(Arrays.asList("DCIM", "Music")),
				new HashSet<>(Arrays.asList(main.edtWhiteList.getText().toString().split("\n"))));
		assertEquals("", main.edtBlackList.getText().toString());
		assertFalse(main.swhModuleEnabled.isChecked() || main.swhFinishMsg.isChecked()
				|| main.swhHideIcon.isChecked());
		// Showing the defaults must not store them: the file stays empty until a save or a tapped
		// switch.
		assertTrue(pref.getAll().isEmpty());

		// commit() writes synchronously, so the second activity built below reads these keys, not
		// the defaults.
		pref.edit().putString("newTime", "* * * 3 0").putString("newWhiteList", "DCIM")
				.putString("newBlackList", "Music/x").putBoolean("modulenabled", true)
				.putBoolean("swhFinishMsg", true).putBoolean("hideIcon", true).commit();
		main = start();
		assertEquals("* * * 3 0", main.edtTime.getText().toString());
		assertEquals("DCIM", main.edtWhiteList.getText().toString());
		assertEquals("Music/x", main.edtBlackList.getText().toString());
		assertTrue(main.swhModuleEnabled.isChecked() && main.swhFinishMsg.isChecked()
				&& main.swhHideIcon.isChecked());
	}

	@Test
	public void ruleButtonOpensHelp() {
		MainActivity main = start();
		main.btnTmRls.performClick();
		// The rules button must start an activity; its intent is taken from the shadow and built
		// into TmRlsAct to check what that screen shows.
		TmRlsAct help = Robolectric.buildActivity(TmRlsAct.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		assertEquals("定时规则说明", help.getTitle().toString());
		ArrayList<View> shown = new ArrayList<>();
		// Collects each view whose text contains the rules string resource; exactly one must show
		// it.
		help.getWindow().getDecorView().findViewsWithText(shown, app.getString(R.string.tmrls),
				View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, shown.size());
	}

	@Test
	public void resetButtons() {
		MainActivity main = start();
		main.edtWhiteList.setText("");
		main.edtBlackList.setText("DCIM/x");
		main.btnResetWhite.performClick();
		main.btnResetBlack.performClick();
		// Reset refills the whitelist from the two folders made in storage(), giving two lines,
		// and empties the blacklist.
		assertEquals(2, main.edtWhiteList.getText().toString().split("\n").length);
		assertEquals("", main.edtBlackList.getText().toString());
	}

	@Test
	public void saveRefusesBadInputThenSavesAndRestartsSystemUi() throws Exception {
		MainActivity main = start();
		String[][] refused = { { "", "DCIM", "时间不能为空！" },
				{ "* * * *", "DCIM", "规则格式错误,请详细查看规则说明..." },
				{ "* * x * *", "DCIM", "规则格式错误,请详细查看规则说明..." },
				{ "* * */0 * *", "DCIM", "规则格式错误,请详细查看规则说明..." },
				{ "*/x * * * *", "DCIM", "规则格式错误,请详细查看规则说明..." },
				{ "* * * 3 0", "", "白名单不能为空！" } };
		for (String[] input : refused) {
			main.edtTime.setText(input[0]);
			main.edtWhiteList.setText(input[1]);
			main.btnSave.performClick();
			assertEquals(input[2], ShadowToast.getTextOfLatestToast());
		}
		// None of the refused saves may write anything.
		assertTrue(pref.getAll().isEmpty());

		// The file named by the SU_LOG environment variable must gain a line for the command the
		// save runs. Counting its lines first, for example 4, lets the check read only the line at
		// index 4; a missing file counts as 0.
		File suLog = new File(System.getenv("SU_LOG"));
		long logged = suLog.exists() ? Files.readAllLines(suLog.toPath()).size() : 0;
		main.edtTime.setText("* 1 * */2 0");
		main.edtWhiteList.setText("DCIM\nMusic");
		main.edtBlackList.setText("Music/cache");
		main.swhModuleEnabled.setChecked(true);
		main.btnSave.performClick();
		assertEquals("配置已保存,正在重启系统UI...", ShadowToast.getTextOfLatestToast());
		assertEquals("* 1 * */2 0", pref.getString("newTime", null));
		assertEquals("DCIM\nMusic", pref.getString("newWhiteList", null));
		assertEquals("Music/cache", pref.getString("newBlackList", null));
		assertTrue(pref.getBoolean("modulenabled", false));
		// Reading with default true proves that the save wrote false for the unchecked hide-icon
		// switch, not just left the key out.
		assertFalse(pref.getBoolean("hideIcon", true));
		assertEquals(Arrays.asList("pkill com.android.systemui"),
				Files.readAllLines(suLog.toPath()).subList((int) logged, (int) logged + 1));
	}

	@Test
	public void switchesWriteOnlyOnTap() {
		MainActivity main = start();
		// Changes made without the pressed state count as programmatic and write nothing; the loop
		// below marks each switch pressed so its change counts as a tap.
		main.swhModuleEnabled.setChecked(true);
		main.swhModuleEnabled.setChecked(false);
		assertFalse(pref.contains("modulenabled"));

		ComponentName alias = new ComponentName(app, "com.zalvira.clearfolder.MainActivity-alias");
		PackageManager pm = app.getPackageManager();
		for (boolean on : new boolean[] { true, false }) {
			for (CompoundButton swh : new CompoundButton[] { main.swhModuleEnabled, main.swhFinishMsg,
					main.swhHideIcon }) {
				swh.setPressed(true);
				swh.setChecked(on);
			}
			// Each key is read with the opposite of the expected value as default, so a missing
			// write fails the check.
			assertEquals(on, pref.getBoolean("modulenabled", !on));
			assertEquals(on, pref.getBoolean("swhFinishMsg", !on));
			assertEquals(on, pref.getBoolean("hideIcon", !on));
			// Hide icon on must disable the launcher alias component, and off must enable it
			// again.
			assertEquals(on ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
					: PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
		}
	}

	@Test
	public void entryActivityName() {
		assertEquals("com.zalvira.clearfolder.MainActivity-alias",
				MainActivity.GetEntryActivityName(app, "com.zalvira.clearfolder"));
		// For a package with no matching entry activity here, the method returns null instead of a
		// name.
		assertNull(MainActivity.GetEntryActivityName(app, "com.android.systemui"));
	}
}
