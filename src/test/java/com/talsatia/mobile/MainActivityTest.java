/*
 * Checks MainActivity with only the update server behind it, since no FE is started. It covers the
 * input checks on Start, the update check that runs when the screen opens, the exit prompt on
 * Back, and whether each of the three screens builds the options menu. The versionCode passed to
 * Loopback sets what the server reports: 2 leads to the update prompt and download, and 1 leads to
 * no prompt. A test knows the version check is done when the windroyemate log names serverVerCode.
 */
package com.talsatia.mobile;

import static com.talsatia.mobile.Harness.WaitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String Text(int id) {
		return RuntimeEnvironment.getApplication().getText(id).toString();
	}

	/**
	 * Waits for the log line showing the server's versionCode has been read, so a test can then
	 * check what the app did or did not show.
	 */
	private static void WaitForVersionCheck(int serverVerCode) throws Exception {
		WaitFor(() -> ShadowLog.getLogsForTag("windroyemate").stream().anyMatch(l -> l.msg.equals("serverVerCode = " + serverVerCode)));
	}

	@Test
	public void startRejectsAnEmptyOrMalformedIpAndToastsAnUnreachableFE() throws Exception {
		Harness.Loopback(folder.getRoot(), 1);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		EditText ip = (EditText) main.findViewById(R.id.feIPAddressEditText);

		// A lone space counts as empty, giving ipEmpty rather than ipIllegal.
		ip.setText(" ");
		main.startButtonClick(null);
		assertEquals(Text(R.string.ipEmpty), ShadowToast.getTextOfLatestToast());

		ip.setText("FE-PC(127.0.0.1");
		main.startButtonClick(null);
		assertEquals(Text(R.string.ipIllegal), ShadowToast.getTextOfLatestToast());

		// A bare address passes the format check. With no FE listening, the connection fails,
		// connectFail is toasted and no pad is started.
		ip.setText("127.0.0.1");
		main.startButtonClick(null);
		WaitFor(() -> Text(R.string.connectFail).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		// A server versionCode of 2 is newer than the installed one, given that 1 prompts nothing,
		// so the update prompt must appear.
		Harness.Loopback(folder.getRoot(), 2);
		Robolectric.setupActivity(MainActivity.class);
		WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Text(R.string.apkUpdatePrompt), shadowOf(ask).getMessage());

		// Accepting downloads package.apk to external storage as Global.UpdateServerAPK and starts
		// an install intent for that file. The byte comparison shows the download arrived whole.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = Harness.WaitForStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(Environment.getExternalStorageDirectory(), Global.UpdateServerAPK);
		assertEquals(install.getData().getPath(), apk.getPath());
		assertArrayEquals(Files.readAllBytes(new File("stubs/update/package.apk").toPath()), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void aConfigThatIsNotNewerAsksNothing() throws Exception {
		Harness.Loopback(folder.getRoot(), 1);
		Robolectric.setupActivity(MainActivity.class);
		WaitForVersionCheck(1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backAsksBeforeExitAndCancelStays() throws Exception {
		Harness.Loopback(folder.getRoot(), 1);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		WaitForVersionCheck(1);
		// Back opens the exitPrompt dialog instead of finishing.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Text(R.string.exitPrompt), shadowOf(exit).getTitle().toString());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the looper lets the dismiss run before the check that the dialog is gone and the
		// activity stays.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing() || main.isFinishing());
	}

	@Test
	public void eachScreenHasTheOptionsMenu() throws Exception {
		Harness.Loopback(folder.getRoot(), 1);
		// Each screen is set up directly rather than through the intent its caller would use, so
		// only menu creation is checked here.
		for (Class<? extends Activity> screen : new Class[] { MainActivity.class, PadActivity.class, FEAppLaunchActivity.class }) {
			RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
			// onCreateOptionsMenu must return true for Android to show the menu.
			assertTrue(Robolectric.setupActivity(screen).onCreateOptionsMenu(menu));
			assertNotNull(menu.findItem(R.id.action_settings));
		}
	}
}
