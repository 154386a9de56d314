/*
 * Checks PadActivity end to end against FEStandIn, which setUp starts before each test with
 * version 2.4.9 and rotation 0, and tearDown stops. Pad goes through the main screen with
 * Harness.Connect, so each test starts from a connected pad with its TOCH, CAPT and SENS channels
 * open. Assertions read three things: the messages the FE received, as "<channel> <text>"; the
 * default shared preferences; and the getters of the singleton threads. Touches plays one fixed
 * gesture sequence so that the pad and each touch view can be held to the same TOUCHES output.
 */
package com.talsatia.mobile;

import static com.talsatia.mobile.Harness.Connect;
import static com.talsatia.mobile.Harness.WaitFor;
import static com.talsatia.mobile.Harness.WaitForMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PadActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Version 2.4.9 is older than 2.5, which is what the version-prompt test relies on; rotation 0
	 * is the line the FE writes first on SENS.
	 */
	private final FEStandIn fe = new FEStandIn("FE-PC", "2.4.9", "0");
	private SharedPreferences preferences;

	@Before
	public void setUp() throws Exception {
		Harness.Loopback(folder.getRoot(), 1);
		fe.Start();
		preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		fe.Stop();
	}

	private PadActivity Pad() throws Exception {
		return Connect(Robolectric.setupActivity(MainActivity.class));
	}

	@Test
	public void startSavesTheIpAndOpensThePadOnceThreeChannelsConnect() throws Exception {
		Pad();
		assertEquals("127.0.0.1", preferences.getString("ip", ""));
		MainActivity again = Robolectric.setupActivity(MainActivity.class);
		assertEquals("127.0.0.1", ((EditText) again.findViewById(R.id.feIPAddressEditText)).getText().toString());
	}

	@Test
	public void autoCaptureFramesAreDecodedForTheSurface() throws Exception {
		Pad();
		// Auto capture is on when the pad opens, so the app asks for frames every 100 ms.
		// FEStandIn answers with 160 by 120 PNGs, so a width of 160 shows a frame reached
		// FERendererThread decoded.
		WaitForMessage(fe, "CAPT startCapture:100");
		WaitFor(() -> FERendererThread.GetInstance().GetFECaptureBitmap() != null);
		assertEquals(160, FERendererThread.GetInstance().GetFECaptureBitmap().getWidth());
	}

	@Test
	public void withAutoCaptureOffTheButtonAndTouchReleaseCapture() throws Exception {
		PadActivity pad = Pad();
		// This first click comes while auto capture is still on and must send no feManualCapture,
		// which the final count of one confirms.
		pad.captureFEButtonClick(null);
		pad.settingsButtonClick(null);
		// Turning auto capture off and touch-up capture on makes the button and an ACTION_UP each
		// request one frame.
		pad.setting.getContentView().findViewById(R.id.feAutoCaptureSwitch).performClick();
		pad.setting.getContentView().findViewById(R.id.touchUpCaptureSwitch).performClick();
		pad.captureFEButtonClick(null);
		WaitForMessage(fe, "CAPT feManualCapture");
		pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 6, 0));
		WaitForMessage(fe, "CAPT touchUpCapture");
		assertEquals(1, fe.received.stream().filter(m -> m.equals("CAPT feManualCapture")).count());
	}

	/** What the FE receives from the touches that Touches plays. */
	private static final String TOUCHES = "[TOCH td:0:100:110, TOCH td:0:100:110, TOCH td:1:200:210, TOCH tu:0:100:110, TOCH tu:1:200:210, "
			+ "TOCH tu:0:100:110, TOCH td:0:50:60, TOCH td:0:55:65, TOCH td:0:70:80, TOCH td:0:90:95, TOCH tu:0:90:95]";

	/** A second finger (pointer index 1) goes down and up while the first is held, then a drag; each event must be taken. */
	private List<String> Touches(Predicate<MotionEvent> target) throws Exception {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[0].id = 0;
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 100; at[0].y = 110; at[1].x = 200; at[1].y = 210;
		// The pointer index goes into the action's index bits, so ACTION_POINTER_DOWN | second
		// means the finger at index 1 went down.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 55, 65, 0);
		// addBatch makes (55,65) a historical sample and (70,80) the current one. TOUCHES lists
		// td:0:55:65 before td:0:70:80, so moves are sent history first.
		move.addBatch(1, 70, 80, 1, 1, 0);
		// Clearing received drops earlier messages so the list returned holds only this sequence's
		// touches.
		fe.received.clear();
		// POINTER_DOWN yields td for both pointers and POINTER_UP yields tu for both. That is why
		// TOUCHES holds td:0:100:110 twice and tu:0:100:110 twice.
		for (MotionEvent event : new MotionEvent[] { MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 110, 0),
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0),
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0),
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 110, 0), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 60, 0),
				move, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 90, 95, 0), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 90, 95, 0) }) {
			// Each handler must return true, meaning it consumed the event.
			assertTrue(target.test(event));
		}
		// tu:0:90:95 is the last message expected, and one channel delivers in order, so its
		// arrival means the whole sequence is in.
		WaitForMessage(fe, "TOCH tu:0:90:95");
		// Filtering on "TOCH t" keeps td and tu and drops other TOCH messages such as pd.
		return fe.received.stream().filter(m -> m.startsWith("TOCH t")).collect(Collectors.toList());
	}

	@Test
	public void touchesAndPadSizeAreForwarded() throws Exception {
		PadActivity pad = Pad();
		// This wait is the check that the pad size is forwarded; the Touches filter would drop pd
		// in any case.
		WaitFor(() -> fe.received.stream().anyMatch(m -> m.startsWith("TOCH pd:")));
		assertEquals(TOUCHES, Touches(pad::onTouchEvent).toString());
	}

	@Test
	public void theTouchViewsForwardTouchesAsThePadDoes() throws Exception {
		Pad();
		// All three views share the touch thread's handler from the connected pad, so their events
		// leave on the same TOCH channel as the pad's.
		Handler touch = TouchThread.GetInstance().getHandler();
		FESurfaceView surface = new FESurfaceView(RuntimeEnvironment.getApplication());
		surface.SetTouchHandler(touch);
		AppGallery gallery = new AppGallery(RuntimeEnvironment.getApplication());
		gallery.SetTouchHandler(touch);
		TouchLinearLayout layout = new TouchLinearLayout(RuntimeEnvironment.getApplication(), null);
		layout.SetTouchHandler(touch);
		assertEquals(TOUCHES, Touches(surface::dispatchTouchEvent).toString());
		assertEquals(TOUCHES, Touches(gallery::dispatchTouchEvent).toString());
		assertEquals(TOUCHES, Touches(layout::dispatchTouchEvent).toString());
	}

	@Test
	public void padButtonsSendTheirCommands() throws Exception {
		PadActivity pad = Pad();
		pad.backButtonClick(null);
		pad.homeButtonClick(null);
		pad.recentButtonClick(null);
		pad.fullScreenFEButtonClick(null);
		pad.incAudioButtonClick(null);
		pad.reduceAudioButtonClick(null);
		WaitForMessage(fe, "TOCH volumedown");
		// Indexing from bk ignores whatever the pad sent earlier. The six commands must follow in
		// click order.
		int back = fe.received.indexOf("TOCH bk");
		assertEquals(fe.received.subList(back, back + 6).toString(), "[TOCH bk, TOCH hm, TOCH ra, TOCH feFullScn, TOCH volumeup, TOCH volumedown]");
	}

	@Test
	public void anFEOlderThanTwoFiveGetsThePrompt() throws Exception {
		Pad();
		// The pad asks for the version on CAPT. Since 2.4.9 is below 2.5, the prompt shows and the
		// stored version stays empty.
		WaitForMessage(fe, "CAPT feVersion");
		WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(RuntimeEnvironment.getApplication().getText(R.string.matchingVersionPrompt),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("", CaptureThread.GetInstance().GetFEVersion());
	}

	@Test
	public void accelerometerAxesFollowRotationAndTheOrientationSwitch() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor must be added before the pad is created so that the pad finds it when
		// registering its listener.
		shadowOf(sensors).addSensor(accelerometer);
		PadActivity pad = Pad();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, pad.getRequestedOrientation());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 3 }).build());
		// In landscape with the switch off, (1,2,3) goes out as (-2,-1,3): x becomes -y and y
		// becomes -x.
		WaitForMessage(fe, "SENS acceleration:-2.0:-1.0:3.0");

		pad.settingsButtonClick(null);
		pad.setting.getContentView().findViewById(R.id.sensorOrientationSwitch).performClick();
		assertTrue(preferences.getBoolean("sensorOrientation", false));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 3 }).build());
		// With sensorOrientation on, the same reading gives (-2,1,3): x still becomes -y, but y
		// now keeps x's value.
		WaitForMessage(fe, "SENS acceleration:-2.0:1.0:3.0");
	}

	@Test
	public void settingsWriteTheirPreferencesAndTellTheirThreads() throws Exception {
		PadActivity pad = Pad();
		pad.settingsButtonClick(null);
		assertTrue(pad.setting.isShowing());
		View settings = pad.setting.getContentView();

		settings.findViewById(R.id.feAutoCaptureSwitch).performClick();
		// Switching auto capture off writes the preference and sends stopCapture to the FE at
		// once.
		WaitForMessage(fe, "CAPT stopCapture");
		assertFalse(preferences.getBoolean("feAutoCapture", true));

		((Spinner) settings.findViewById(R.id.feAutoCaptureRateSpinner)).setSelection(15, true);
		((Spinner) settings.findViewById(R.id.sensorAccuracySpinner)).setSelection(2, true);
		// Selection 15 gives a rate of 200 and selection 2 gives accuracy 2. The writes follow the
		// selection callbacks, which this wait lets run.
		WaitFor(() -> "200".equals(preferences.getString("feAutoCaptureRate", "")) && preferences.getInt("sensorAccuracy", 0) == 2);
		assertEquals(200, CaptureThread.GetInstance().GetAutoCaptureRate());
		assertEquals(2, SensorThread.GetInstance().GetAccuracy());

		settings.findViewById(R.id.touchUpCaptureSwitch).performClick();
		assertTrue(preferences.getBoolean("touchUpCapture", false) && CaptureThread.GetInstance().GetTouchUpCapture());
		settings.findViewById(R.id.sensorDataSwitch).performClick();
		// The default passed here is true, so false shows that the click turned data sending off.
		assertFalse(preferences.getBoolean("sensorDataSend", true));

		((TextView) settings.findViewById(R.id.feIMEInputEditText)).setText("hello");
		settings.findViewById(R.id.feimeSend_btn).performClick();
		// Send passes the field's text to the FE as ime:hello on TOCH; Clear then empties the
		// field.
		WaitForMessage(fe, "TOCH ime:hello");
		settings.findViewById(R.id.feimeClear_btn).performClick();
		assertEquals("", ((TextView) settings.findViewById(R.id.feIMEInputEditText)).getText().toString());
	}

	@Test
	public void backClosesTheChannelsAndLeavesThePad() throws Exception {
		PadActivity pad = Pad();
		// Back on the pad finishes it at once, with no exit prompt like the main screen's, and
		// disconnects the touch and sensor threads.
		pad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(pad.isFinishing());
		assertFalse(TouchThread.GetInstance().isConnected() || SensorThread.GetInstance().isConnected());
	}

	@Test
	public void thePadClosesWhenTheFEGoes() throws Exception {
		PadActivity pad = Pad();
		// Waiting for a frame ensures the channels are in use before the FE closes every socket;
		// the pad must notice and finish.
		WaitFor(() -> FERendererThread.GetInstance().GetFECaptureBitmap() != null);
		fe.CloseConnections();
		WaitFor(() -> pad.isFinishing());
	}

	@Test
	public void leavingThePadInTheMiddleOfAFrameEndsTheCaptureReader() throws Exception {
		PadActivity pad = Pad();
		pad.settingsButtonClick(null);
		pad.setting.getContentView().findViewById(R.id.feAutoCaptureSwitch).performClick();
		WaitForMessage(fe, "CAPT stopCapture");
		// With stallFrames set, FEStandIn sends a frame's header and size but not the image, so
		// the capture reader is left waiting for bytes.
		fe.stallFrames = true;
		pad.captureFEButtonClick(null);
		WaitForMessage(fe, "CAPT feManualCapture");
		// The pause lets the reader take the header and block on the image before Back closes the
		// channels.
		Thread.sleep(200);
		pad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A log line starting with feCapture runnable: shows that the capture reader's loop ended
		// after Back.
		WaitFor(() -> ShadowLog.getLogsForTag("windroyemate").stream().anyMatch(l -> l.msg.startsWith("feCapture runnable:")));
	}
}
