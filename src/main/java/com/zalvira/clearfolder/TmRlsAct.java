/*
 * Shows the time-rule explanation layout under its own title, opened from MainActivity's rule
 * button.
 */
package com.zalvira.clearfolder;

import android.app.Activity;
import android.os.Bundle;

import unnamed.LogCatBroadcaster;

public class TmRlsAct extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		setTitle("定时规则说明");
		setContentView(R.layout.tmrls);
	}
}
