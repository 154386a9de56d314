/*
 * Turns this screen into a remote touch pad and viewer, relaying input over singleton worker
 * threads. onCreate creates two main-thread handlers and gives them to TouchThread, CaptureThread
 * and SensorThread, so those threads can post prompts, captured bitmaps, version replies and
 * rotation changes back here; onResume installs the same handlers again. Touches, navigation
 * buttons and the pad size go to TouchThread's handler as Message objects, while capture commands
 * go to CaptureThread. Preferences read at the end of onCreate set sensor accuracy, sensor
 * registration, the rotation sensor, touch-up capture and the auto-capture timer. exitFunc stops
 * rendering, sensors and the timer before closing every thread's socket.
 */
package com.talsatia.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public class PadActivity extends Activity {
	private SurfaceView surfaceView;
	private int widthTouchPad = 0;
	private int heightTouchPad = 0;
	/**
	 * Read once, when the activity is constructed and before onCreate, from the TouchThread
	 * singleton; all touch and button messages go to it.
	 */
	private Handler touchHandler=TouchThread.GetInstance().getHandler();
	private Handler touchUIHandler;
	private Handler sensorUIHandler;
	private int mPoints = 0;
	/**
	 * Reused buffer of pointer id, x and y; each send passes a clone because the queued Message
	 * keeps a reference to its obj until the touch thread handles it.
	 */
	private int[] touchPoint = new int[3];
	private int historySize = 0;
	private int pointerId = 0;
	private SharedPreferences  mPreferences;
	FESettingWindow setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing the flag as its own mask sets only FLAG_KEEP_SCREEN_ON, so the screen stays lit
		// while the pad is shown.
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_pad);
		
		//Get setting shared preference    
		mPreferences=PreferenceManager.getDefaultSharedPreferences(this); 
	
		
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
		surfaceView.setZOrderOnTop(true);//make sure surfaceView is upon mainlayout.
		
		Global.imageFlag = -1;
		FERendererThread.GetInstance().StartRender();//start FERender thread.
	
		//create touch UI control handler.
		touchUIHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Created in onCreate without a Looper, so this handler runs on the main thread
				// and may show toasts, draw and open dialogs. Any exception inside is logged and
				// the message is dropped.
				try {
					if (msg.what == Global.TouchPromptMsg_CMD) {						
						Toast.makeText(PadActivity.this.getBaseContext(),
								(String)msg.obj, Toast.LENGTH_SHORT).show();
					} else if (msg.what == Global.TouchErrorMsg_CMD) {//server exit
						Log.e("windroyemate", "----------PadActivity exit from cmd");
						finish();				
					} else if (msg.what == Global.FEAutoCaptureUpdate_CMD){
						// A null bitmap means nothing is ready, and the surface is left unchanged.
						Bitmap bmp = FERendererThread.GetInstance().GetFECaptureBitmap();
						if(bmp != null){
			    			Rect rect = new Rect();
			    			Canvas canvas = surfaceView.getHolder().lockCanvas();  
			    			// With a null source rect the whole bitmap is stretched to the canvas
			    			// clip bounds, so the capture fills the surface whatever its own size.
			    			canvas.getClipBounds(rect);
			    			canvas.drawBitmap(bmp, null, rect, null);
			    			surfaceView.getHolder().unlockCanvasAndPost(canvas);  
			    		}
						
					} else if (msg.what == Global.FEManualCaptureUpdate_CMD) {
						
					} else if (msg.what == Global.TouchUpCaptureUpdate_CMD) {
						
					} else if(msg.what == Global.FEGetVersionResp_CMD){
						// The dot-separated parts are compared as numbers, left to right. Clearing
						// the stored version makes onCreate send 1038 again on the next start.
						String[] version = ((String)msg.obj).split("\\."), minVersion = Global.FEMinVersion.split("\\.");
						int compare = 0;
						// A trace: "2.4.9" against a minimum of "2.5.0" gives 0, then 4 - 5 = -1,
						// and the loop stops below zero. Extra trailing parts are ignored, so
						// "2.5" equals "2.5.0". A part that is not a number throws and falls into
						// the catch below.
						for (int i = 0; compare == 0 && i < Math.min(version.length, minVersion.length); i++) {
							compare = Integer.parseInt(version[i]) - Integer.parseInt(minVersion[i]);
						}
						if(compare < 0){//FE version is below 2.5.0.
							CaptureThread.GetInstance().SetFEVersion("");

							AlertDialog.Builder builder  = new AlertDialog.Builder(PadActivity.this);
							builder.setMessage(PadActivity.this.getResources().getText(R.string.matchingVersionPrompt));
							builder.setTitle(PadActivity.this.getResources().getText(R.string.infoPrompt));
							builder.setPositiveButton(PadActivity.this.getResources().getText(R.string.Confirm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.create().show();
						}
					}
				} catch (Exception e) {
					Log.e("windroyemate", e.toString());
				}
				super.handleMessage(msg);
			}
		};
		// Both threads post to one handler, so the what codes alone tell touch replies from
		// capture replies.
		TouchThread.GetInstance().SetUIHandler(touchUIHandler);
		CaptureThread.GetInstance().SetUIHandler(this.touchUIHandler);//CaptureThread use same ui handler.
		
		//create sensor data receive UI control handler.
		sensorUIHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					Log.e("windroyemate", "sensorUIHandler:" + msg.what);
					// The rotation string arrives as msg.obj; see setOrientation for how it is
					// read.
					if (msg.what == Global.NotifyRotation_CMD) {//Orientation change
						setOrientation((String)msg.obj);
					} else if (msg.what == Global.SensorErrorMsg_CMD) {//Sensors register error.
						Log.e("windroyemate", "----------PadActivity exit because SensorErrorMsg_CMD");
						finish();				
					}
				} catch (Exception e) {
					Log.e("windroyemate", e.toString());
				}
			}
		};

		// The last known rotation is applied at once, so the layout does not wait for the first
		// NotifyRotation_CMD.
		String strRotation=SensorThread.GetInstance().GetRotation();//set screen orientation from current rotation.
		setOrientation(strRotation);
		SensorThread.GetInstance().SetUIHandler(sensorUIHandler);//send sensor data to sensorUIHandler.
		
		// Runs after the view has been laid out, when the measured size is known; a zero width or
		// height sends no size at all.
		surfaceView.post(new Runnable(){
    		
			@Override     
            public void run() {    
				widthTouchPad = surfaceView.getMeasuredWidth();//Get width of touchpad.
				heightTouchPad=surfaceView.getMeasuredHeight();//Get height of touchpad.
				if(widthTouchPad != 0 && heightTouchPad != 0){
					try {
						Log.e("windroyemate", "surfaceView width = " + widthTouchPad + " height = " + heightTouchPad);
						int imageSize[] = {widthTouchPad, heightTouchPad};
						SendTouchMessage(Global.TouchPadSize_CMD, imageSize);
					} catch (Exception e) {
						Log.e("windroyemate", e.toString());
					}
				}
			}
    	});
		
		// The renderer receives the view only after the handlers and the size request above are in
		// place.
		FERendererThread.GetInstance().SetSurfaceView(surfaceView);//set touch surface view to FERender
		
		// An empty stored version means it has not been fetched yet, or was cleared when the reply
		// above fell below the minimum.
		if(CaptureThread.GetInstance().GetFEVersion().compareTo("") == 0){//send get FE version cmd.
			SendCaptureCmd(Global.FEGetVersion_CMD);
		}
		
		//Register Sensors
		//set sensor accuracy
		SensorThread.GetInstance().SetAccuracy(mPreferences.getInt("sensorAccuracy", 0));
		// Sensor data is sent unless the user turned it off, while the rotation sensor and
		// touch-up capture stay off unless turned on.
		if(mPreferences.getBoolean("sensorDataSend", true)){//send sensors data.
		
			SensorThread.GetInstance().RegisterSensor((SensorManager) getSystemService(SENSOR_SERVICE));
		}
		SensorThread.GetInstance().SetRotationSensor(mPreferences.getBoolean("sensorOrientation", false));
		
		//set touch up capture
		CaptureThread.GetInstance().SetTouchUpCapture(mPreferences.getBoolean("touchUpCapture", false));
		
		//set auto capture rate and start timer.
		int captureRate = Integer.parseInt(mPreferences.getString("feAutoCaptureRate", "100"));
		// The rate is stored as a string preference, so it is parsed first; the default is 100.
		CaptureThread.GetInstance().SetAutoCaptureRate(captureRate);
		if(mPreferences.getBoolean("feAutoCapture", true))
			CaptureThread.GetInstance().StartTimer();
	}

	/**
	 * A null touchHandler or any other exception is logged, and the message is dropped without
	 * reaching the caller.
	 */
	void SendTouchMessage(int what, Object obj) {
		try {
			Message msg = new Message();
			msg.obj = obj;
			msg.what = what;
			touchHandler.sendMessage(msg);
		} catch (Exception e) {
			Log.e("windroyemate", "PadActivity sendTouchMessage: " + e.toString());
		}
	}
	
	/**
	 * Only "0" gives landscape; every other value, including an empty string, gives portrait.
	 */
	void setOrientation(String strRotation){
		if (strRotation.equals("0")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Everything runs in one try block, so an exception in any step skips the remaining ones and
	 * is only logged.
	 */
	void exitFunc() {
		try {
			Log.e("windroyemate", "PadActivity KEYCODE_BACK.");
			FERendererThread.GetInstance().StopRender();
			SensorThread.GetInstance().UnRegisterSensor();
			CaptureThread.GetInstance().StopTimer();
			
			BroadcastThread.GetInstance().CloseSocket();
			SensorThread.GetInstance().CloseSocket();
			TouchThread.GetInstance().CloseSocket();
			CaptureThread.GetInstance().CloseSocket();
			Log.e("windroyemate", "exit PadActivity");
		} catch (Exception e) {
			Log.e("windroyemate", "PadActivity finish:" + e.toString());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Cleanup runs before finish() for the back key only. The method returns false for every
		// key, including back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitFunc();
			finish();
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			Log.e("windroyemate", "PadActivity onResume.");
			// Each return to the foreground points the three threads at this activity's handlers
			// again.
			TouchThread.GetInstance().SetUIHandler(touchUIHandler);
			CaptureThread.GetInstance().SetUIHandler(this.touchUIHandler);//CaptureThread use same ui handler.
			SensorThread.GetInstance().SetUIHandler(sensorUIHandler);
		} catch (Exception e) {
			Log.e("windroyemate", "PadActivity onResume: " + e.toString());
		}
	}

	public void captureFEButtonClick(View v) {
		// Goes through CaptureThread's own SendThreadMessage, while SendCaptureCmd below posts
		// straight to the capture handler.
		CaptureThread.GetInstance().SendThreadMessage(Global.FEManualCapture_CMD, null);
	}
	
	private void SendCaptureCmd(int cmd) {
		try {
			Message msg = new Message();
			msg.obj = null;
			msg.what = cmd;
			// The command carries no payload; the capture thread acts on the what code alone.
			CaptureThread.GetInstance().getHandler().sendMessage(msg);
		} catch (Exception e) {
			Log.e("windroyemate", "PadActivity FECapture_CMD: " + e.toString());
		}
	}
	
	public void backButtonClick(View v) {
		SendTouchMessage(Global.FEBack_CMD, null);
		// Each navigation button asks for a touch-up capture after its command, as a finger lift
		// does in onTouchEvent.
		CaptureThread.GetInstance().SendTouchUpCaptureCmd();
	}

	public void homeButtonClick(View v) {
		SendTouchMessage(Global.FEHome_CMD, null);
		CaptureThread.GetInstance().SendTouchUpCaptureCmd();
	}
	
	public void recentButtonClick(View v) {
		SendTouchMessage(Global.FERecentApp_CMD, null);
		CaptureThread.GetInstance().SendTouchUpCaptureCmd();
	}
	
	public void appListButtonClick(View v) {
		Intent intent = new Intent();
		intent.setClass(PadActivity.this, FEAppLaunchActivity.class);
		startActivity(intent);
	}
	
	public void settingsButtonClick(View v) {
		try{
			// Each click builds a new settings window centred over padMainRegion and stores it in
			// setting.
			setting = new FESettingWindow(this);
			setting.showAtLocation((View) findViewById(R.id.padMainRegion), Gravity.CENTER, 0, 0);

		} catch (Exception e) {
			Log.e("windroyemate", "PadActivity feSetting: " + e.toString());
		}	
	}
	
	public void fullScreenFEButtonClick(View v) {
		SendTouchMessage(Global.FEFullScreen_CMD, null);
	}
	
	public void incAudioButtonClick(View v) {
		SendTouchMessage(Global.FEVolumeup_CMD, null);
	}
	
	public void reduceAudioButtonClick(View v) {
		SendTouchMessage(Global.FEVolumedown_CMD, null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each pointer is sent as {pointerId, x, y}, with coordinates truncated to int.
		if (touchHandler != null) {
		
			// The masked action, so a down or up of any pointer index takes the cases below.
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					// With two fingers down, ACTION_POINTER_DOWN reports two pointers, so both get
					// a TouchDown_CMD, not only the new one.
					mPoints = event.getPointerCount();
					if(mPoints == 1){
						touchPoint[0] = event.getPointerId(0);
						touchPoint[1] = (int) event.getX();
						touchPoint[2] = (int) event.getY();

						SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
					}else{
						for (int i = 0; i < mPoints; i++) {
							touchPoint[0] = event.getPointerId(i);
							touchPoint[1] = (int) event.getX(i);
							touchPoint[2] = (int) event.getY(i);

							SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
						}
					}
					
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					// The lifting pointer is still counted here, so a lift with three fingers
					// sends three TouchUp_CMD messages, including two for fingers still down.
					mPoints = event.getPointerCount();
					if(mPoints == 1){
						touchPoint[0] = event.getPointerId(0);
						touchPoint[1] = (int) event.getX();
						touchPoint[2] = (int) event.getY();

						SendTouchMessage(Global.TouchUp_CMD, touchPoint.clone());
					}else{
						for (int i = 0; i < mPoints; i++) {
							touchPoint[0] = event.getPointerId(i);
							touchPoint[1] = (int) event.getX(i);
							touchPoint[2] = (int) event.getY(i);

							SendTouchMessage(Global.TouchUp_CMD, touchPoint.clone());
						}
					}
					// The capture request is sent once per up event, after all the TouchUp
					// messages.
					CaptureThread.GetInstance().SendTouchUpCaptureCmd();
					break;
				case MotionEvent.ACTION_MOVE:
					mPoints = event.getPointerCount();
					if(mPoints == 1){
						// Moves are sent as TouchDown_CMD. With three batched samples, one pointer
						// produces four messages.
						historySize = event.getHistorySize();
						// The historical samples are sent first, then the current position.
						for (int h = 0; h < historySize; h++) {
							touchPoint[0] = event.getPointerId(0);
							touchPoint[1] = (int) event.getHistoricalX(h);
							touchPoint[2] = (int) event.getHistoricalY(h);

							SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
						}
						touchPoint[0] = event.getPointerId(0);
						touchPoint[1] = (int) event.getX();
						touchPoint[2] = (int) event.getY();
						SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
					}else{
						historySize = event.getHistorySize();
						// Each pointer's history and its current position are sent together before
						// the next pointer.
						for (int i = 0; i < mPoints; i++) {
							pointerId = event.getPointerId(i);
							for (int h = 0; h < historySize; h++) {
								touchPoint[0] = pointerId;
								touchPoint[1] = (int) event.getHistoricalX(i,h);
								touchPoint[2] = (int) event.getHistoricalY(i,h);

								SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
							}
							touchPoint[0] = pointerId;
							touchPoint[1] = (int) event.getX(i);
							touchPoint[2] = (int) event.getY(i);
							SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
						}
					}
					break;
				default:
					break;
			}
		} else {
			Log.e("windroyemate", "TouchLinearLayout touchHandler is null ");
		}

		// Returning true consumes the event, so the rest of the gesture keeps arriving here.
		return true;
	}
}
