/*
 * Checks the app-list screen against FEStandIn. AppList connects, opens FEAppLaunchActivity from
 * the pad, and waits until the FE has been asked for its list. Each test then reads the grid or
 * the toast that the FE's reply produces. Tapping an entry must send runApk with the app's name,
 * package and activity, record the package in TouchThread, and reopen the pad. An empty list must
 * toast feAppListEmpty.
 */
package com.talsatia.mobile;

import static com.talsatia.mobile.Harness.WaitFor;
import static com.talsatia.mobile.Harness.WaitForMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.widget.GridView;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FEAppLaunchActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Connects to fe, opens the app list from the pad's button, and returns it. */
	private FEAppLaunchActivity AppList(FEStandIn fe) throws Exception {
		// Loopback and fe.Start must come before MainActivity is set up, because Connect needs the
		// FE listening on 127.0.0.1.
		Harness.Loopback(folder.getRoot(), 1);
		fe.Start();
		PadActivity pad = Harness.Connect(Robolectric.setupActivity(MainActivity.class));
		pad.appListButtonClick(null);
		Intent intent = Harness.WaitForStartedActivity();
		assertEquals(FEAppLaunchActivity.class.getName(), intent.getComponent().getClassName());
		// Building the activity from the intent the pad started keeps whatever the pad put into
		// that intent.
		FEAppLaunchActivity apps = Robolectric.buildActivity(FEAppLaunchActivity.class, intent).setup().get();
		// Waiting for feApplst ensures the screen has asked for the list before a test inspects
		// the grid or expects a toast.
		WaitForMessage(fe, "TOCH feApplst");
		return apps;
	}

	@Test
	public void tappingAnFEAppLaunchesItAndShowsThePad() throws Exception {
		// Two apps, so Browser, the second one, sits at grid position 1.
		FEStandIn fe = new FEStandIn("FE-PC", "2.10.0", "1", "Calculator:com.android.calculator2:.Calculator", "Browser:com.android.browser:.BrowserActivity");
		FEAppLaunchActivity apps = AppList(fe);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, apps.getRequestedOrientation());
		GridView grid = (GridView) apps.findViewById(R.id.brainheroall);
		WaitFor(() -> grid.getCount() == 2);
		Map<?, ?> browser = (Map<?, ?>) grid.getItemAtPosition(1);
		assertEquals("Browser", browser.get("itemtext"));
		// FEStandIn draws each icon as a 96 by 96 PNG, so a width of 96 shows that the icon bytes
		// were decoded as sent.
		assertEquals(96, ((Bitmap) browser.get("ItemImage")).getWidth());

		// Position 1 selects Browser; the message awaited next carries its whole
		// name:package:activity string exactly as configured.
		grid.performItemClick(null, 1, 1);
		WaitForMessage(fe, "TOCH runApk:Browser:com.android.browser:.BrowserActivity");
		assertEquals(PadActivity.class.getName(), shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
		assertEquals("com.android.browser", TouchThread.GetInstance().GetCurrentApkInfo().getPkgName());
		// The version string 2.10.0 sorts below 2.5 as text, yet it is stored and no version
		// prompt appears, so the comparison must treat it as newer.
		assertEquals("2.10.0", CaptureThread.GetInstance().GetFEVersion());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		fe.Stop();
	}

	@Test
	public void anEmptyAppListToasts() throws Exception {
		// With no apps, the FE replies apkLstCount:0 and then apkLstEnd.
		FEStandIn fe = new FEStandIn("FE-PC", "2.10.0", "0");
		AppList(fe);
		WaitFor(() -> RuntimeEnvironment.getApplication().getText(R.string.feAppListEmpty).equals(ShadowToast.getTextOfLatestToast()));
		fe.Stop();
	}
}
