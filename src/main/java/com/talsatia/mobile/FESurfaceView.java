/*
 * Forwards touch input on this surface to a Handler as one Message per pointer sample, with what
 * set to a command code from Global and obj set to a fresh int[3] of pointer id, x and y.
 * SetTouchHandler must be called first; until then each event is only logged and dropped, yet
 * still consumed. Downs and pointer downs send TouchDown_CMD for every pointer on screen, moves
 * send TouchDown_CMD for each historical and current sample, and ups send TouchUp_CMD for every
 * pointer and then notify the CaptureThread singleton. The surface callbacks do nothing.
 */
package com.talsatia.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

@SuppressWarnings("deprecation")
public class FESurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private Handler touchHandler = null;
	/**
	 * Scratch values rewritten at the start of each use, so nothing in them carries meaning from
	 * one event to the next.
	 */
	private int mPoints = 0;
	/**
	 * Reused for every sample; each send passes clone() so a queued Message keeps its own values
	 * after this array is overwritten by the next sample.
	 */
	private int[] touchPoint = new int[3]; // 0:id 1:x 2:y
	private int historySize = 0;
	private int pointerId = 0;
	
	public FESurfaceView(Context context) {
		super(context);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	public void SetTouchHandler(Handler _touchHandler){
		touchHandler = _touchHandler;
	}
	
	/**
	 * Wraps the data in a new Message and queues it, returning before the handler runs on its
	 * Looper thread. Any exception, including the one a null handler would raise, is logged rather
	 * than thrown.
	 */
	void SendTouchMessage(int cmd, Object data) {
		try {
			Message msg = new Message();
			msg.obj = data;
			msg.what = cmd;
			touchHandler.sendMessage(msg);
		} catch (Exception ex) {
			Log.e(Global.TAG, "FESurfaceView sendTouchMessage: " + ex.toString());
		}
	}
	
	@Override  
	public boolean onTouchEvent(MotionEvent event) {
		if (touchHandler != null) {
			// The masked action, so a down or up of any pointer index takes the cases below.
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// The count includes pointers already down, so a second finger re-sends a down for
				// the first finger too: two fingers give two messages.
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
				mPoints = event.getPointerCount();
				// On a pointer up the count still includes the lifting pointer, so it is reported
				// up together with every pointer that stays down.
				if(mPoints == 1){
					touchPoint[0] = event.getPointerId(0);
					touchPoint[1] = (int) event.getX();
					touchPoint[2] = (int) event.getY();
					SendTouchMessage(Global.TouchUp_CMD, touchPoint.clone());
				}else{
					for(int i = 0; i < mPoints; i++){
						touchPoint[0] = event.getPointerId(i);
						touchPoint[1] = (int) event.getX(i);
						touchPoint[2] = (int) event.getY(i);
						SendTouchMessage(Global.TouchUp_CMD, touchPoint.clone());
					}
				}
				// Called once per up event, after all of its TouchUp_CMD messages are queued.
				CaptureThread.GetInstance().SendTouchUpCaptureCmd();
				break;
			case MotionEvent.ACTION_MOVE:
				mPoints = event.getPointerCount();
				if(mPoints == 1){
					historySize = event.getHistorySize();
					// Moves reuse TouchDown_CMD. The historical samples are sent first, then the
					// current position.
					for (int i = 0; i < historySize; i++) {
						touchPoint[0] = event.getPointerId(0);
						touchPoint[1] = (int) event.getHistoricalX(i);
						touchPoint[2] = (int) event.getHistoricalY(i);
						SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
					}
					touchPoint[0] = event.getPointerId(0);
					touchPoint[1] = (int) event.getX();
					touchPoint[2] = (int) event.getY();
					SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
				}else{
					historySize = event.getHistorySize();
					for(int i = 0; i < mPoints; i++){
						pointerId = event.getPointerId(i);
						for(int j = 0; j < historySize; j++){
							touchPoint[0] = pointerId;
							// historical coordinates are looked up by pointer index, not id
							touchPoint[1] = (int) event.getHistoricalX(i, j);
							touchPoint[2] = (int) event.getHistoricalY(i, j);
							SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
						}
						touchPoint[0] = pointerId;
						touchPoint[1] = (int) event.getX(i);
						touchPoint[2] = (int) event.getY(i);
						SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
					}
				}
				break;
			}
		} else {
			Log.e(Global.TAG, "FESurfaceView touchHandler is null ");
		}
		// The view claims the gesture, so its moves and its up are delivered here too.
		return true;
	}

}
