/*
 * Tests BroadcastUtils, FloatWindowUtils and SDebugUtils against Robolectric's main looper, window
 * manager and toast shadows. The floating window is held statically, so close() runs after every
 * test to remove it and drain the looper. Window tests show a window, read its view and layout
 * params from the shadow window manager, and send it touch events. The message tests flip the
 * static debug flag and swap System.out, restoring both in a finally block.
 */
package com.zalvira.clearfolder.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	/**
	 * Set per test instance, so each test gets the application Robolectric made for it.
	 */
	Application app = RuntimeEnvironment.getApplication();

	/** The window is static: it must not outlive the test's looper. */
	@After
	public void close() {
		FloatWindowUtils.closeFloatWindow();
		// Runs whatever the close queued on the main looper while this test's looper is still in
		// place.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void broadcastReachesTheRegisteredReceiver() {
		final List<Intent> received = new ArrayList<>();
		// Only the action given here is received, so the third broadcast, on another action, must
		// not arrive.
		BroadcastUtils.Receiver(app, "test.ACTION", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		});
		// A String is delivered under "data" in the Bundle extra "bundle"; a Bundle is delivered
		// as that extra itself.
		BroadcastUtils.SendBroadcast(app, "test.ACTION", "hello");
		Bundle bundle = new Bundle();
		bundle.putInt("n", 7);
		BroadcastUtils.SendBroadcast(app, "test.ACTION", bundle);
		BroadcastUtils.SendBroadcast(app, "test.OTHER", "ignored");
		// Broadcasts arrive only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, received.size());
		assertEquals("hello", received.get(0).getBundleExtra("bundle").getString("data"));
		assertEquals(7, received.get(1).getBundleExtra("bundle").getInt("n"));
	}

	/** Shows the window and lets the main looper lay it out, as a device does before a user acts. */
	static boolean show(FloatWindowUtils window, String text) {
		boolean shown = window.ShowFloatWindow(text);
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	static List<View> shown(Context context) {
		// The shadow window manager lists the views added to it; the shown window is the first.
		return ((ShadowWindowManagerImpl) shadowOf((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)))
				.getViews();
	}

	@Test
	public void floatWindowShowsAndCloses() {
		FloatWindowUtils window = new FloatWindowUtils(app);
		assertTrue(show(window, "text"));
		View view = shown(app).get(0);
		assertEquals("text", ((TextView) view).getText().toString());
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
		// Defaults of the one-argument constructor: TYPE_TOAST at x 0, y 120.
		assertEquals(WindowManager.LayoutParams.TYPE_TOAST, params.type);
		assertEquals(0, params.x);
		assertEquals(120, params.y);
		FloatWindowUtils.closeFloatWindow();
		assertTrue(shown(app).isEmpty());

		// The four-argument form sets the window type and position.
		window = new FloatWindowUtils(app, WindowManager.LayoutParams.TYPE_APPLICATION, 5, 6);
		show(window, "later");
		params = (WindowManager.LayoutParams) shown(app).get(0).getLayoutParams();
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, params.type);
		assertEquals(5, params.x);
		assertEquals(6, params.y);
		// 1.5 seconds is 1500 ms, so the window is still shown after 1400 ms and gone by 1600 ms.
		window.setDelay(1.5f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertEquals(1, shown(app).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(shown(app).isEmpty());

		// Stores under the preference file named by the second argument, with keys x and y.
		window.SaveTheCoordinates(app, "floatPos", 30, 40);
		SharedPreferences pos = app.getSharedPreferences("floatPos", Context.MODE_PRIVATE);
		assertEquals(30, pos.getInt("x", 0));
		assertEquals(40, pos.getInt("y", 0));
	}

	static boolean touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Builds a fresh event at the current uptime with no meta state, and returns whether the
		// view handled it.
		return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void floatWindowTouches() throws Exception {
		final List<String> events = new ArrayList<>();
		FloatWindowUtils window = new FloatWindowUtils(app);
		window.SetOnFloatWindowTouchListener(new FloatWindowUtils.OnFloatWindowTouchListener() {
			public void OnTouchListener(int x, int y) {
				events.add("moved " + x + "," + y);
			}

			public void OnClickListener(View v) {
				events.add("click");
			}

			public void OnLongClickListener(View v) {
				events.add("long");
			}
		});
		show(window, "drag me");
		View view = shown(app).get(0);
		// Three gestures follow. A 20 by 30 move leaves the window in place and reports a click. A
		// down and up 320 ms apart reports a long click. A 50 by 60 move shifts the window from
		// 0,120 to 50,180 before the finger lifts, and reports that position once.
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 120, 130);
		touch(view, MotionEvent.ACTION_UP, 120, 130);
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		Thread.sleep(320);
		touch(view, MotionEvent.ACTION_UP, 100, 100);
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 150, 160);
		assertEquals(50, ((WindowManager.LayoutParams) view.getLayoutParams()).x);
		assertEquals(180, ((WindowManager.LayoutParams) view.getLayoutParams()).y);
		touch(view, MotionEvent.ACTION_UP, 150, 160);
		assertEquals(List.of("click", "long", "moved 50,180"), events);
	}

	@Test
	public void debugMessagesAndToasts() throws Exception {
		// With the debug flag off, ShowTst shows nothing.
		SDebugUtils.ShowTst("off");
		assertNull(ShadowToast.getTextOfLatestToast());

		SDebugUtils.isDebug = true;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// With debug on, on the main thread it shows a prefixed toast; from another thread it
			// prints a line to System.out instead, captured here as UTF-8.
			SDebugUtils.ShowTst("on main");
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			Thread thread = new Thread(() -> SDebugUtils.ShowTst("off main"));
			thread.start();
			thread.join();
		} finally {
			// Restored in finally so a failure cannot leave stdout replaced or debug on for later
			// tests.
			System.setOut(out);
			SDebugUtils.isDebug = false;
		}
		assertEquals("XP定时清理:on main", ShadowToast.getTextOfLatestToast());
		assertEquals("xp定时清理:off main", printed.toString("UTF-8").trim());

		// The toast on the main looper, from that looper's thread and from a worker that goes on.
		SDebugUtils.showToastOnLooper(app, "from main");
		// From a worker, the call must return within five seconds, not wait for the toast; idling
		// then shows it.
		Thread worker = new Thread(() -> SDebugUtils.showToastOnLooper(app, "from worker"));
		worker.setDaemon(true);
		worker.start();
		worker.join(5000);
		assertFalse(worker.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
		// Three toasts: the debug one shown on the main thread, the one called from the main
		// thread, and the worker's one, shown last.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("from worker", ShadowToast.getTextOfLatestToast());
	}
}
