/*
 * Shows a grid of apps whose list is held by TouchThread and lets the user launch one. onCreate
 * binds a main-thread handler into TouchThread and picks landscape or portrait from SensorThread's
 * reported rotation. It then posts a list request through TouchThread's handler. When a
 * FEAppListChange_CMD message reaches the UI handler, InitFEApkListView rebuilds the grid from
 * TouchThread's list, and a TouchPromptMsg_CMD message shows its string as a toast. A tap sends
 * FERunApk_CMD carrying the item's name, package and activity, then opens PadActivity.
 */
package com.talsatia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FEAppLaunchActivity extends Activity  {

	/**
	 * Read once, when the activity object is constructed, so it keeps whatever handler TouchThread
	 * exposes at that moment; every command from this screen goes through it via SendTouchMessage.
	 */
	private Handler touchHandler = TouchThread.GetInstance().getHandler();
	private Handler touchUIHandler = null;
	private GridView gridView = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feapplaunch);

		gridView = (GridView) findViewById(R.id.brainheroall);
		// Created in onCreate, so it is bound to the main looper and handleMessage may touch
		// views. Any exception while handling is logged and dropped, so a bad message does not
		// crash the activity.
		touchUIHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == Global.FEAppListChange_CMD) {
						InitFEApkListView();
					} else if (msg.what == Global.TouchPromptMsg_CMD) {
						Toast.makeText(getBaseContext(), (String) msg.obj,Toast.LENGTH_SHORT).show();
					} 
				} catch (Exception e) {
					Log.e("windroyemate", e.toString());
				}
			}
		};
		// Registered before the list request at the end of onCreate is posted, so a reply sent to
		// the UI handler already has a receiver.
		TouchThread.GetInstance().SetUIHandler(touchUIHandler);
		
		// Only the exact string "0" selects landscape; any other rotation value gives portrait.
		if (SensorThread.GetInstance().GetRotation().equals("0")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		gridView.setOnItemClickListener(clickListener);

		// request the app list; the reply arrives as message 1024
		SendTouchMessage(Global.GetFEAppList_CMD, null);
	}
	
	/**
	 * Builds one map per FEApkItem. Only ItemImage and itemtext are bound to views; apkPkgName and
	 * apkLaunchableActivity ride along so the click listener can read them back. An empty list
	 * leaves the current adapter in place and only shows a toast.
	 */
	private void InitFEApkListView() {
		try {
        	List<FEApkItem> appLists = TouchThread.GetInstance().GetFEApkList();
        	if(!appLists.isEmpty()){
        		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
        		for (int i = 0; i < appLists.size(); i++) {
        			HashMap<String, Object> map = new HashMap<String, Object>();
        			map.put("ItemImage", appLists.get(i).getBitmap());
        			map.put("itemtext", appLists.get(i).getAppName());
        			map.put("apkPkgName", appLists.get(i).getPkgName());
        			map.put("apkLaunchableActivity", appLists.get(i).getLaunchableActivity());
        			lstImageItem.add(map);
        		}
        		SimpleAdapter saImageItems = new SimpleAdapter(getBaseContext(), lstImageItem,
        				R.layout.feapp_item, new String[] { "ItemImage", "itemtext" }, 
        				new int[] { R.id.gridview_imageview, R.id.gridview_textview });
        		
        		// SimpleAdapter's default binding does not take a Bitmap, so this binder sets it
        		// on the ImageView itself. Returning false for everything else, including a null
        		// icon, hands the view back to the default binding, which also fills the TextView.
        		saImageItems.setViewBinder(new SimpleAdapter.ViewBinder() {
        			public boolean setViewValue(View view, Object data, String textRepresentation) {
        				if( (view instanceof ImageView) && (data instanceof Bitmap) ) {
        					ImageView iv = (ImageView) view;
        					Bitmap bm = (Bitmap) data;
        					iv.setImageBitmap(bm);
        					return true;
        				}
        				return false;
        			}
        		});
        		gridView.setAdapter(saImageItems);
        	}else{
        		Toast.makeText(getBaseContext(), getResources().getText(R.string.feAppListEmpty),Toast.LENGTH_SHORT).show();
        	}

		} catch (Exception e) {
			Log.e("windroyemate","FEAppLaunchActivity InitFEApkListView: "+ e.toString());
			Toast.makeText(getBaseContext(), "FEAppLaunchActivity InitFEApkListView: " + e.toString(), Toast.LENGTH_SHORT).show();
		}

	}

	// GridView item click listener
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
			try {
				// getItemAtPosition returns the HashMap built in InitFEApkListView for the tapped
				// cell.
				HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
	            
				// The payload joins name, package and launchable activity with colons, e.g.
				// "Notes:org.example.notes:org.example.notes.Main"; a missing value appears as the
				// text "null".
				SendTouchMessage(Global.FERunApk_CMD, item.get("itemtext")+":"+item.get("apkPkgName")+":"+item.get("apkLaunchableActivity"));
				// PadActivity is started right after the command is queued, without waiting for
				// any reply.
				Intent intent = new Intent();
				intent.setClass(FEAppLaunchActivity.this, PadActivity.class);
				startActivity(intent);
				
			} catch (Exception e) {
				Log.e("windroyemate","FEAppLaunchActivity OnItemClickListener: " + e.toString());
				Toast.makeText(getBaseContext(),"FEAppLaunchActivity OnItemClickListener: " + e.toString(), Toast.LENGTH_SHORT).show();
			}

		}
	};

	
	/**
	 * Wraps cmd and obj in a fresh Message and queues it on TouchThread's handler. Unlike
	 * FERendererThread.SendThreadMessage, it does not drop earlier pending messages with the same
	 * what. A null handler fails inside the try and is only logged.
	 */
	void SendTouchMessage(int cmd, Object obj) {
		try {
			Message msg = new Message();
			msg.obj = obj;
			msg.what = cmd;
			touchHandler.sendMessage(msg);
		} catch (Exception e) {
			Log.e("windroyemate","FEAppLaunchActivity sendTouchMessage: " + e.toString());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
}
