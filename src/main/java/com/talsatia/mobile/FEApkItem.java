/*
 * Holds one entry of the app list shown in the launcher grid: display name, package name,
 * launchable activity name and an optional icon bitmap. It has plain getters and setters.
 */
package com.talsatia.mobile;

import android.graphics.Bitmap;

public class FEApkItem {
	
	private String appName;
	private String pkgName;
	private String launchableActivity;
	/**
	 * Neither constructor sets this, so it stays null until setBitmap is called, and the grid's
	 * view binder then leaves the image view to the adapter's default binding.
	 */
	private Bitmap bitmap;
	
	public FEApkItem(){
		
	}
	
	public FEApkItem(String appname, String pkgname, String launchableActivity){
		this.appName = appname;
		this.pkgName = pkgname;
		this.launchableActivity = launchableActivity;
	}
	
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getPkgName() {
		return pkgName;
	}
	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getLaunchableActivity() {
		return launchableActivity;
	}

	public void setLaunchableActivity(String launchableActivity) {
		this.launchableActivity = launchableActivity;
	}



}
