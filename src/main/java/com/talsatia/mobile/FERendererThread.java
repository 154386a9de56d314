/*
 * Singleton looper thread that decodes the latest captured screen image from shared Global buffers
 * and draws it, stretched to fill, onto a SurfaceView. Its handler exists only after run() has
 * prepared the looper, so the thread must be started before SendThreadMessage does anything;
 * earlier calls are dropped. Global.imageFlag picks the buffer (0 or 1) and is reset to -1 after
 * each ConvertImage_CMD. StopRender and StartRender gate only drawing, not decoding.
 */
package com.talsatia.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

public class FERendererThread extends Thread {
	
	private Handler handler = null;
	
	private SurfaceView surfaceView = null;
	
	/**
	 * Checked only before drawing. While set, frames are still decoded into feCaptureBitmap, so
	 * GetFECaptureBitmap keeps returning the newest one.
	 */
	private boolean stopRenderFlag = false;
	
	private Bitmap feCaptureBitmap = null;
	
	private static FERendererThread instance = null;
	
	
	public FERendererThread(){
		
	}
	
	/**
	 * Lazily creates the shared instance on the first call; later calls return the same object
	 * whether or not it has been started.
	 */
	public static FERendererThread GetInstance() {
		if(instance == null) {
			instance = new FERendererThread();
		}
		return instance;
	}
	
	public void SetSurfaceView(SurfaceView sf){
		this.surfaceView = sf;
	}
	
	public void StartRender(){
		stopRenderFlag = false;
	}
	
	public void StopRender(){
		stopRenderFlag = true;
	}
	
	public Bitmap GetFECaptureBitmap(){
		return feCaptureBitmap;
	}
	
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Removing queued messages with the same cmd before posting keeps at most one pending request
	 * per command. For example, three ConvertImage_CMD posts arriving while a frame is drawing
	 * lead to one more decode, not three.
	 */
	public void SendThreadMessage(int cmd, Object obj) {
		try {
			if (handler != null) {
				handler.removeMessages(cmd);
				Message msg = new Message();
				msg.obj = obj;
				msg.what = cmd;
				handler.sendMessage(msg);
			}
		}catch(Exception e){
			Log.e("windroyemate", "FERendererThread sendThreadMessage: "+ e.toString());
		}
	}
	
	public void run() {
		Looper.prepare();
		// Created after Looper.prepare inside run, so the handler is bound to this thread and all
		// decoding and drawing happen here.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// draw the latest captured screen
					if (msg.what == Global.ConvertImage_CMD) {

						// Any other flag value, such as the -1 left by the previous frame, skips
						// decoding and redraws the previous bitmap.
						if (Global.imageFlag == 0) {
							feCaptureBitmap = BitmapFactory
									.decodeByteArray(Global.imageBitBuffer, 0, Global.imageBitBufferLength);
						}
						if (Global.imageFlag == 1) {
							feCaptureBitmap = BitmapFactory.decodeByteArray(Global.imageBuffer, 0,Global.imageBufferLength);
						}

						try{
							if(surfaceView != null && !stopRenderFlag && feCaptureBitmap != null){

								// dstRect takes the canvas clip bounds, normally the whole
								// surface, and a null source rect draws the full bitmap scaled
								// into it, ignoring aspect ratio. A null canvas, as when the
								// surface is not ready, skips the frame.
								Rect dstRect = new Rect();
								Canvas c = surfaceView.getHolder().lockCanvas();
								if (c != null) {
									c.getClipBounds(dstRect);
									c.drawBitmap(feCaptureBitmap, null, dstRect, null);
									surfaceView.getHolder().unlockCanvasAndPost(c);
								}
								
							}
						}catch(Exception e){
							Log.e("windroyemate","FERendererThread surfaceView renderer error: "+ e.toString());
						}

						// Reset whether or not drawing succeeded, since the inner catch swallows
						// render errors; the outer catch also resets it after a decode failure.
						Global.imageFlag = -1;
					}
				} catch (Exception e) {
					Log.e("windroyemate", "FERendererThread run: " + e.toString());
					Global.imageFlag = -1;
				}
			}
			
		};
		Looper.loop();
	}
}
