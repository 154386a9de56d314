/*
 * Carries touch input and remote-control commands to a TCP peer and receives the peer's app list,
 * as a single shared worker thread with its own Looper. The handler turns each posted command into
 * text and writes it as a one-byte length followed by the bytes. A separate reader thread parses
 * frames of the same shape, rebuilds feApkList and tells the UI when the list ends. The reader
 * fills feApkList and buffer, while the handler searches that list to set currentApk. Connect
 * posts only after run has created the handler, and run first tries to connect with whatever
 * address is already set.
 */
package com.talsatia.mobile;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class TouchThread extends Thread {
	
	private static TouchThread instance = null;
	private Handler handler = null;
	private Handler uiHandler = null;
	private String ipAddress = null;
	private int port;
	private Socket socket = null;
	private InputStream input = null;
	private OutputStream writer = null;
	/**
	 * Holds the header value of the current frame; the item logs print this value.
	 */
	private int length = 0;
	/**
	 * Receive buffer for frame text and item fields. It is replaced by a larger array when an icon
	 * needs more room and never shrinks afterwards.
	 */
	private byte[] buffer = new byte[200];
	/**
	 * The reader thread fills this list, and GetFEApkList returns the same list object.
	 */
	private List<FEApkItem> feApkList = new ArrayList<FEApkItem>();
	private FEApkItem currentApk = null;
	
	public static TouchThread GetInstance() {
		if (instance == null) {
			instance = new TouchThread();
		}
		return instance;
	}
	
	public FEApkItem GetCurrentApkInfo() {
		return currentApk;
	}
	
	public List<FEApkItem> GetFEApkList() {
		return feApkList;
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public void SetUIHandler(Handler handler) {
		this.uiHandler = handler;
	}
	
	public void Connect(String ip, int port) {
		this.ipAddress = ip;
		this.port = port;
		// 2000: connect on the worker thread
		SendThreadMessage(Global.Connect_CMD, null);
	}
	
	public boolean isConnected() {
		return (socket == null ? false : socket.isConnected());
	}
	
	private void SendUIMessage(int cmd, Object obj) {
		try {
			if (uiHandler != null) {
				Message msg = new Message();
				msg.obj = obj;
				msg.what = cmd;
				uiHandler.sendMessage(msg);
				Log.e("windroyemate", "TouchThread sendUIMessage cmd: " + cmd);
			}
		} catch (Exception e) {
			Log.e("windroyemate", "TouchThread sendUIMessage: " + e.toString());
		}
	}
	
	public void SendThreadMessage(int cmd, Object obj) {
		try {
			if (handler != null) {
				Message msg = new Message();
				msg.obj = obj;
				msg.what = cmd;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			Log.e("windroyemate", "TouchThread sendThreadMessage: " + e.toString());
		}
	}
	
	private void InitSocket() {
		try {
			// Does nothing while a socket exists. CloseSocket nulls the field, so the next Connect
			// reconnects.
			if (socket == null) {
				socket = new Socket();
				socket.setTcpNoDelay(true);
				SocketAddress socketAddress = new InetSocketAddress(ipAddress, port);
				socket.connect(socketAddress, Global.TIMEOUT);
				input = socket.getInputStream();
				writer = socket.getOutputStream();
				// The four-byte tag tells the peer that this connection carries touch commands.
				writer.write("TOCH".getBytes(), 0, "TOCH".length());
				Log.e("windroyemate", "TouchThread InitSocket write TOCH");
				new Thread(runnable).start();
				// 1: connect success
				SendUIMessage(Global.ConnectSuccess_CMD, null);
				Log.e("windroyemate", "TouchThread InitSocket SendUIMessage ConnectSuccess_CMD.");
			}
		} catch (Exception e) {
			Log.e("windroyemate", "TouchThread ConnectFail_CMD: " + e.toString());
			// 0: connect failed
			SendUIMessage(Global.ConnectFail_CMD, null);
		}
	}
	
	public void CloseSocket() {
		try {
			if (socket != null) {
				socket.close();
				socket = null;
				Log.e("windroyemate", "TouchThread CloseSocket end");
			}
		} catch (Exception e) {
			Log.e("windroyemate", "TouchThread CloseSocket: " + e.toString());
		}
	}
	
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				while(true) { 
					// Reads the frame header, one byte giving the text length. End of stream (-1)
					// closes the socket and ends the reader.
					length = input.read(buffer, 0, 1); 
					if (length <= 0) {
						CloseSocket();
						return;
					}
					// The byte is signed, so only 1 to 127 gives a usable length. Zero closes the
					// socket, and a negative value makes RecvGivenLengthData throw, which ends the
					// reader through the catch.
					length = buffer[0];
					if (length == 0) {
						CloseSocket();
						return;
					}
					RecvGivenLengthData(length);
					String str = new String(buffer, 0, length, "UTF-8");
					
					// The count marker starts a fresh list; the count value itself is not read.
					if (str != null && str.startsWith("apkLstCount")) {
						feApkList.clear();
						Log.e("windroyemate", "apkLstCount");
					} else if (str != null && str.startsWith("apkItem:")) {
						// apkItem:<appName len>:<pkgName len>:<activity len>:<icon len>
						String[] apks = str.split(":");
						// The four fields after the tag are byte counts for payloads that follow
						// the frame, read in order. Example: apkItem:5:11:20:3000 reads 5, 11 and
						// 20 bytes of text, then swaps in a 3000-byte buffer for the icon.
						if (apks != null && apks.length == 5) {
							RecvGivenLengthData(Integer.parseInt(apks[1]));
							String apkAppName = new String(buffer, 0, Integer.parseInt(apks[1]), "UTF-8");
							Log.e("windroyemate", "apkAppName : " + apkAppName + "  length = " + length);
							RecvGivenLengthData(Integer.parseInt(apks[2]));
							String apkPkgName = new String(buffer, 0, Integer.parseInt(apks[2]), "UTF-8");
							Log.e("windroyemate", "apkPkgName : " + apkPkgName + "  length = " + length);
							RecvGivenLengthData(Integer.parseInt(apks[3]));
							String apkLaunchableActivity = new String(buffer, 0, Integer.parseInt(apks[3]), "UTF-8");
							Log.e("windroyemate", "launchableActivity : " + apkLaunchableActivity + "  length = " + length);
							
							// an icon may be larger than the buffer that the texts share
							if (Integer.parseInt(apks[4]) > buffer.length) {
								buffer = new byte[Integer.parseInt(apks[4])];
							}
							RecvGivenLengthData(Integer.parseInt(apks[4]));
							FEApkItem item = new FEApkItem(apkAppName,apkPkgName,apkLaunchableActivity);
							// Decodes the icon from the start of the buffer, where
							// RecvGivenLengthData placed its bytes.
							item.setBitmap(BitmapFactory.decodeByteArray(buffer, 0, Integer.parseInt(apks[4])));
							feApkList.add(item);
						}
					} else if (str != null && str.startsWith("apkLstEnd")) {
						Log.e("windroyemate", "apkLstEnd");
						// 1024: apk list complete
						SendUIMessage(Global.FEAppListChange_CMD, null);
					}
				} 
			} catch (Exception e) {
				// Any parse or read failure ends the reader thread and reports the text to the UI;
				// the socket is left as it is.
				Log.e("windroyemate", "TouchThread " + "runnable" + e.toString());
				SendUIMessage(Global.TouchErrorMsg_CMD, "TouchThread runnable: " + e.toString());
			}
		}
	};
	
	/**
	 * Reads exactly wantRecvLength bytes into buffer from index 0, looping because one read may
	 * return fewer bytes. A length outside 0 to buffer.length throws before any read. An
	 * IOException or end of stream becomes an IllegalStateException. Zero reads nothing.
	 */
	private void RecvGivenLengthData(int wantRecvLength) {
		if (wantRecvLength < 0 || wantRecvLength > buffer.length) {
			throw new IndexOutOfBoundsException("TouchThread invalid data length: " + wantRecvLength);
		}
		int recvLength=0;
		for (int tempLength = 0; tempLength < wantRecvLength; tempLength += recvLength) {
			try{
				recvLength = input.read(buffer, tempLength, wantRecvLength - tempLength);
			} catch (IOException e){
				e.printStackTrace();
				recvLength = -1;
			}
			if (recvLength < 0) {
				throw new IllegalStateException("TouchThread connection closed while reading data");
			}
		}
	}
	
	public void run() {
		Looper.prepare();
		InitSocket();
		handler = new Handler() {
            public void handleMessage(Message msg) {
            	try {
            		String info="";
            		byte b[] = new byte[1];
            		// Touch messages carry int[]{id, x, y}. For example, {0,120,340} becomes
            		// td:0:120:340, which is 12 bytes and is sent after a length byte of 12.
            		if (msg.what == Global.TouchDown_CMD){
            			info = "td:"+ ((int[])msg.obj)[0] + ":" + ((int[])msg.obj)[1] + ":" + ((int[])msg.obj)[2];
					} else if (msg.what == Global.TouchUp_CMD){
						info = "tu:"+ ((int[])msg.obj)[0] + ":" + ((int[])msg.obj)[1] + ":" + ((int[])msg.obj)[2];
					} else if (msg.what == Global.FEBack_CMD){
						info = "bk" ;
					} else if (msg.what == Global.FEHome_CMD){
						info = "hm" ;
					} else if (msg.what == Global.FERecentApp_CMD){
						info = "ra" ;
					} else if (msg.what == Global.GetFEAppList_CMD){
						info = "feApplst" ;
					} else if (msg.what == Global.Connect_CMD){
						// Connecting writes nothing here; the check below skips the write for this
						// command.
						InitSocket();
					} else if (msg.what == Global.TouchPadSize_CMD){
						// The object is a two-int array, sent as pd:first:second.
						info = "pd:"+ ((int[])msg.obj)[0] + ":" + ((int[])msg.obj)[1];
					} else if (msg.what == Global.FERunApk_CMD){
						info = "runApk:"+ msg.obj ;
						// The object must split on ':' into exactly three parts, and the second
						// part is matched against package names in feApkList.
						String strRunApk[] = ((String)msg.obj).split(":");
						
						// Replaced before the search, so when no item matches, GetCurrentApkInfo
						// returns an empty item rather than the previous app. On a match the
						// bitmap reference is shared with the list item.
						currentApk = new FEApkItem();
						if (strRunApk != null && strRunApk.length == 3) {
							for (int i = 0; i < feApkList.size(); i++) {
								if (feApkList.get(i).getPkgName().equals(strRunApk[1])) {
									currentApk.setAppName(feApkList.get(i).getAppName());
									currentApk.setPkgName(feApkList.get(i).getPkgName());
									currentApk.setLaunchableActivity(feApkList.get(i).getLaunchableActivity());
									currentApk.setBitmap(feApkList.get(i).getBitmap());
									Log.e("windroyemate", "TouchThread currentApk appName: " + currentApk.getAppName());
									break;
								}
							}
						}
					} else if (msg.what == Global.FEFullScreen_CMD){
						info = "feFullScn" ;
					} else if (msg.what == Global.FEAutoCapture_CMD){
						info = "feCapture" ;
					} else if (msg.what == Global.FEVolumeup_CMD){
						info = "volumeup" ;
					}  else if (msg.what == Global.FEVolumedown_CMD){
						info = "volumedown" ;
					} else if (msg.what == Global.FEIME_CMD){
						info = "ime:"+msg.obj ;
					}
            		// every command except connect is sent as a one-byte length followed by the text
            		if (msg.what != Global.Connect_CMD) {
            			b[0] = (byte) info.getBytes("UTF-8").length;
            			writer.write(b, 0, 1);
						writer.write(info.getBytes("UTF-8"), 0, info.getBytes("UTF-8").length);
            		}
				} catch (Exception e) {
					Log.e("windroyemate", "TouchThread " + "run: " + e.toString());
					// Write or cast failures reach the UI as text, and the Looper keeps running.
					SendUIMessage(Global.TouchErrorMsg_CMD, "TouchThread run: " + e.toString());
				}
            }
        };
        Looper.loop();
	}
}
