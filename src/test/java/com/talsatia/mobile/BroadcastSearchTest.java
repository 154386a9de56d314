/*
 * Checks the FE search on the main screen through three cases in one run. First, the search that
 * starting MainActivity begins fails and toasts searchFail, because the UDP port is already bound
 * here. Next, a search with no active network toasts checkNetwork. Last, a search on the restored
 * network lists the FE that FEStandIn announces to 127.0.0.1. Harness.Loopback must run first so
 * that the app's broadcast address and update URLs point at 127.0.0.1.
 */
package com.talsatia.mobile;

import static com.talsatia.mobile.Harness.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.GridView;

import java.net.DatagramSocket;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BroadcastSearchTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void searchListsTheAnnouncingFEAndToastsWhenItCannot() throws Exception {
		Harness.Loopback(folder.getRoot(), 1);
		FEStandIn fe = new FEStandIn("FE-PC", "2.5.0", "0");
		fe.Start();
		// Binding Global.UDP_PORT before the activity starts keeps the startup search from
		// listening there, which is what leads to the searchFail toast. The socket is closed
		// afterwards so that later searches can bind.
		DatagramSocket busy = new DatagramSocket(Global.UDP_PORT);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		WaitFor(() -> RuntimeEnvironment.getApplication().getText(R.string.searchFail).equals(ShadowToast.getTextOfLatestToast()));
		busy.close();

		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept so that it can be restored after being set to null.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no active network the search stops at the network check and toasts at once, so no
		// wait is needed before the assertion.
		main.searchFEButtonClick(null);
		assertEquals(RuntimeEnvironment.getApplication().getText(R.string.checkNetwork), ShadowToast.getTextOfLatestToast());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		main.searchFEButtonClick(null);
		GridView list = (GridView) main.findViewById(R.id.feListGridView);
		// WaitFor runs the main looper until an announcement from FEStandIn, which sends one every
		// 2 s, has added the single entry.
		WaitFor(() -> list.getCount() == 1);
		Map<?, ?> item = (Map<?, ?>) list.getItemAtPosition(0);
		assertEquals("FE-PC", item.get("fePCName"));
		assertEquals("127.0.0.1", item.get("feIPAddress"));
		fe.Stop();
	}
}
