/*
 * A looper thread that keeps a TCP connection to ipAddress:port for screen-capture traffic. The
 * handler turns commands into frames of one length byte followed by UTF-8 text. A separate reader
 * thread parses frames of the same shape coming back. For image headers it reads the payload into
 * one of two Global buffers and hands it to FERendererThread with ConvertImage_CMD. For version
 * headers it stores the text and notifies the UI. StartTimer and StopTimer toggle captureFlag,
 * which suppresses manual and touch-up captures. A network failure closes the socket and sends
 * TouchErrorMsg_CMD to the UI handler.
 */
package com.talsatia.mobile;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class CaptureThread extends Thread {
	
	private static CaptureThread instance = null;
	private Handler handler = null;
	private Handler uiHandler = null;

	private String ipAddress = null;
	private int port;
	
	private Socket socket = null;
	private InputStream input = null;
	private OutputStream writer = null;
	
	private int length = 0;
	/**
	 * Holds each incoming text header; the header's length comes from the single byte read into
	 * buffer[0] just before it.
	 */
	private byte[] buffer = new byte[200];

	private Bitmap feCaptureBitmap = null;
	
	/**
	 * Sent at the moment the start command is built, so a rate of 5 produces "startCapture:5".
	 */
	private int captureRate = 0;
	
	/**
	 * True between StartTimer and StopTimer; meanwhile SendThreadMessage drops FEManualCapture_CMD
	 * and SendTouchUpCaptureCmd does nothing.
	 */
	private boolean captureFlag = false;
	
	private boolean touchUpCapture = false;
	
	private String feVersion = "";
	
	public static CaptureThread GetInstance() {
		if (instance == null) {
			instance = new CaptureThread();
		}
		return instance;
	}
	
	public Bitmap GetFECaptureBitmap() {
		return feCaptureBitmap;
	}
	
	public Handler getHandler() {
		return this.handler;
	}
	
	public void SetUIHandler(Handler uiHandler){
		if (this.uiHandler == null) {
			Log.e("windroyemate","CaptureThread uiHandler is null.");
		}
		this.uiHandler = uiHandler;
	}
	
	public int GetAutoCaptureRate() {
		return captureRate;
	}
	
	public void SetAutoCaptureRate(int rate) {
		captureRate = rate;
		
		Log.e("windroyemate","CaptureThread SetAutoCaptureRate captureRate = " + rate);
	}
	
	public String GetFEVersion() {
		return feVersion;
	}
	
	public void SetFEVersion(String version) {
		feVersion = version;
	}
	
	public void SetTouchUpCapture(boolean enable) {
		touchUpCapture = enable;
	}
	
	public boolean GetTouchUpCapture() {
		return touchUpCapture;
	}
	
    /**
     * Posts onto this thread's handler with a 500 ms delay, so it needs run to have created the
     * handler; if not, the exception is caught and logged.
     */
    public void SendTouchUpCaptureCmd() {
    	try {
	    	if (touchUpCapture && !captureFlag) {
	    		handler.postDelayed(new Runnable() {  
	                @Override  
	                public void run() {  
	                	SendThreadMessage(Global.TouchUpCapture_CMD, null); 
	                }
	            }, 500);  
	    	}
    	}catch(Exception ex) {
			Log.e("windroyemate", "CaptureThread SendTouchUpCaptureCmd: " + ex.toString());							
		}
    }
	
	public void StartTimer(){
		try {
			captureFlag = true;
			SendThreadMessage(Global.FEStartCapture_CMD, null);
        } catch(Exception ex) {
			Log.e("windroyemate", "CaptureThread StartTimer: " + ex.toString());
		}
	}
	
	public void StopTimer(){
		try {
			captureFlag = false;
			SendThreadMessage(Global.FEStopCapture_CMD, null);
			
			Log.e("windroyemate","CaptureThread StopTimer.");
        } catch(Exception ex) {
			Log.e("windroyemate", "CaptureThread StopTimer: " + ex.toString());
		}
	}
	
	/**
	 * The address is stored before the message is posted, because InitSocket reads it on the
	 * looper thread; InitSocket does nothing while a socket exists, so reconnecting needs
	 * CloseSocket first.
	 */
	public void Connect(String ip, int port) {	
		ipAddress = ip;
		this.port = port;	
		SendThreadMessage(Global.Connect_CMD, null);		
	}
	
	private void SendUIMessage(int cmd, Object obj) {
		try {
			if (uiHandler != null) {
				Message msg = new Message();
				msg.obj = obj;
				msg.what = cmd;
				uiHandler.sendMessage(msg);				
				Log.e("windroyemate", "CaptureThread sendUIMessage -----------cmd: " + cmd);
			} else {
				Log.e("windroyemate", "CaptureThread uiHandler is ------------- null, cmd = " + cmd);
			}
		} catch(Exception ex) {
			Log.e("windroyemate", "CaptureThread sendUIMessage: " + ex.toString());
		}
	}

	public void SendThreadMessage(int cmd, Object obj) {
		try {
			// manual capture requests are dropped while the timer capture runs
			if (!(cmd == Global.FEManualCapture_CMD && captureFlag)) {
				if (handler != null) {
					Message msg = new Message();
					msg.obj = obj;
					msg.what = cmd;
					handler.sendMessage(msg);
				}
			}
		} catch(Exception ex) {
			Log.e("windroyemate", "CaptureThread sendThreadMessage: " + ex.toString());
		}
	}
	
	/**
	 * Order matters: connect with Global.TIMEOUT, send the "CAPT" greeting, start the reader, then
	 * report ConnectSuccess_CMD. Any failure along the way reports ConnectFail_CMD.
	 */
	private void InitSocket() {
		try {
			if (socket == null) {
				socket = new Socket();
				socket.setTcpNoDelay(true);					
				SocketAddress socketAddress = new InetSocketAddress(ipAddress, port);						
				socket.connect(socketAddress, Global.TIMEOUT);
				input = socket.getInputStream();		
				writer = socket.getOutputStream();
				// The four greeting bytes go out without the length byte that every later command
				// carries.
				writer.write(("CAPT").getBytes(), 0, ("CAPT").length());
				
				Log.e("windroyemate","CaptureThread InitSocket write CAPT");
				// The reader starts only after input is assigned, since its first action is
				// input.read.
				new Thread(runnable).start();
				
				SendUIMessage(Global.ConnectSuccess_CMD, null);	
				
				Log.e("windroyemate","CaptureThread InitSocket SendUIMessage ConnectSuccess_CMD.");
			}
		}
		catch (Exception ex) {
			Log.e("windroyemate", "CaptureThread ConnectFail_CMD: " + ex.toString());			
			SendUIMessage(Global.ConnectFail_CMD, null);	
		}
	}
	
	/**
	 * Closing makes a pending read in the reader thread fail. The reader's catch then calls
	 * CloseSocket again, a no-op once socket is null, and also sends TouchErrorMsg_CMD.
	 */
	public void CloseSocket(){
		try {
			if (socket != null) {
				socket.close();	
				socket = null;
				
				Log.e("windroyemate","CaptureThread ----------------------CloseSocket end");
			}
		}
		catch (Exception ex) {
			Log.e("windroyemate", "CaptureThread CloseSocket: " + ex.toString());
		}
	}
	
	/**
	 * A single read may return fewer bytes than asked, so it loops. For example, 20 bytes arriving
	 * as 12 then 8 are read at offsets 0 and 12. A return of -1 raises EOFException.
	 */
	private void RecvGivenLengthData(int length) throws IOException {
		int rcvTotalLength = 0;
		int rcvLength = 0;
		
		while(rcvTotalLength < length){
			try {
				rcvLength = input.read(buffer, rcvTotalLength, length - rcvTotalLength);
			} catch (IOException ex) {			
				ex.printStackTrace();
				throw ex;
			}
			if (rcvLength < 0) {
				throw new EOFException("CaptureThread connection closed while reading data");
			}
			
			rcvTotalLength += rcvLength;
		}
	}
	
	/**
	 * Same loop as above, but fills the caller's array, used for image payloads.
	 */
	private void RecvGivenLengthData(byte[] contentBuf, int length) throws IOException {
		int rcvTotalLength = 0;
		int rcvLength = 0;
		
		while(rcvTotalLength < length){
			try {
				rcvLength = input.read(contentBuf, rcvTotalLength, length - rcvTotalLength);
			} catch (IOException ex) {			
				ex.printStackTrace();
				throw ex;
			}
			if (rcvLength < 0) {
				throw new EOFException("CaptureThread connection closed while reading data");
			}
			
			rcvTotalLength += rcvLength;
		}
	}
	
	Runnable runnable = new Runnable() {
		public void run() {			
			try {			
				
				while(true) {					
					// Each frame starts with one byte giving the header length; end of stream or
					// zero ends the reader.
					length = input.read(buffer, 0, 1);	
					if (length <= 0) {
						Log.e("windroyemate","---------111111111111------CaptureThread recv length: " + length);
						CloseSocket();
						SendUIMessage(Global.TouchErrorMsg_CMD, "CaptureThread recv length zero");
						return;
					}
					
					// Example: a byte of 18 followed by "feAutoCapture:4096" (18 characters) means
					// a 4096-byte image payload follows.
					length = buffer[0];
					if (length == 0) {
						Log.e("windroyemate","---------------CaptureThread recv length: " + length);
						CloseSocket();
						SendUIMessage(Global.TouchErrorMsg_CMD, "CaptureThread recv length zero");
						return;
					}
					
					RecvGivenLengthData(length);
					
					// read the text header
					String content = new String(buffer,0,length,"UTF-8");	
					
					if (content != null && (content.startsWith("feAutoCapture:") || content.startsWith("feManualCapture:") 
							|| content.startsWith("touchUpCapture:") )) {
						String[] args = content.split(":");
						if (args != null && args.length == 2) {
							// A payload larger than imageBitBuffer is still read into a throwaway
							// array, so the stream stays aligned on the next header.
							if(Integer.parseInt(args[1]) > Global.imageBitBuffer.length) {
								byte[] contentBuf = new byte[Integer.parseInt(args[1])];
								RecvGivenLengthData(contentBuf, Integer.parseInt(args[1]));
								Log.e("windroyemate","---------------------too big "+Integer.parseInt(args[1]));
							} else {
								// bufIndex picks the buffer to fill, and imageFlag marks the
								// buffer last handed to the renderer, with -1 allowing a hand-off.
								// Starting from bufIndex 0 and imageFlag -1, a frame fills
								// imageBitBuffer, then sets imageFlag to 0 and bufIndex to 1. The
								// next frame fills imageBuffer, but imageFlag is 0, so there is no
								// hand-off and bufIndex stays 1.
								if (Global.bufIndex==0 && (Global.imageFlag==-1 || Global.imageFlag!=0)) {
									Global.imageBitBufferLength = Integer.parseInt(args[1]);
									RecvGivenLengthData(Global.imageBitBuffer, Global.imageBitBufferLength);
									if(Global.imageFlag==-1) {
										Global.imageFlag = 0;
										FERendererThread.GetInstance().SendThreadMessage(Global.ConvertImage_CMD, null);
										Global.bufIndex = 1;
									}
								} else if (Global.bufIndex==1 && (Global.imageFlag==-1 || Global.imageFlag!=1)) {
									Global.imageBufferLength = Integer.parseInt(args[1]);
									RecvGivenLengthData(Global.imageBuffer, Global.imageBufferLength);
									if(Global.imageFlag==-1) {
										Global.imageFlag = 1;
										FERendererThread.GetInstance().SendThreadMessage(Global.ConvertImage_CMD, null);
										Global.bufIndex = 0;
									}
								}
							}
						} else {
							// Headers that do not split into exactly two ':' fields are skipped.
							continue;
						}
					} else if (content != null && (content.startsWith("feAutoImage:"))) {
						// feAutoImage headers use the same buffer selection and hand-off as the
						// capture headers above.
						String[] args = content.split(":");
						if (args != null && args.length == 2) {
							if(Integer.parseInt(args[1]) > Global.imageBitBuffer.length) {
								byte[] contentBuf = new byte[Integer.parseInt(args[1])];
								RecvGivenLengthData(contentBuf, Integer.parseInt(args[1]));
								Log.e("windroyemate","---------------------too big "+Integer.parseInt(args[1]));
							} else {
								if (Global.bufIndex==0 && (Global.imageFlag==-1 || Global.imageFlag!=0)) {
									Global.imageBitBufferLength = Integer.parseInt(args[1]);
									RecvGivenLengthData(Global.imageBitBuffer, Global.imageBitBufferLength);
									if(Global.imageFlag==-1) {
										Global.imageFlag = 0;
										FERendererThread.GetInstance().SendThreadMessage(Global.ConvertImage_CMD, null);
										Global.bufIndex = 1;
									}
								} else if (Global.bufIndex==1 && (Global.imageFlag==-1 || Global.imageFlag!=1)) {
									Global.imageBufferLength = Integer.parseInt(args[1]);
									RecvGivenLengthData(Global.imageBuffer, Global.imageBufferLength);
									if(Global.imageFlag==-1) {
										Global.imageFlag = 1;
										FERendererThread.GetInstance().SendThreadMessage(Global.ConvertImage_CMD, null);
										Global.bufIndex = 0;
									}
								}
							}
						} else {
							continue;
						}
					} else if (content != null && (content.startsWith("feVersion:"))) {
						String[] args = content.split(":");
						if (args != null && args.length == 2) {
							Log.e("windroyemate","CaptureThread feVersion: " + args[1]);
							// The version is stored before the UI is notified, so GetFEVersion
							// already returns it when FEGetVersionResp_CMD arrives.
							SetFEVersion(args[1]);					
							SendUIMessage(Global.FEGetVersionResp_CMD, args[1]);	
						} else {
							continue;
						}
					}

					// Runs after the payload is read; only manual and touch-up captures also
					// notify the UI, while auto captures rely on the renderer hand-off alone.
					if (content != null && content.startsWith("feManualCapture:")) {
						SendUIMessage(Global.FEManualCaptureUpdate_CMD, null);
					} else if (content != null && content.startsWith("touchUpCapture:")) {
						SendUIMessage(Global.TouchUpCaptureUpdate_CMD, null);
					}
				}			
			}
			catch(Exception ex) {
				// Any exception here, such as a closed socket or a non-numeric size, ends the
				// reader thread; closing the socket forces a new Connect.
				Log.e("windroyemate", "feCapture runnable:" + ex.toString());	
				
				CloseSocket();
				
				SendUIMessage(Global.TouchErrorMsg_CMD, "networks exception: " + ex.toString());
			}						
		}
	};
	
	public void run() {		
		Looper.prepare();
		
		InitSocket();
		
		handler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					String info = "";
					// Every outgoing command is one length byte followed by the UTF-8 text of
					// info.
					byte[] length = new byte[1];

					if (msg.what == Global.Connect_CMD) {
						InitSocket();
					} else if (msg.what == Global.FEAutoCapture_CMD) {
						info = "feAutoCapture";
					} else if (msg.what == Global.FEManualCapture_CMD) {
						info = "feManualCapture";
					} else if (msg.what == Global.TouchUpCapture_CMD) {
						info = "touchUpCapture";
					} else if (msg.what == Global.FEGetVersion_CMD) {
						info = "feVersion";
					} else if (msg.what == Global.FEStartCapture_CMD) {
						info = "startCapture:"+captureRate;
					} else if (msg.what == Global.FEStopCapture_CMD) {
						info = "stopCapture";
					}					

					// Connect_CMD was handled above. Any other what value sends a frame, and one
					// not listed leaves info empty, sending just a zero length byte.
					if (msg.what != Global.Connect_CMD) {
						Log.e("windroyemate", "CaptureThread run cmd : " + info);	
						length[0] = (byte)info.getBytes("UTF-8").length;
						writer.write(length,0,1);
						// Writes happen on this looper thread while the reader thread reads, so
						// the two directions of the socket are used by different threads.
						writer.write((info).getBytes("UTF-8"), 0, info.getBytes("UTF-8").length);
					}
				}catch(Exception ex) {
					Log.e("windroyemate", "CaptureThread run: " + ex.toString());
					
					SendUIMessage(Global.TouchErrorMsg_CMD, "CaptureThread run: " + ex.toString());
				}
			}
		};
		
		Looper.loop();
	}
}
