package com.zalvira.clearfolder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void loadsDefaults() {
		File sd = Environment.getExternalStorageDirectory();
		System.out.println("SD " + sd + " " + sd.exists());
		new File(sd, "DCIM").mkdirs();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("XP定时清理:(未激活)", a.getTitle().toString());
		assertEquals("* * * */1 *", a.edtTime.getText().toString());
		assertEquals("DCIM", a.edtWhiteList.getText().toString());
	}
}
