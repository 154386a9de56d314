package com.talsatia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: settings that keep the app on 127.0.0.1, bounded waits, and connecting to the FE stand-in. */
class Harness {

	/** Serves an update config holding versionCode, and stubs/update's package, and points the app at 127.0.0.1. */
	static void Loopback(File folder, int versionCode) throws Exception {
		// The config is written as UTF-16. The version-check tests rely on the app reading the
		// served file in that encoding.
		Files.write(new File(folder, "updateConfig.txt").toPath(), ("versionCode:" + versionCode).getBytes(StandardCharsets.UTF_16));
		Files.copy(new File("stubs/update/package.apk").toPath(), new File(folder, "package.apk").toPath());
		// The returned URL is used as a plain prefix for the served file names below.
		String url = UpdateServer.Start(folder, 0);
		Global.BroadcastAddr = "127.0.0.1";
		Global.ConfigFileUrl = url + "updateConfig.txt";
		Global.ServerAPKUrl = url + "package.apk";
	}

	/** Runs the main looper until condition holds, for 10 s at most. */
	static void WaitFor(Callable<Boolean> condition) throws Exception {
		// The condition is tested before the deadline, so a condition that is already true never
		// fails.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling the looper runs posted UI work. The real sleep lets the socket and server
			// threads make progress between checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	static void WaitForMessage(final FEStandIn fe, final String message) throws Exception {
		WaitFor(() -> fe.received.contains(message));
	}

	static Intent WaitForStartedActivity() throws Exception {
		// A one-element array carries the intent out of the lambda. It must be kept, since
		// getNextStartedActivity hands each intent out only once.
		final Intent[] next = new Intent[1];
		WaitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Types the FE as name(ip) on the main screen, presses Start, and opens the pad that the app then starts. */
	static PadActivity Connect(MainActivity main) throws Exception {
		((EditText) main.findViewById(R.id.feIPAddressEditText)).setText("FE-PC(127.0.0.1)");
		// The text must be name(ip). MainActivityTest shows that a missing ')' is rejected and
		// that a bare IP is accepted.
		main.startButtonClick(null);
		Intent next = WaitForStartedActivity();
		assertEquals(PadActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(PadActivity.class, next).setup().get();
	}
}
