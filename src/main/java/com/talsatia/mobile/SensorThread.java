/*
 * Streams accelerometer readings to a TCP peer and receives screen rotation from it, as a single
 * shared worker thread with its own Looper. The sensor listener posts cloned readings to the
 * handler. The handler formats each reading as text and writes it as a one-byte length followed by
 * the bytes. A separate reader thread stores each line it receives in rotationAngle, and the
 * handler uses that value to choose the axis signs. The handler exists only after run has started,
 * so Connect posts nothing before start(); the address it stores is still used by the connect
 * attempt that run makes first.
 */
package com.talsatia.mobile;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Iterator;
import java.util.List;

public class SensorThread extends Thread {
	
	/**
	 * Created lazily without locking, and GetInstance returns the same Thread object on every
	 * call, so start() can be called on it only once.
	 */
	private static SensorThread instance = null;
	private Handler handler = null;
	private Handler uiHandler = null;
	private String ipAddress = null;
	private int port;
	private Socket socket = null;
	private BufferedReader input = null;
	private OutputStream writer = null;
	/**
	 * Holds the last line read from the peer: "0" selects one axis mapping in the handler and any
	 * other text selects the other. The reader thread writes it and the handler thread reads it.
	 */
	private String rotationAngle = "0";
	/**
	 * Together with rotationAngle, this flips the sign of the middle value that the handler sends.
	 */
	private boolean rotationSensor = false;
	/**
	 * Selects the sensor rate: 0 normal, 1 UI, 2 game, 3 fastest. It is read only when
	 * RegisterSensor runs, so a change takes effect only after the listener is registered again.
	 */
	private int accuracy = 0;
	private SensorManager sm;
	
	
	public static SensorThread GetInstance() {
		if (instance == null) {
			instance = new SensorThread();
		}
		return instance;
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public void SetUIHandler(Handler handler) {
		this.uiHandler = handler;
	}
	
	public int GetAccuracy() {
		return accuracy;
	}
	
	public void SetAccuracy(int acc) {
		this.accuracy = acc;
	}
	
	public void Connect(String ip, int port) {
		this.ipAddress = ip;
		this.port = port;
		// 2000: connect on the worker thread
		SendThreadMessage(Global.Connect_CMD, null);
	}
	
	/**
	 * Returns false once CloseSocket has run, because that method nulls the field, and not only
	 * when the connection never formed.
	 */
	public boolean isConnected() {
		return (socket == null ? false : socket.isConnected());
	}
	
	/**
	 * Drops the message without any error when no UI handler has been set.
	 */
	private void SendUIMessage(int cmd, Object obj) {
		try {
			if (uiHandler != null) {
				Message msg = new Message();
				msg.obj = obj;
				msg.what = cmd;
				uiHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			Log.e("windroyemate", "SensorThread sendUIMessage: " + e.toString());
		}
	}
	
	/**
	 * Posts to this thread's own queue. Before run has created the handler, the message is lost.
	 */
	private void SendThreadMessage(int cmd, Object obj) {
		try {
			if (handler != null) {
				Message msg = new Message();
				msg.obj = obj;
				msg.what = cmd;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			Log.e("windroyemate", "SensorThread sendThreadMessage: " + e.toString());
		}
	}
	
	private void InitSocket() {
		try {
			// Does nothing while a socket exists. CloseSocket nulls the field, so the next Connect
			// opens a new connection.
			if (socket == null) {
				socket = new Socket();
				socket.setTcpNoDelay(true);
				SocketAddress socketAddress = new InetSocketAddress(ipAddress, port);
				socket.connect(socketAddress, Global.TIMEOUT);
				input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				writer = socket.getOutputStream();
				// Writes the four-byte tag before anything else, so the peer can tell that this
				// connection carries sensor data.
				writer.write("SENS".getBytes("UTF-8"), 0, "SENS".getBytes("UTF-8").length);
				Log.e("windroyemate", "SensorThread InitSocket write SENS");
				// readLine blocks, so the reader loop gets its own thread; otherwise it would
				// stall the Looper and the sensor writes.
				new Thread(runnable).start();
				// 1: connect success
				SendUIMessage(Global.ConnectSuccess_CMD, null);
				Log.e("windroyemate", "SensorThread InitSocket SendUIMessage ConnectSuccess_CMD.");
			}
		} catch (Exception e) {
			Log.e("windroyemate", "SensorThread ConnectFail_CMD: " + e.toString());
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
			Log.e("windroyemate", "SensorThread CloseSocket: " + e.toString());
		}
	}
	
	public String GetRotation() {
		return rotationAngle;
	}
	
	public void SetRotationSensor(boolean b) {
		rotationSensor = b;
	}
	
	public void RegisterSensor(SensorManager sensorManager) {
		sm = sensorManager;
		RegisterSensor();
	}
	
	/**
	 * Registers the listener only for the first accelerometer in the list, at the rate that
	 * accuracy selects. A value outside 0 to 3 registers nothing but still ends the search.
	 */
	public void RegisterSensor() {
		try {
			if (sm != null) {
				List<Sensor> listSensor = sm.getSensorList(Sensor.TYPE_ALL);
				Sensor s ;
				Iterator<Sensor> it = listSensor.iterator();
				while(it.hasNext()){
					s = it.next();
					if (s.getType() == Sensor.TYPE_ACCELEROMETER) {
	                	if (accuracy == 0) {
	                		sm.registerListener(sensorEventListener, s, SensorManager.SENSOR_DELAY_NORMAL);
	                	} else if (accuracy == 1) {
	                		sm.registerListener(sensorEventListener, s, SensorManager.SENSOR_DELAY_UI);
	                	} else if(accuracy == 2) {
	                		sm.registerListener(sensorEventListener, s, SensorManager.SENSOR_DELAY_GAME);
	                	} else if(accuracy ==3) {
	                		sm.registerListener(sensorEventListener, s, SensorManager.SENSOR_DELAY_FASTEST);
	                	}
	                    break;
	                }
	            }
	        }
		} catch (Exception e) {
			Log.e("windroyemate", "RegisterSensor: " + e.toString());
		}
    }
	
	public void UnRegisterSensor() {
		try {
			if (sm != null) {
				sm.unregisterListener(sensorEventListener);
			}
		} catch (Exception e) {
			Log.e("windroyemate", "UnRegisterSensor: " + e.toString());
		}
    }
	
	SensorEventListener sensorEventListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			// sensor type (1:ACCELEROMETER)
			int type = event.sensor.getType();
				if (type == Sensor.TYPE_ACCELEROMETER) {
					// The copy gives the queued message its own array, independent of the event
					// object that the framework hands over.
					float values[] = event.values.clone();
					// The sensor type doubles as the message code, which the handler tests against
					// TYPE_ACCELEROMETER.
					SendThreadMessage(type, values);
				}
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	Runnable runnable = new Runnable() {
		public void run() {
			try {
				String line = "";
				// Each line is one rotation value. readLine returns null when the peer ends the
				// stream, and the loop then closes the socket. An I/O error is only logged and
				// leaves the socket open.
				while ((line = input.readLine()) != null) {
					rotationAngle = line;
					// 100: rotation changed
					SendUIMessage(Global.NotifyRotation_CMD, line);
				}
				CloseSocket();
				Log.e("windroyemate", "SensorThread read null, execute CloseSocket func, exit");
			} catch (Exception e) {
				Log.e("windroyemate", "SensorThread runnable" + e.toString());
			}
		}
	};
	
	public void run() {
		Looper.prepare();
		// Connects before the handler exists, so readings posted during the attempt are dropped.
		InitSocket();
		handler = new Handler() {
            public void handleMessage(Message msg) {
            	try {
            		// The first field is always -values[1] and the last is values[2]. The middle
            		// field is +values[0] exactly when rotationSensor equals (rotationAngle is
            		// "0"), and -values[0] otherwise. Example: values {1.0, 2.0, 9.8} with
            		// rotationSensor false and angle "0" give "acceleration:-2.0:-1.0:9.8".
            		if (msg.what == Sensor.TYPE_ACCELEROMETER) {
            			String info = "";
            			if (rotationSensor) {
            				if (rotationAngle.equals("0")) {
            					info = "acceleration:"+(-(((float[])msg.obj)[1]))+":"+((((float[])msg.obj)[0]))+":"+(((float[])msg.obj)[2]);
            				} else {
            					info = "acceleration:"+(-(((float[])msg.obj)[1]))+":"+(-(((float[])msg.obj)[0]))+":"+(((float[])msg.obj)[2]);
            				}
            			} else {
            				if (rotationAngle.equals("0")) {
            					info = "acceleration:"+(-(((float[])msg.obj)[1]))+":"+(-(((float[])msg.obj)[0]))+":"+(((float[])msg.obj)[2]);
            				} else {
            					info = "acceleration:"+(-(((float[])msg.obj)[1]))+":"+((((float[])msg.obj)[0]))+":"+(((float[])msg.obj)[2]);
            				}
            			}
            			// The text length goes out as a single byte ahead of the text; the example
            			// above sends 26 and then its 26 bytes.
            			byte[] length = {(byte) info.getBytes("UTF-8").length};
            			writer.write(length, 0, 1);
						writer.write(info.getBytes("UTF-8"), 0, info.getBytes("UTF-8").length);
            		} else if (msg.what == Global.Connect_CMD) {
            			InitSocket();
            		}
				} catch (Exception e) {
					// Any failure in casting, formatting or writing is reported to the UI as text,
					// and the Looper keeps running.
					SendUIMessage(Global.SensorErrorMsg_CMD, "SensorThread run: " + e.toString());
				}
            }
        };
        Looper.loop();
	}
}
