/*
 * Forwards every touch on this layout to a handler as int arrays of pointer id, x and y, before
 * normal dispatch. Down and move events become TouchDown_CMD messages and up events become
 * TouchUp_CMD. Each up also asks CaptureThread to send its touch-up capture command. Children
 * still receive events, and the layout consumes whatever they leave.
 */
package com.talsatia.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TouchLinearLayout extends LinearLayout {
	
	private Handler touchHandler = null;
	private int mPoints=0;
	/**
	 * Scratch array reused for every pointer. Each message gets a clone, so later writes do not
	 * change data already queued.
	 */
	private int[] touchPoint = new int[3];
	private int historySize=0;
	private int pointerId=0;
	
	public TouchLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	public void SetTouchHandler(Handler handler) {
		this.touchHandler = handler;
	}

	/**
	 * Without a handler, the NullPointerException is caught and logged; dispatchTouchEvent checks
	 * for a handler first.
	 */
	void SendTouchMessage(int cmd, Object obj) {
		try {
			Message msg = new Message();
			msg.obj = obj;
			msg.what = cmd;
			touchHandler.sendMessage(msg);
		} catch (Exception e) {
			Log.e("windroyemate", "TouchLinearLayout sendTouchMessage: " + e.toString());
		}
	}
	
	/**
	 * Never intercepts, so child views keep getting their events.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		 return false;
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		if (touchHandler != null) {
			
			// 1009: touch down/move, 1010: touch up
			switch(event.getActionMasked()){
			// A second finger going down reports every pointer, not only the new one. Example:
			// pointers 0 at (10,20) and 1 at (30,40) send [0,10,20] and [1,30,40]. Coordinates are
			// truncated to int.
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				mPoints = event.getPointerCount();
				if (mPoints == 1) {
					touchPoint[0] = event.getPointerId(0);
					touchPoint[1] = (int)event.getX();
					touchPoint[2] = (int)event.getY();
					SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
				} else {
					for (int i = 0; i < mPoints; ++i) {
						touchPoint[0] = event.getPointerId(i);
						touchPoint[1] = (int)event.getX(i);
						touchPoint[2] = (int)event.getY(i);
						SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// Lifting one of several fingers also reports every pointer still in the event,
				// including the one being lifted.
				mPoints = event.getPointerCount();
				if (mPoints == 1) {
					touchPoint[0] = event.getPointerId(0);
					touchPoint[1] = (int)event.getX();
					touchPoint[2] = (int)event.getY();
					SendTouchMessage(Global.TouchUp_CMD, touchPoint.clone());
				} else {
					for (int i = 0; i < mPoints; ++i) {
						touchPoint[0] = event.getPointerId(i);
						touchPoint[1] = (int)event.getX(i);
						touchPoint[2] = (int)event.getY(i);
						SendTouchMessage(Global.TouchUp_CMD, touchPoint.clone());
					}
				}
				CaptureThread.GetInstance().SendTouchUpCaptureCmd();
				break;
			// Sends batched historical samples oldest first, before the current position, so the
			// peer sees every intermediate point. With several fingers, each pointer's full
			// history is sent before the next pointer's.
			case MotionEvent.ACTION_MOVE:
				mPoints = event.getPointerCount();
				if (mPoints == 1) {
					historySize=event.getHistorySize();
					for(int i = 0; i < historySize; i++) {
						touchPoint[0] = event.getPointerId(0);
						touchPoint[1] = (int)event.getHistoricalX(i);
						touchPoint[2] = (int)event.getHistoricalY(i);
						SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
					}
					touchPoint[0] = event.getPointerId(0);
					touchPoint[1] = (int)event.getX();
					touchPoint[2] = (int)event.getY();
					SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
				} else {
					historySize=event.getHistorySize();
					for (int i = 0; i < mPoints; ++i) {
						pointerId = event.getPointerId(i);
						for (int k = 0; k < historySize; ++k) {
							touchPoint[0] = pointerId;
							touchPoint[1] = (int)event.getHistoricalX(i, k);
							touchPoint[2] = (int)event.getHistoricalY(i, k);
							SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
						}
						touchPoint[0] = pointerId;
						touchPoint[1] = (int)event.getX(i);
						touchPoint[2] = (int)event.getY(i);
						SendTouchMessage(Global.TouchDown_CMD, touchPoint.clone());
					}
				}
				break;
			}
		} else {
			Log.e("windroyemate", "TouchLinearLayout touchHandler is null ");
		}
		// Calling super keeps normal delivery to children; the messages above are sent in
		// addition, whatever the children do.
		return super.dispatchTouchEvent(event);
    } 
	
	/**
	 * Returning true makes this layout the target of any gesture that no child takes, so the later
	 * move and up events still pass through dispatchTouchEvent.
	 */
	@Override  
    public boolean     onTouchEvent(MotionEvent ev)
	{  
		// consume all touch events
		return true;  
    } 
}
