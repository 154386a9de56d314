/*
 * Holds the package's shared constants and static state: log tags, ports, update-check settings,
 * message command codes and string keys, plus two large byte buffers. Nothing here runs logic;
 * classes in com.talsatia.mobile read these fields directly, which protected static allows within
 * the package. Command codes become Message.what values, as in FESurfaceView with TouchDown_CMD
 * and TouchUp_CMD, so a receiver tells them apart only by number.
 */
package com.talsatia.mobile;

public class Global {  
    /**
     * Application Tag
     */
	protected static final String TAG = "windroyemate";
	
	/**
	 * CaptureThread Tag
	 */
	protected static final String CaptureThreadTag = "CAPT";
	
	/**
	 * SensorThread Tag
	 */
	protected static final String SensorThreadTag = "SENS";
	
	/**
	 * TouchThread Tag
	 */
	protected static final String TouchThreadTag = "TOCH";
	
    public static final int UDP_PORT = 5060; 
    
//--------------------------------------获取版本-------------------------------------//

    protected static String UpdateServerAPK="WindroyeMate";
    /**
     * Not final, so these update settings can be reassigned at runtime and every reader sees the
     * new value.
     */
    protected static String ConfigFileUrl = "https://update.appvendor.example/WindroyeMate/updateConfig.txt";
    protected static String ServerAPKUrl = "https://update.appvendor.example/WindroyeMate/WindroyeMate.apk";
    protected static String CurrentPackageName = "com.talsatia.mate";

    
	/**
	 * Update states use 0, 1, 2 and 4, with -1 for error; no state in this group uses 3.
	 */
	protected final static int APKUpdateInit=0;
	protected final static int APKUpdateDownloading=1;
	protected final static int APKUpdateDownloadComplete=2;
	protected final static int APKUpdateDownloadError=-1;
	protected final static int APKUpdateAsk=4;
	
	
	/**
	 * Each buffer is 2560 × 1440 × 2 = 7,372,800 bytes, allocated once when the class loads and
	 * shared by every user of the class; the int fields beside them start at 0, and imageFlag at
	 * -1.
	 */
	protected static byte[] imageBitBuffer = new byte[2560 * 1440 * 2];
    protected static int imageBitBufferLength = 0;
    protected static byte[] imageBuffer = new byte[2560 * 1440 * 2];
    protected static int imageBufferLength = 0;
    protected static int bufIndex = 0;
    protected static int imageFlag = -1;
    
	//Broadcast
	/**
	 * HandShake
	 */
	protected static String BroadcastAddr = "255.255.255.255";
	/**
	 * A second port, distinct from UDP_PORT.
	 */
	protected static final int PORT = 50600;
	protected static final int TIMEOUT = 6000;
	/**
	 * Same value as NotifyRotation_CMD, so one handler switching on what cannot tell these two
	 * apart; ConnectFail_CMD and ConnectSuccess_CMD likewise share 0 and 1 with APKUpdateInit and
	 * APKUpdateDownloading.
	 */
	protected static final int RotationAngle_CMD = 100;
	protected static final int NoticeOnline_CMD = 2100;
	protected static final int NoticeOffline_CMD = 2101;
	protected static final int InitUDP_CMD = 2102;
	protected static final int InitUDPError_CMD = 2103;
	protected static final int InitUDPSuccess_CMD = 2104;
	protected static final int UDPMessage_CMD =  2105;
	protected static final String FEMinVersion = "2.5.0"; 
	protected static final String IP_ADDRESS = "ip"; 
	
	/**
	 * FESurfaceView sends TouchDown_CMD for downs and for every move sample, and TouchUp_CMD for
	 * ups.
	 */
	protected static final int TouchDown_CMD = 1009;
	protected static final int TouchUp_CMD = 1010;
	protected static final int Connect_CMD = 2000;
	protected static final int NotifyRotation_CMD = 100;
	protected static final int SensorErrorMsg_CMD = 1900;
	
	protected static final int TouchPadSize_CMD = 2010;
	
	protected static final int FEListChange_CMD = 2106;
	protected static final int FEAppListChange_CMD = 1024;
	protected static final int FEBack_CMD = 1020;
	protected static final int FEHome_CMD = 1021;
	protected static final int FERecentApp_CMD = 1022;
	protected static final int GetFEAppList_CMD = 1023;
	protected static final int FERunApk_CMD = 1025;
	protected static final int FEFullScreen_CMD = 1026;
	protected static final int TouchPromptMsg_CMD = 1027;
	protected static final int TouchErrorMsg_CMD = 1028;
	protected static final int FEVolumeup_CMD = 1035;
	protected static final int FEVolumedown_CMD = 1036;
	protected static final int FEIME_CMD = 1037;
	protected static final int FEGetVersion_CMD = 1038;
	protected static final int FEGetVersionResp_CMD = 1039;
	protected static final int ConvertImage_CMD = 1040;
	protected static final int FEStartCapture_CMD = 1041;
	protected static final int FEStopCapture_CMD = 1042;
	protected static final int FEAutoCapture_CMD = 1029;
	protected static final int FEAutoCaptureUpdate_CMD = 1030;
	protected static final int FEManualCapture_CMD = 1031;
	protected static final int FEManualCaptureUpdate_CMD = 1032;
	protected static final int TouchUpCapture_CMD = 1033;
	protected static final int TouchUpCaptureUpdate_CMD = 1034;
	protected static final int ConnectFail_CMD = 0;
	protected static final int ConnectSuccess_CMD = 1;
	

	/**
	 * Compile-time constants: Java copies these string values into each class that uses them, so
	 * changing one needs those classes rebuilt as well.
	 */
	protected static final String Sensor_Data_Send = "sensorDataSend";
	protected static final String Sensor_Orientation = "sensorOrientation";
	protected static final String SensorAccuracy = "sensorAccuracy";
	
	protected static final String FEAutoCapture = "feAutoCapture";
	protected static final String TouchUpCapture = "touchUpCapture";
	protected static final String FEAutoCaptureRate = "feAutoCaptureRate";
}
