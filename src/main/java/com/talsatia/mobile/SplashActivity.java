/*
 * Shows a splash screen with the installed version and fades it in from 30% to full opacity over
 * three seconds. Meanwhile a Timer opens MainActivity and finishes this activity after the same
 * three seconds.
 */
package com.talsatia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

	private TextView versionTextView;
	private Timer timer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		View view = View.inflate(this, R.layout.activity_splash, null);
		setContentView(view);
		
		versionTextView = (TextView) findViewById(R.id.textViewVersion);
		versionTextView.setEnabled(false);
		try {
			// If the resource or package lookup fails, the stack trace is printed and the label
			// keeps its layout text.
			versionTextView.setText(this.getResources().getText(R.string.text_version)+" :"+getPackageManager().getPackageInfo(Global.CurrentPackageName, 0).versionName);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		Intent intent = new Intent(this, MainActivity.class);
		timer = new Timer();
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				// Runs on the Timer's own thread, not on the UI thread.
				startActivity(intent);
				finish();
			}
		};
		timer.schedule(task, 3000);
		
		AlphaAnimation alphanimation = new AlphaAnimation(0.3f, 1.0f);
		alphanimation.setDuration(3000);
		view.setAnimation(alphanimation);
	}

	@Override
	protected void onDestroy() {
		// Cancelling drops the pending task, so leaving the splash early does not launch
		// MainActivity later.
		timer.cancel();
		super.onDestroy();
	}
}
