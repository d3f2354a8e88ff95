/*
 * Two entry points, run as JUnit tests, print what a user or the framework would see. app() opens
 * the launcher activity, prints its fields, saves screenshots under target/ and opens the rules
 * screen. module() switches the module on and saves. It then loads the class named in
 * assets/xposed_init and drives it for the app's own package and for SystemUI. The static helpers
 * resolve the launcher activity, build package parameters, count timer threads and render
 * screenshots. Native graphics mode lets drawing fill the bitmaps with real pixels.
 */
package com.zalvira.clearfolder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The starts, not tests: "app" opens the app as the launcher does, "module" does the Xposed
 * framework's part. The README gives their commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void app() throws Exception {
		// The cast holds because the launcher intent resolves, through the alias, to MainActivity.
		MainActivity main = (MainActivity) launch();
		System.out.println("title: " + main.getTitle());
		System.out.println("rule: " + main.edtTime.getText());
		System.out.println("whitelist:\n" + main.edtWhiteList.getText());
		System.out.println("blacklist:\n" + main.edtBlackList.getText());
		System.out.println("module enabled: " + main.swhModuleEnabled.isChecked()
				+ ", finish message: " + main.swhFinishMsg.isChecked()
				+ ", hide icon: " + main.swhHideIcon.isChecked());
		// Taken after setup(), once the decor view has a size to draw into.
		screenshot(main, "app.png");
		main.btnTmRls.performClick();
		Intent help = shadowOf(main).getNextStartedActivity();
		Activity tmRls = Robolectric.buildActivity(TmRlsAct.class, help).setup().get();
		// Takes the first child of the content view as a container whose first child is the
		// TextView holding the rules text; a change to that layout breaks these casts.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) tmRls.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("\n" + tmRls.getTitle() + ":\n" + ((TextView) scroll.getChildAt(0)).getText());
		screenshot(tmRls, "tmrls.png");
	}

	@Test
	public void module() throws Throwable {
		Application app = RuntimeEnvironment.getApplication();
		// The user switches the module on and saves.
		MainActivity main = (MainActivity) launch();
		// Pressed first so the click's change counts as a tap and writes the setting; performClick
		// then toggles the switch on.
		main.swhModuleEnabled.setPressed(true);
		main.swhModuleEnabled.performClick();
		main.btnSave.performClick();
		System.out.println("save: " + ShadowToast.getTextOfLatestToast());
		// The framework's part: the class named in assets/xposed_init, called for each package.
		String name = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init")))
				.readLine().trim();
		// newInstance() needs a public no-argument constructor.
		IXposedHookLoadPackage module = (IXposedHookLoadPackage) Class.forName(name).newInstance();
		System.out.println("xposed_init: " + name);
		// The app's own package comes first, so both activation checks are hooked before they are
		// called below.
		module.handleLoadPackage(param(app.getPackageName()));
		for (String check : new String[] { "checkActivation", "newCheckActivation" }) {
			Method method = MainActivity.class.getDeclaredMethod(check);
			System.out.println(check + "() through the hooks: " + XposedBridge.callHooked(method, main));
		}
		module.handleLoadPackage(param("com.android.systemui"));
		Method onCreate = Application.class.getDeclaredMethod("onCreate");
		int timers = timers();
		// Runs the test application's onCreate through the SystemUI hooks; a new timer thread
		// shows that cleanup was scheduled.
		XposedBridge.callHooked(onCreate, app);
		System.out.println("SystemUI Application.onCreate hooks: " + XposedBridge.hooksOf(onCreate).size()
				+ ", cleanup scheduled: " + (timers() > timers));
	}

	/** Starts the activity that the package's MAIN/LAUNCHER intent resolves to. */
	static Activity launch() throws Exception {
		// External storage as a new device has it.
		for (String folder : new String[] { "DCIM", "Download", "Pictures" })
			new File(Environment.getExternalStorageDirectory(), folder).mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		// For an activity-alias, info.name is the alias and targetActivity the real class;
		// Class.forName needs the real class.
		String name = info.targetActivity != null ? info.targetActivity : info.name;
		System.out.println("launcher: " + info.name + " -> " + name);
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
	}

	static XC_LoadPackage.LoadPackageParam param(String packageName) {
		XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
		param.packageName = packageName;
		// The test class loader sees the app classes the module hooks by name.
		param.classLoader = Start.class.getClassLoader();
		return param;
	}

	static int timers() {
		int count = 0;
		// java.util.Timer names its thread "Timer-" plus a serial number by default; the count
		// covers every such thread in the JVM, earlier tests' included.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("Timer-"))
				count++;
		return count;
	}

	static void screenshot(Activity activity, String file) throws Exception {
		View view = activity.getWindow().getDecorView();
		// A zero width or height, as before layout, makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The target directory must already exist under the working directory, or opening the
		// stream fails.
		try (FileOutputStream out = new FileOutputStream("target/" + file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/" + file);
	}
}
