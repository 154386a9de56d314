/*
 * A looper thread that owns the UDP socket on Global.UDP_PORT used to discover peers and announce
 * this device. run creates the socket, starts a separate blocking receive loop, then serves
 * InitUDP, NoticeOnline and NoticeOffline messages through its own handler. Online and offline
 * notices are broadcast as "online\n" and "offline\n" to Global.BroadcastAddr. The receive loop
 * adds each newly seen "fe" announcement to feList as "name(ip)" and reports it to the UI handler
 * with FEListChange_CMD. Socket setup outcomes reach the UI as InitUDPSuccess_CMD or
 * InitUDPError_CMD.
 */
package com.talsatia.mobile;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class BroadcastThread extends Thread {
	
	/**
	 * Created lazily by GetInstance, which does not start the thread; messages sent before run has
	 * built the handler are silently dropped.
	 */
	private static BroadcastThread instance = null;
	private Handler handler = null;
	private Handler uiHandler = null;

	private DatagramSocket udpSocket = null;
	private DatagramPacket udpResPacket = null;
	
	private byte[] recvBuffer = new byte[1024];

	private String recvcontent = "";
	
	/**
	 * Written by the receive thread, cleared by StartListen, and handed out by reference from
	 * GetFEList.
	 */
	private List<String> feList = new ArrayList<String>();
	
	public static BroadcastThread GetInstance() {
		if (instance == null) {
			instance = new BroadcastThread();
		}
		return instance;
	}
	
	public List<String> GetFEList() {
		return feList;
	}
	
	public Handler getHandler() {
		return this.handler;
	}
	
	public void SetUIHandler(Handler uiHandler){
		this.uiHandler = uiHandler;
	}
		
	/**
	 * Clearing first means every peer still announcing is reported again. The socket is bound but
	 * never connect()ed, so isConnected returns false and this posts InitUDP_CMD. InitSocket then
	 * answers InitUDPSuccess_CMD if the socket already exists.
	 */
	public void StartListen(){
		feList.clear();
		if (!isConnected()) {
			SendThreadMessage(Global.InitUDP_CMD, null);	
		} else {
			SendUIMessage(Global.InitUDPSuccess_CMD, null);	
		}
	}
	
	private boolean isConnected() {
		if (udpSocket == null) {
			return false;
		} else {
			return udpSocket.isConnected();
		}
	}
	
	private void SendUIMessage(int cmd, Object obj) {
		try {
			if (uiHandler != null) {
				Message msg = new Message();
				msg.obj = obj;
				msg.what = cmd;
				uiHandler.sendMessage(msg);		
			}
		} catch(Exception ex) {
			Log.e("windroyemate", "BroadcastThread sendUIMessage: " + ex.toString());
		}
	}
	
	private void SendThreadMessage(int cmd, Object obj) {
		try {
			if (handler != null) {
				Message msg = new Message();
				msg.obj = obj;
				msg.what = cmd;
				handler.sendMessage(msg);		
			}
		} catch(Exception ex) {
			Log.e("windroyemate", "BroadcastThread sendThreadMessage: " + ex.toString());
		}
	}
	
	/**
	 * The socket and its receive thread are created only once; later calls just report success
	 * again. A bind failure such as the port being in use reports InitUDPError_CMD.
	 */
	private void InitSocket() {
		try {
			if (udpSocket == null) {
				udpSocket = new DatagramSocket(Global.UDP_PORT);
				// receive blocks, so it runs on its own thread to keep this looper free to send
				// broadcasts.
				new Thread(runnable).start();
				
				SendUIMessage(Global.InitUDPSuccess_CMD, null);	
			} else {
				SendUIMessage(Global.InitUDPSuccess_CMD, null);
			}
		}
		catch (Exception ex) {
			SendUIMessage(Global.InitUDPError_CMD, null);	
			Log.e("windroyemate", "InitSocket: " + ex.toString());			
		}
	}
	
	public void CloseSocket(){
		try {
			if (udpSocket != null) {
				udpSocket.close();
				udpSocket = null;
			}
		}
		catch (Exception ex) {
			Log.e("windroyemate", ex.toString());
		}
	}
	
	/**
	 * If udpSocket is still null, the resulting exception is caught by the generic handler and
	 * logged, and nothing is sent.
	 */
	public void sendUdpData(String sendStr, InetAddress sendto, int sendPort) {
		try {			
			byte[] content = sendStr.getBytes();			
			DatagramPacket packet = new DatagramPacket(content, content.length, sendto, sendPort);
			udpSocket.send(packet);			        
		} catch (UnsupportedEncodingException ex) {
			Log.e("windroyemate", "sendUdpData UnsupportedEncodingException: " + ex.toString());
		} catch(IOException ex) {
			Log.e("windroyemate", "sendUdpData IOException: " + ex.toString());
		} catch (Exception ex) {
			Log.e("windroyemate", "sendUdpData error: " + ex.toString());
		}
	}
		
	public void NoticeOnline() {		
		SendThreadMessage(Global.NoticeOnline_CMD, null);	
	}
	
	public void NoticeOffline() {		
		SendThreadMessage(Global.NoticeOffline_CMD, null);	
	}
	
	Runnable runnable = new Runnable() {
		public void run() {
			try {
				while(true) {
					try {
						if (udpResPacket == null) {
							udpResPacket = new DatagramPacket(recvBuffer, recvBuffer.length);
						}
						udpSocket.receive(udpResPacket);
					}
					catch(IOException ex) {
						// A receive failure, including the socket being closed by CloseSocket,
						// ends the loop and this receive thread for good.
						if (udpResPacket != null) {
							udpResPacket = null;
						}
						if(udpSocket != null) {
							udpSocket.close();
						}
						
						Log.e("windroyemate","BroadcastThread stop!");
						return;
					}
					
					if (udpResPacket.getLength() == 0) {
						Log.i("windroyemate", "Receive upd data null!");
						continue;
					}			
										
					// the datagram is UTF-8 text
					recvcontent = new String(recvBuffer, 0, udpResPacket.getLength(), "UTF-8");			
					// Example: "fe:Lab\n" loses its newline, splits into ["fe", "Lab"], and
					// becomes the entry "Lab(" + sender address + ")".
					if (recvcontent.startsWith("fe") && recvcontent.endsWith("\n")) {
						recvcontent = recvcontent.substring(0, recvcontent.length() - 1);
						
						String[] args = recvcontent.split(":");
						String feEntry = args[1]+"("+udpResPacket.getAddress().getHostAddress()+")";
						// Repeated announcements from the same name and address are ignored, so
						// the UI gets one FEListChange_CMD per peer.
						if (!feList.contains(feEntry)) {
							feList.add(feEntry);
							
							SendUIMessage(Global.FEListChange_CMD, feEntry);	
						}
					}			
				}
			}
			catch(Exception e) {
				Log.e("windroyemate", "BroadcastThread listening: " + e.toString());			
			}
		}
	};
	
	public void run() {		
		// Handler() binds to the current thread's looper, so prepare must come before the handler
		// is created.
		Looper.prepare();
		
		// The handler is assigned only after InitSocket returns, so SendThreadMessage calls made
		// before then find it null and are dropped.
		InitSocket();
		
		handler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					if (msg.what == Global.NoticeOnline_CMD) {
						String cmd = "online\n";
						try {
							// The broadcast address is resolved on every notice; a resolution
							// failure is only logged.
							InetAddress broadcastAddr = InetAddress.getByName(Global.BroadcastAddr);											
							sendUdpData(cmd, broadcastAddr, Global.UDP_PORT);
						} catch (UnknownHostException ex) {
							Log.e("windroyemate", cmd+": "+ex.toString());	
						}
					} else if (msg.what == Global.NoticeOffline_CMD) {
						String cmd = "offline\n";
						try {
							InetAddress broadcastAddr = InetAddress.getByName(Global.BroadcastAddr);													
							sendUdpData(cmd, broadcastAddr, Global.UDP_PORT);
						} catch (UnknownHostException ex) {
							Log.e("windroyemate", cmd+": "+ex.toString());	
						}	
					} else if (msg.what == Global.InitUDP_CMD) {	
						InitSocket();
					}
				}catch(Exception ex) {
					Log.e("windroyemate", "BroadcastThread run: " + ex.toString());							
				}	
			}
		};
		
		// Blocks here, dispatching handler messages until the looper quits.
		Looper.loop();
	}
}
