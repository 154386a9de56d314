/*
 * Checks that SplashActivity shows the app version, then starts MainActivity after at least three
 * seconds and finishes itself.
 */
package com.talsatia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void showsVersionThenOpensMainAfterThreeSeconds() throws Exception {
		long start = System.currentTimeMillis();
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		assertEquals("Version :1.0", ((TextView) splash.findViewById(R.id.textViewVersion)).getText().toString());

		// WaitForStartedActivity runs the main looper in 20 ms steps with real sleeps, so the
		// delayed start happens in wall time and the elapsed time must reach 3000 ms.
		Intent next = Harness.WaitForStartedActivity();
		assertTrue(System.currentTimeMillis() - start >= 3000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		Harness.WaitFor(() -> splash.isFinishing());
	}
}
