/*
 * A custom View that forwards raw touch input as Handler messages and draws the current app name.
 * dispatchTouchEvent turns each pointer into a message whose obj is a fresh int[3] of {pointerId,
 * x, y}. Down and move events are sent as TouchDown_CMD and up events as TouchUp_CMD, to the
 * Handler given by SetTouchHandler. An up event also asks CaptureThread to schedule a touch-up
 * capture. onDraw reads the app name from TouchThread and draws it in red once padWidth and
 * padHeight are both nonzero.
 */
package com.talsatia.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class AppGallery extends View {

	/**
	 * Both pad sizes start at 0 and are set from outside; onDraw draws nothing while either one is
	 * still 0.
	 */
	public float padWidth = 0;
	public float padHeight = 0;
	
	private Handler touchHandler = null;
	private int mPoints = 0;
	/**
	 * Scratch array reused for every pointer; each send passes a clone, because the array is
	 * overwritten for the next pointer while earlier messages still sit in the queue.
	 */
	private int[] touchPoint = new int[3];
	private int historySize = 0;
	private int pointerId = 0;
	
    private Paint paint = new Paint();
	
	public AppGallery(Context context) {
		super(context);

		this.paint.setColor(Color.RED);
		this.paint.setStyle(Paint.Style.STROKE);
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (padWidth == 0 || padHeight == 0) {
			return ;
		}
		
		try {
			FEApkItem feApkItem = TouchThread.GetInstance().GetCurrentApkInfo();
			if (feApkItem != null) {
				// Paint's default left alignment puts the start of the text at the horizontal
				// center, with its baseline at the vertical center.
				canvas.drawText(feApkItem.getAppName(), padWidth/2, padHeight/2, this.paint);
			}
		} catch (Exception ex) {
			Log.e("windroyemate", "AppGallery onDraw: " + ex.toString());
		}	
	}
	
	public void SetTouchHandler(Handler touchHandler){
		this.touchHandler = touchHandler;
	}	
	
	/**
	 * With no handler set, the call fails and the exception is caught and logged, so the touch is
	 * dropped rather than crashing the view.
	 */
	void SendTouchMessage(int cmd, Object obj) {
		try {
			Message msg = new Message();
			msg.obj = obj;
			msg.what = cmd;
			touchHandler.sendMessage(msg);
		} catch(Exception ex) {
			Log.e("windroyemate", "TouchLinearLayout sendTouchMessage: " + ex.toString());
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if ( touchHandler != null) {
			int action = ev.getActionMasked();
			switch(action){
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// On a second finger down, every pointer now down is re-sent, not only the new
				// one, so two fingers yield two TouchDown messages.
				mPoints = ev.getPointerCount();
				if (mPoints == 1) {
					touchPoint[0] = ev.getPointerId(0);
					touchPoint[1] = (int)ev.getX();
					touchPoint[2] = (int)ev.getY();
					SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());  						
				} else {
					for(int i = 0; i < mPoints; i++) {	
						touchPoint[0] = ev.getPointerId(i);
						touchPoint[1] = (int)ev.getX(i);
						touchPoint[2] = (int)ev.getY(i);
						SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone()); 					
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// The pointer count still includes the finger being lifted, so with two fingers
				// down and one lifted, both pointers get a TouchUp message.
				mPoints = ev.getPointerCount();
				if (mPoints == 1) {
					touchPoint[0] = ev.getPointerId(0);
					touchPoint[1] = (int)ev.getX();
					touchPoint[2] = (int)ev.getY();
					SendTouchMessage(Global.TouchUp_CMD, touchPoint.clone()); 					
				} else {
					for(int i = 0; i < mPoints; i++) {
						touchPoint[0] = ev.getPointerId(i);
						touchPoint[1] = (int)ev.getX(i);
						touchPoint[2] = (int)ev.getY(i);
						SendTouchMessage(Global.TouchUp_CMD, touchPoint.clone()); 					
					}
				}				
				// The request is sent after the up messages are queued; CaptureThread ignores it
				// unless touch-up capture is enabled and the timer capture is off.
				CaptureThread.GetInstance().SendTouchUpCaptureCmd();
				break;					
			case MotionEvent.ACTION_MOVE:
				mPoints = ev.getPointerCount();
				if (mPoints == 1) {
					// Batched samples since the last move are replayed oldest first, then the
					// current position, all as TouchDown_CMD, so the receiver sees a move as
					// continued contact.
					historySize = ev.getHistorySize();
					for(int i = 0; i < historySize; i++) {
						touchPoint[0] = ev.getPointerId(0);
						touchPoint[1] = (int)ev.getHistoricalX(i);
						touchPoint[2] = (int)ev.getHistoricalY(i);
						SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone()); 					
					}
					touchPoint[0] = ev.getPointerId(0);
					touchPoint[1] = (int)ev.getX();
					touchPoint[2] = (int)ev.getY();
					SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
				} else {
					historySize = ev.getHistorySize();
					// Messages are grouped by pointer (each pointer's history, then its current
					// point) rather than interleaved in time across pointers.
					for(int i = 0; i < mPoints; i++) {
						pointerId = ev.getPointerId(i);
						for(int j = 0; j < historySize; j++) {
							touchPoint[0] = pointerId;
							touchPoint[1] = (int)ev.getHistoricalX(i, j);
							touchPoint[2] = (int)ev.getHistoricalY(i, j);
							SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone()); 					
						}					
						touchPoint[0] = pointerId;
						touchPoint[1] = (int)ev.getX(i);
						touchPoint[2] = (int)ev.getY(i);
						SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
					}				
				}
				break;
			}
		} else {
			Log.e("windroyemate", "TouchLinearLayout touchHandler is null ");
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {					
		// Returning true claims the gesture, so the later MOVE and UP events keep reaching
		// dispatchTouchEvent.
		return true;
	}
}
