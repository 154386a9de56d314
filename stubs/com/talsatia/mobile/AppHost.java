/*
 * Stand-in for the Android host of a run on this machine, with Robolectric as Android. It starts the FE stand-in
 * and the update server replacement on 127.0.0.1, points the app's settings at them, launches the launcher
 * activity that the manifest names, starts each activity that the app itself starts, and runs the main looper for
 * run.seconds (20 unless given), printing the app's log, then the text on the screen. It taps nothing.
 *   mvn -q test -Dtest=AppHost -Drun.seconds=20
 */
package com.talsatia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void Run() throws Exception {
		ShadowLog.stream = System.out;
		new FEStandIn("FE-PC", "2.5.0", "0", "Calculator:com.android.calculator2:.Calculator",
				"Browser:com.android.browser:.BrowserActivity").Start();
		String update = UpdateServer.Start(new File("stubs/update"), 0);
		Global.BroadcastAddr = "127.0.0.1";
		Global.ConfigFileUrl = update + "updateConfig.txt";
		Global.ServerAPKUrl = update + "package.apk";

		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 20);
		while (System.currentTimeMillis() < end) {
			if (intent != null) {
				System.out.println("Host starts " + intent);
				if (intent.getComponent() != null) {
					activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
			intent = shadowOf(app).getNextStartedActivity();
		}
		PrintScreen(activity.getWindow().getDecorView());
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			PrintScreen(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		}
	}

	private static void PrintScreen(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Screen: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				PrintScreen(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
