/*
 * Tests the hook class Module by calling its handleLoadPackage with hand-built package parameters.
 * Hooked methods are then called through XposedBridge.callHooked, which runs the registered
 * callbacks around the real method. Settings go into the cfXposed preferences through save(), and
 * files are made under external storage by file(). cleanup() loads an ordinary package and then
 * runs one DeleteTask directly, without the timer. Rules are matched against the live clock, and
 * the error paths run on threads of their own, which post their toasts to the main looper.
 */
package com.zalvira.clearfolder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
	Application app;
	File sd;
	/**
	 * JUnit makes a new test instance for each test method, so each test gets a new Module. The
	 * hook registry in XposedBridge is static and shared across tests, so tests compare hook
	 * counts before and after.
	 */
	Module module = new Module();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		sd = Environment.getExternalStorageDirectory();
	}

	void load(String packageName) throws Throwable {
		XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
		param.packageName = packageName;
		// The test class loader can see MainActivity and the Android classes the hooks look up by
		// name.
		param.classLoader = getClass().getClassLoader();
		module.handleLoadPackage(param);
	}

	void save(boolean enabled, String rule) {
		// The whitelist saved here, Keep and DCIM, is the one cleanup() also passes to DeleteTask.
		app.getSharedPreferences("cfXposed", Context.MODE_PRIVATE).edit().putBoolean("modulenabled", enabled)
				.putString("newTime", rule).putString("newWhiteList", "Keep\nDCIM").commit();
	}

	/** A rule whose month field is not this month: it never matches now. */
	static String otherMonth() {
		// Calendar.MONTH counts from 0. In March it is 2, so (2 + 1) % 12 + 1 = 4, which is April;
		// in December it is 11, giving 1. The result is always the month after this one.
		return (Calendar.getInstance().get(Calendar.MONTH) + 1) % 12 + 1 + " * * * *";
	}

	File file(String path) throws Exception {
		File file = new File(sd, path);
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	/** Runs the cleanup that the hook schedules, once, without waiting for the timer. */
	void cleanup(String blackList, boolean finishMsg) throws Throwable {
		load("com.example.other");
		// Splitting the blacklist on newlines turns "" into one empty entry and "\nKeep/junk" into
		// an empty entry plus Keep/junk. Idling afterwards shows any toast the task posted.
		module.new DeleteTask(app, new String[] { "Keep", "DCIM" }, blackList.split("\n"), finishMsg).run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the error-toast path on a thread of its own, as the timer does: it must return. */
	static void runAlone(Runnable run) throws InterruptedException {
		Thread thread = new Thread(run);
		// As a daemon, a stuck thread cannot keep the JVM alive; join(5000) bounds the wait, and
		// the assert fails if the thread is still running.
		thread.setDaemon(true);
		thread.start();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	/** The toast that the ended thread posted to the main looper. */
	static String awaitToast() {
		// The toast was posted from another thread, so the main looper must run its queue before
		// the shadow can report the toast.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void activationHooksOnlyTheAppsOwnPackage() throws Throwable {
		Method check = MainActivity.class.getDeclaredMethod("checkActivation");
		Method newCheck = MainActivity.class.getDeclaredMethod("newCheckActivation");
		// The count taken before loading is the base: loading Settings must add no hook to
		// checkActivation.
		int hooks = XposedBridge.hooksOf(check).size();
		load("com.android.settings");
		assertEquals(hooks, XposedBridge.hooksOf(check).size());

		load("com.zalvira.clearfolder");
		MainActivity main = new MainActivity();
		// Through the hooks, both activation checks return true on a plain MainActivity, whatever
		// the methods return by themselves.
		assertEquals(true, XposedBridge.callHooked(check, main));
		assertEquals(true, XposedBridge.callHooked(newCheck, main));
	}

	@Test
	public void systemUiSchedulesCleanupOnlyWhenEnabled() throws Throwable {
		Method appCreate = Application.class.getDeclaredMethod("onCreate");
		Method activityCreate = Activity.class.getDeclaredMethod("onCreate", Bundle.class);
		int hooks = XposedBridge.hooksOf(appCreate).size();
		// With the module disabled, loading SystemUI adds no hook. With it enabled, only SystemUI
		// gets one more Application.onCreate hook and any Activity.onCreate hook.
		save(false, otherMonth());
		load("com.android.systemui");
		assertEquals(hooks, XposedBridge.hooksOf(appCreate).size());

		save(true, otherMonth());
		load("com.android.settings");
		assertEquals(hooks, XposedBridge.hooksOf(appCreate).size());
		load("com.android.systemui");
		assertEquals(hooks + 1, XposedBridge.hooksOf(appCreate).size());
		assertFalse(XposedBridge.hooksOf(activityCreate).isEmpty());
		// Start.timers() counts live threads whose names begin with "Timer-". The first hooked
		// onCreate must add one such thread, and a second onCreate must not add another. The
		// otherMonth rule stops that timer's runs from matching now.
		int timers = Start.timers();
		XposedBridge.callHooked(appCreate, app);
		assertEquals(timers + 1, Start.timers());
		// Another onCreate in SystemUI, as when an activity is recreated: still one timer.
		XposedBridge.callHooked(appCreate, app);
		assertEquals(timers + 1, Start.timers());
	}

	@Test
	public void cleanupDeletesWhatIsNotWhitelistedWhenTheRuleMatches() throws Throwable {
		File kept = file("Keep/a/b.txt"), dcim = file("DCIM/c.jpg");
		File folder = file("Old/x/y.txt"), loose = file("loose.txt");
		save(true, otherMonth());
		cleanup("", false);
		// The rule does not match this month, so nothing is deleted.
		assertTrue(folder.exists() && loose.exists());

		save(true, "* * * * *");
		cleanup("", false);
		// With every field *, everything outside the whitelisted top-level folders is removed, the
		// Old folder included. With finishMsg false, no toast appears.
		assertFalse(new File(sd, "Old").exists() || loose.exists());
		assertTrue(kept.exists() && dcim.exists());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void blacklistAndFinishMessage() throws Throwable {
		File junk = file("Keep/junk/j.txt"), kept = file("Keep/k.txt");
		save(true, "* * * * *");
		// The empty entry made by the leading newline must remove nothing. Keep/junk is removed
		// inside the whitelisted Keep while its sibling k.txt stays, and finishMsg true gives the
		// finished toast.
		cleanup("\nKeep/junk", true);
		assertFalse(junk.getParentFile().exists());
		assertTrue(kept.exists());
		assertEquals("XP定时清理已完成", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void malformedRuleToastsAndDeletesNothing() throws Throwable {
		File loose = file("loose.txt");
		// "x" where a field belongs fails the format check, so the task shows the format toast and
		// deletes nothing.
		save(true, "* * x * *");
		load("com.example.other");
		runAlone(module.new DeleteTask(app, new String[] { "Keep" }, new String[] { "" }, false));
		assertEquals("规则格式错误,请详细查看规则说明...", awaitToast());
		assertTrue(loose.exists());
	}

	boolean matches(String rule) {
		return module.checkTmRls(app, rule);
	}

	@Test
	public void ruleFields() throws Throwable {
		// The fields run month, day of week, day of month, hour, minute. The loop runs again if
		// the minute changed during the checks, so every check sees one moment.
		Calendar now;
		do {
			now = Calendar.getInstance();
			int month = now.get(Calendar.MONTH) + 1, week = now.get(Calendar.DAY_OF_WEEK);
			int day = now.get(Calendar.DAY_OF_MONTH), hour = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			assertTrue(matches("* * * * *"));
			assertTrue(matches(month + " " + week + " " + day + " " + hour + " " + minute));
			assertFalse(matches(month % 12 + 1 + " * * * *"));
			// DAY_OF_WEEK runs 1 to 7, so week % 7 + 1 is tomorrow: 7 gives 1.
			assertFalse(matches("* " + (week % 7 + 1) + " * * *"));
			// (minute + 1) % 60 is the next minute, so 59 gives 0.
			assertFalse(matches("* * * * " + (minute + 1) % 60));
			// */n: divisible by n, except in the day-of-month field, where the remainder is 1
			// (every day for */1).
			assertTrue(matches("*/" + month + " */1 * */1 */1"));
			assertFalse(matches("*/" + (month + 1) + " * * * *"));
			assertTrue(matches("* * */1 * *"));
			assertEquals(day != 2, matches("* * */" + Math.max(2, day - 1) + " * *"));
			// Four or six fields must not match, whatever the time.
			assertFalse(matches("* * * *"));
			assertFalse(matches("* * * * * *"));
		} while (Calendar.getInstance().get(Calendar.MINUTE) != now.get(Calendar.MINUTE));
	}

	@Test
	public void ruleThatDoesNotParseToastsTheError() throws Throwable {
		runAlone(() -> matches("*/x * * * *"));
		assertEquals("XP定时清理错误信息:java.lang.NumberFormatException: For input string: \"x\"", awaitToast());
	}
}
