package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The application's launcher, and the screen that notifications open: it starts the splash screen
 * with its own extras (the tab to show, the push that opened it) and closes.
 */
public class LauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every extra of the launch intent is copied, so the splash screen gets the tab and the
		// push that opened the application.
		startActivity(new Intent(this, SplashscreenActivity.class).putExtras(getIntent()));
		// Finishing right away keeps this screen out of the back stack.
		finish();
	}
}
