/*
 * An Android activity that finds hosts and connects to the one the user picks, and checks for an
 * app update at start. BroadcastThread supplies the host list, shown in a grid, and the user
 * either taps a host or types an address. The SensorThread, TouchThread and CaptureThread
 * singletons then connect to that address, and FERendererThread is started. Status messages from
 * these singletons reach uiHandler, and PadActivity opens after the third success message. A
 * background thread compares a remote versionCode with the installed one and, if the user agrees,
 * downloads the APK with a progress dialog fed through autoUpdateHandler, then launches the
 * installer.
 */
package com.talsatia.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;

public class MainActivity extends Activity {

	/**
	 * Created in onCreate and given to BroadcastThread and each connection singleton through
	 * SetUIHandler, so their status messages are handled on the main thread.
	 */
	private Handler uiHandler;
	private GridView feListGridView;	
	private SharedPreferences mPreferences;
	private EditText ipAddressEditText;
	//成功与Windroye建立第三次连接时需要切换到PadActivity
	private int connectSuccessFlag=0;
	/**
	 * Created only when the user accepts an update in AskAPKUpdate; the Init, Downloading,
	 * Complete and Error cases of autoUpdateHandler all use it.
	 */
	private ProgressDialog pd;
	/**
	 * Written by the download thread from the response's Content-Length and read by
	 * autoUpdateHandler on APKUpdateInit, cast to int, as the progress maximum.
	 */
	private long apkFileSize;
	/**
	 * Running byte count of the download; the handler reads it when each Downloading message is
	 * handled, so the bar shows the latest count rather than the count at send time.
	 */
	private int apkDownLoadSize;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//应用永不锁屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		//应用固定为此界面的横竖屏方向
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setContentView(R.layout.activity_main);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		ipAddressEditText = (EditText) findViewById(R.id.feIPAddressEditText);		
		ipAddressEditText.setText(mPreferences.getString("ip",""));
				
		// Dispatches status codes from the background singletons. Successes are counted, and only
		// the third since the last reset opens PadActivity. ConnectTOWindroye and ConnectFail_CMD
		// reset the count to 0. For example, two successes, then a failure, then three successes
		// open PadActivity once. A fourth success does not reopen it, because the test is ==3.
		uiHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					if (msg.what == Global.ConnectSuccess_CMD) {
						Log.e("windroyemate", "MainActivity ConnectSuccess_CMD.");
						connectSuccessFlag++;
						if(connectSuccessFlag == 3)
						{
							Intent intent = new Intent();
							intent.setClass(MainActivity.this, PadActivity.class); 
							startActivity(intent);							
						}						
					} else if (msg.what == Global.ConnectFail_CMD) {
						Log.e("windroyemate", "MainActivity ConnectFail_CMD.");
						connectSuccessFlag = 0;
						Toast.makeText(
								getBaseContext(),
								getResources().getText(R.string.connectFail),
								Toast.LENGTH_SHORT).show();
					}
					else if(msg.what == Global.InitUDPSuccess_CMD){
						// Once the broadcast socket is ready, this device announces itself so
						// hosts can reply and fill the list.
						BroadcastThread.GetInstance().NoticeOnline();
					}
					else if(msg.what == Global.InitUDPError_CMD){
						Toast.makeText(
								getBaseContext(),
								getResources().getText(R.string.searchFail),
								Toast.LENGTH_SHORT).show();
					}
					else if(msg.what == Global.FEListChange_CMD){
						// The whole adapter is rebuilt from BroadcastThread's current list rather
						// than updated in place.
						InitFEListView();
					}
										
				} catch (Exception ex) {
					// Any exception is only logged, so one bad message does not stop the handler
					// from processing later ones.
					Log.e("windroyemate", "MainActivity uiHandler: " + ex.toString());
				}

			}
		};
		
		
		feListGridView = (GridView) findViewById(R.id.feListGridView);
		feListGridView.setOnItemClickListener(clickListener);
		// Shows whatever hosts BroadcastThread already holds, before a new search runs.
		InitFEListView();
		
		// currentVersion must be set before GetServerVer starts its thread, because that thread
		// compares against it.
		currentVersion = GetCurrentVerCode(this);
		GetServerVer(Global.ConfigFileUrl);		
		
		SearchFE();	
		
	}
	
    private void InitFEListView(){
    	try{
    		List<String> lst = BroadcastThread.GetInstance().GetFEList();
    		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			if (!lst.equals(null)) {

				for (int i = 0; i < lst.size(); i++) {
					// 按照循环，每次建立HashMap集合，并将数据存储到HashMap集合中
					
					if(lst.get(i).contains("(")){
						int start = lst.get(i).lastIndexOf("(");
						int end = lst.get(i).lastIndexOf(")");
						if(start<0||end<=0){
							continue;
						}
						String feIP = lst.get(i).substring(start+1, end);
						String feName = lst.get(i).substring(0,start);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("fePCName",feName);
						map.put("feIPAddress", feIP);
						list.add(map);												
					}					
				}
			}
			SimpleAdapter adapter = new SimpleAdapter(getBaseContext(),
					list, R.layout.feitem, new String[] {"fePCName",
							"feIPAddress" }, new int[] { R.id.fePCName_textview,R.id.feIPAddress_textview});			
						     
			// Returning false makes SimpleAdapter fall back to its default binding, which puts
			// each string into its TextView.
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			 
			public boolean setViewValue(View view, Object data,
			                            String textRepresentation) {
			 
			        return false;
			    }
			});

			feListGridView.setAdapter(adapter);
    	}catch(Exception ex){
    		Log.e("windroyemate", "MainActivity InitFEListView: " + ex.toString());
    		Toast.makeText(getBaseContext(), "MainActivity InitFEListView: " + ex.toString(),
                    Toast.LENGTH_SHORT).show();
    	}
    }

	/**
	 * True only when an active network exists and reports itself both available and connected; it
	 * does not test reachability of any particular host.
	 */
	protected boolean isInternetConnected() {
		ConnectivityManager connection = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connection.getActiveNetworkInfo();
		return activeNetwork != null
				&& activeNetwork.isAvailable() && activeNetwork.isConnected();
	}

	
	/**
	 * The handler is set before the socket is reopened, so messages from the new listen go to this
	 * activity. CloseSocket comes before StartListen so a repeated search reopens the socket.
	 * start() has its own try, so an exception from it is only logged, for example when the
	 * singleton is already running. It does not abort the search.
	 */
	private void SearchFE() {
		try {
			if(isInternetConnected()){
				BroadcastThread.GetInstance().SetUIHandler(uiHandler);
				BroadcastThread.GetInstance().CloseSocket();
				BroadcastThread.GetInstance().StartListen();
				try{
					BroadcastThread.GetInstance().start();
				}
				catch(Exception e){
					Log.e("windroyemate", e.toString());
				}
			}
		} catch (Exception ex) {
			Log.e("windroyemate", "SearchFE: " + ex.toString());
		}
	}
	
	/**
	 * Checks connectivity itself only to show a toast, since SearchFE does nothing when offline.
	 */
	public void searchFEButtonClick(View view) {	   	
	   	try{
	   		if(isInternetConnected()){
	   			SearchFE();
	   		}
	   		else{
	   			Toast.makeText(
	   					getBaseContext(),
						getResources().getText(R.string.checkNetwork),
						Toast.LENGTH_SHORT).show();
	   		}
	   	}
	   	catch(Exception ex){
	   		Log.e("windroyemate", "SearchFE: " + ex.toString());
	   		Toast.makeText(getBaseContext(), ex.toString(),
                   Toast.LENGTH_SHORT).show();
	   	}	   	
    }
	
	/**
	 * The clicked item is the HashMap built in InitFEListView. Its address is used to connect and
	 * is then copied into the edit box, so the Start button reuses it.
	 */
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener(){
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			try{
				HashMap<String, Object> item = (HashMap<String, Object>) arg0.getItemAtPosition(arg2);
				ConnectTOWindroye((String) item.get("feIPAddress"));
				String ip = (String) item.get("feIPAddress");
				ipAddressEditText.setText(ip);
			}
			catch(Exception ex){
				Log.e("windroyemate", "MainActivity OnItemClickListener: " + ex.toString());
			}
		}
	};
	
    /**
     * Resetting the counter means three fresh success messages are needed before PadActivity
     * opens. The address is saved under "ip" so onCreate can restore it next launch. Each
     * connection singleton follows the same order: set the handler, close any old socket, connect
     * to ip on Global.PORT, then start. Each start() is wrapped so one failure does not stop the
     * others. SensorThread also unregisters its sensors first, and FERendererThread is only
     * started, with no connect step.
     */
    void ConnectTOWindroye(String ip) {
		try {
			if(isInternetConnected()){
				
				connectSuccessFlag = 0;
				mPreferences.edit().putString("ip", ip).commit();
				
				SensorThread.GetInstance().SetUIHandler(uiHandler);
				SensorThread.GetInstance().UnRegisterSensor();
				SensorThread.GetInstance().CloseSocket();
				SensorThread.GetInstance().Connect(ip, Global.PORT);
				try{
					Log.e("windroyemate", "SensorThread.GetInstance().start()");
					SensorThread.GetInstance().start();
				}
				catch(Exception e){
					Log.e("windroyemate", e.toString());
				}
				
				TouchThread.GetInstance().SetUIHandler(uiHandler);			
				TouchThread.GetInstance().CloseSocket();
				TouchThread.GetInstance().Connect(ip, Global.PORT);
				try{
					Log.e("windroyemate", "TouchThread.GetInstance().start()");			
					TouchThread.GetInstance().start();
				}
				catch(Exception e){
					Log.e("windroyemate", e.toString());
				}
					
				CaptureThread.GetInstance().SetUIHandler(uiHandler);	
				CaptureThread.GetInstance().CloseSocket();
				CaptureThread.GetInstance().Connect(ip, Global.PORT);
				try{
					Log.e("windroyemate", "CaptureThread.GetInstance().start()");		
					CaptureThread.GetInstance().start();
				}
				catch(Exception e){
					Log.e("windroyemate", e.toString());
				}
				
				try{
					Log.e("windroyemate", "FERendererThread.GetInstance().start()");			
					FERendererThread.GetInstance().start();
				}
				catch(Exception e){
					Log.e("windroyemate", e.toString());
				}
					
			}
			else{
				Toast.makeText(
						getBaseContext(),
						getResources().getText(R.string.checkNetwork),
						Toast.LENGTH_SHORT).show();
			}

		} catch (Exception ex) {
			Log.e("windroyemate", "Connect: " + ex.toString());
			Toast.makeText(getBaseContext(), ex.toString(),
                    Toast.LENGTH_SHORT).show();
		}
	}
    
    public void startButtonClick(View view) {		
		try {
			
			String strIP = ipAddressEditText.getText().toString();
			
			if(strIP.equals(null)||"".equals(strIP.trim())){
				Toast.makeText(
						getBaseContext(),
						getResources().getText(R.string.ipEmpty),
						Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(strIP.contains("(")){
				int start = strIP.lastIndexOf("(");
				int end = strIP.lastIndexOf(")");
				if(start<0||end<=0){
					Toast.makeText(
							getBaseContext(),
							getResources().getText(R.string.ipIllegal),
							Toast.LENGTH_SHORT).show();
					return;
				}
				strIP = strIP.substring(start+1, end);
			}
			
			ConnectTOWindroye(strIP);
			
		} catch (Exception ex) {
			Log.e("windroyemate", "startButtonClick: " + ex.toString());
		}
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
	}
	
	protected void onStop() {
		super.onStop();   
	}  
	
	/**
	 * super.onKeyDown is not called, so a Back press opens this confirmation dialog instead of
	 * getting the Activity default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			try{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getText(R.string.exitPromptInfo));
			    builder.setTitle(getResources().getText(R.string.exitPrompt));
			    builder.setPositiveButton(getResources().getText(R.string.Confirm), new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) {
			    		try{
							// Confirming closes every singleton's socket, unregisters sensors and
							// stops the capture timer before the process ends.
							BroadcastThread.GetInstance().CloseSocket();
							SensorThread.GetInstance().UnRegisterSensor();
							SensorThread.GetInstance().CloseSocket();
							TouchThread.GetInstance().CloseSocket();
							CaptureThread.GetInstance().StopTimer();
							CaptureThread.GetInstance().CloseSocket();
							// Ending the process also ends the singletons' threads, which were
							// never stopped individually.
							System.exit(0);
			    		}
			    		catch(Exception e){
			    			Log.e("windroyemate", e.toString());
			    		}
					}
			    });
			 
			    builder.setNegativeButton(getResources().getText(R.string.Cancel), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			          dialog.dismiss();
			        }
			    });
			    builder.create().show();								
				
			}	
			catch(Exception ex){
				Log.e("windroyemate", "Exit: " + ex.toString());
			}
		}		
		return false;
	}
	     
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Built during field initialisation on the thread that creates the activity, so messages sent
	 * from the update threads are handled there. Fields are read at handling time, not carried in
	 * the message.
	 */
	private Handler autoUpdateHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {   
            case Global.APKUpdateInit:  
            	pd.setMax((int)apkFileSize);
            	break;
            case Global.APKUpdateDownloading:
            	pd.setProgress(apkDownLoadSize);
            	break;
            case Global.APKUpdateDownloadComplete:
            	pd.dismiss();
            	// The progress dialog is closed before the installer is launched on the file just
            	// written.
            	InstallAPK();
            	break;
            case Global.APKUpdateAsk:  
            	AskAPKUpdate();
            	break;            	
            case Global.APKUpdateDownloadError:
            	pd.dismiss();
            	Toast.makeText(getBaseContext(), getResources().getText(R.string.apkUpdateDownloadFail), Toast.LENGTH_SHORT).show();
            	break;
            }  
            super.handleMessage(msg);  
        }  
    }; 
    
    /**
     * Uses the same external-storage path DownServerAPK writes. ACTION_VIEW with the
     * package-archive MIME type hands the file to the system installer.
     */
    public void InstallAPK() { 
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), Global.UpdateServerAPK)), "application/vnd.android.package-archive");
		startActivity(intent);
	} 
    
    /**
     * The single path through which both update threads reach the UI; a send failure is only
     * logged.
     */
    private void SendApkUpdateMsg(int msgId) {  
        try {  
            Message msg = new Message();  
            msg.what = msgId;  
            autoUpdateHandler.sendMessage(msg);  
        } catch (Exception e) {  
            Log.e("windroyemate", "SendApkUpdateMsg: " + e.toString());  
        }  
    }
    
    /**
     * The positive button creates pd before calling DownServerAPK, because the download thread's
     * first message, APKUpdateInit, uses it. The negative button does nothing beyond the dialog
     * closing.
     */
    public void AskAPKUpdate() {  
        // 创建对话框提示是否更新  
        Dialog dlg = new AlertDialog.Builder(MainActivity.this)  
                .setTitle(getResources().getText(R.string.apkUpdateTitle))  
                .setMessage(getResources().getText(R.string.apkUpdatePrompt))  
                .setPositiveButton(getResources().getText(R.string.apkUpdateConfirmBt),new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) {  
                    	MainActivity.this.pd = new ProgressDialog(MainActivity.this);  
                    	MainActivity.this.pd.setTitle(getResources().getText(R.string.apkUpdateDownloadingTitle));  
                    	MainActivity.this.pd.setMessage(getResources().getText(R.string.apkUpdateDownloadingMsg));  
                    	MainActivity.this.pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
                    	MainActivity.this.pd.show();  
                                                  
                    	DownServerAPK(Global.ServerAPKUrl);  
                    }  
                })  
                .setNegativeButton(getResources().getText(R.string.apkUpdateCancelBt),  
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton) {

                    }  
                }).create();// 创建  
                // 显示对话框  
                dlg.show();           
    } 

    /**
     * Returns -1 when the configured package name is not installed.
     */
    private int GetCurrentVerCode(Context ctx) {  
        int verCodeCurrent = -1;  
        try {  
        	verCodeCurrent = ctx.getPackageManager().getPackageInfo(  
            		Global.CurrentPackageName, 0).versionCode;  
        } catch (PackageManager.NameNotFoundException e) {  
            Log.e("windroyemate", "GetCurrentVerCode: " + e.toString());  
        }  
        return verCodeCurrent;  
    }
    
    /**
     * Skipped entirely when offline. The thread reads the whole body into memory, decodes it with
     * the "UNICODE" charset, and scans each trimmed line for "versionCode:N". For example,
     * "versionCode:12" splits into two parts and gives 12. A line with a second colon gives three
     * parts and is ignored. parseInt does not trim, so "versionCode: 12" throws, and the catch
     * ends the check with no prompt. A later matching line overwrites an earlier one.
     */
    private void GetServerVer(final String url) {

    	if(!isInternetConnected()){
			return;
		}
    	new Thread(){    		
            @Override  
            public void run() {  
            	HttpClient httpClient = new DefaultHttpClient();
                try {
            		HttpGet get = new HttpGet(url);
            		HttpResponse response = httpClient.execute(get);
            		HttpEntity entity = response.getEntity();
            		InputStream is = entity.getContent();
                	
                	// A length of 0 or less, including -1 when the server sends no Content-Length,
                	// aborts the check.
                	if(entity.getContentLength()<=0){
                		Log.e("windroyemate", "Unable to get apk config file size.");
                		return;
                	}
                	
                	if (is != null) {  
                		
                		String res = new String();
                		
                		byte[] buf = new byte[1024];  
                        int charb = -1;  
                        ByteArrayOutputStream all = new ByteArrayOutputStream();
                        while((charb = is.read(buf))!= -1)
                        	all.write(buf, 0, charb);
                        for(String line : EncodingUtils.getString(all.toByteArray(), "UNICODE").split("\r?\n"))
                		{	
                        	res = line.trim();
                        	if(!"".equals(res))
                        	{	                        		
	                        	if(res.startsWith("versionCode")&&res.contains(":"))
	                        	{	                        		
	                        		String[] args = res.split(":");
	                        		if(args!=null&&args.length==2){
	                        			serverVerCode = Integer.parseInt(args[1]);
	                        			Log.e("windroyemate", "serverVerCode = " + serverVerCode);
	                        		}
	                        	}
                        	}
                		}                        
                        
                        // Strictly greater only, so an equal or unparsed server version never
                        // prompts.
                        if (serverVerCode > currentVersion) {
                        	
                        	SendApkUpdateMsg(Global.APKUpdateAsk);
                        }
                        
                                              
                	} 
                	else  
                	{						
                		Log.e("windroyemate", "InputStream is null.");
                	}  
                } catch (Exception e) {  
                    Log.e("windroyemate", "GetServerVer: "+ e.toString());  
                } finally {
                	// Runs on every path, including the early return, so the client's connections
                	// are released.
                	httpClient.getConnectionManager().shutdown();
                }
            }  
        }.start();  
    } 
    
    /**
     * Stays -1 unless a line parses, so without one it is never greater than the installed
     * version.
     */
    private int serverVerCode = -1;
    private int currentVersion;
    /**
     * Message order on success is Init (progress maximum), then one Downloading message per chunk
     * of up to 1024 bytes, then Complete. For example, a 3,000,000-byte file sends about 2930
     * Downloading messages. An unknown or zero length or any exception sends Error instead.
     */
    public void DownServerAPK(final String url) {
        new Thread () {            
            @Override  
            public void run() {  
            	HttpClient httpClient = new DefaultHttpClient();
            	FileOutputStream fos = null;
                try {  
            		HttpGet get = new HttpGet(url);
            		HttpResponse response = httpClient.execute(get);
            		HttpEntity entity = response.getEntity();
            		InputStream is = entity.getContent();
            		apkFileSize = entity.getContentLength();
                	
                	// A known size is required because the progress bar needs a maximum.
                	if(apkFileSize <= 0){
                		Log.e("windroyemate", "Unable to get apk file size.");
                		SendApkUpdateMsg(Global.APKUpdateDownloadError);
                		return;
                	}
                                	
                	if (is != null) {    
                		
                		SendApkUpdateMsg(Global.APKUpdateInit);                		
                		
                		File apkFile = new File(Environment.getExternalStorageDirectory(),Global.UpdateServerAPK);  
                		// Any earlier download is deleted so the new file starts empty.
                		if (apkFile.exists()) {
                			apkFile.delete();
                		}
                        fos = new FileOutputStream(apkFile);   
                        byte[] b = new byte[1024];  
                        int charb = -1;  
                        apkDownLoadSize = 0;  
                        
                        while((charb = is.read(b))!= -1)
                		{
                			fos.write(b, 0, charb);  
                            
                			apkDownLoadSize += charb;  
                            
                			SendApkUpdateMsg(Global.APKUpdateDownloading);  
                		}
                        
                        fos.flush();                           
                          
                              
                        // 关闭文件输出流   
                        if (fos != null) {  
                            fos.close();  
                        }  
                        
                        SendApkUpdateMsg(Global.APKUpdateDownloadComplete);                        
                                              
                	} 
                	else  
                	{						
						Log.e("windroyemate", "InputStream is null.");
					}  
                } catch (Exception e) {  
                    Log.e("windroyemate", "DownServerAPK: "+ e.toString());  
                    SendApkUpdateMsg(Global.APKUpdateDownloadError);
                } finally {
                	// Releases the HTTP connections and closes the output stream on every path,
                	// including after an error; a failing close is only logged.
                	httpClient.getConnectionManager().shutdown();
                	try {
                		if (fos != null) {
                			fos.close();
                		}
                	} catch (Exception e) {
                		Log.e("windroyemate", "DownServerAPK: "+ e.toString());
                	}
                }
            }  
        }.start();  
	}
    
    
    
}
