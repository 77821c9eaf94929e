package com.alnolix.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import android_serialport_api.lib.SerialPort;
import android_serialport_api.lib.SerialPortFinder;

import com.hoho.android.usbserial.driver.Cp21xxSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * This class allows an Android application to find Ingenico terminals connected via USB, Bluetooth,
 * serial port or the local IP network, and to select the one to use.<br>
 * <p>
 * This class is built around {@link Companion} objects.<br>
 * A companion is a terminal that can be connected to the Android device that uses the PclUtilities library.
 * A companion can be retrieved with {@link #getUsbCompanions()}, {@link #GetPairedCompanions()},
 * {@link #getSerialPortCompanion(String)} or {@link #getIPTerminals()}.<br>
 * Once the desired companion is retrieved, it can be activated with its activate() method.<br>
 * <br>
 * Companions can be of different types:<br>
 * <ul>
 * <li>{@link UsbCompanion}</li>
 * <li>{@link BluetoothCompanion}</li>
 * <li>{@link SerialPortCompanion}</li>
 * <li>{@link IpTerminal}</li>
 * </ul>
 * <br>
 * The activation methods of this class return 0 when the operation succeeded and 1 when it failed.
 * In case of failure, the file "PclUtilitiesLog.txt" in the application's external files folder
 * might contain useful messages for troubleshooting.
 */
public class PclUtilities {

	private static final String TAG = "PCLUTIL_2.04.00";
	
	/**
	 * Every message goes through String.format even without args. A literal '%' in msgFormat,
	 * including raw text passed to logMessage, must be written "%%". Nothing is logged when
	 * mLogEnabled is false.
	 */
	private static class PclLog {
		
		public static void v(String tag, String msgFormat, Object... args) {
			if (mLogEnabled) {
				Log.v(tag, String.format(msgFormat, args));
				logToFile(Log.VERBOSE, tag, String.format(msgFormat, args));
			}
		}
		
		public static void d(String tag, String msgFormat, Object... args) {
			if (mLogEnabled) {
				Log.d(tag, String.format(msgFormat, args));
				logToFile(Log.DEBUG, tag, String.format(msgFormat, args));
			}
		}
		
		public static void i(String tag, String msgFormat, Object... args) {
			if (mLogEnabled) {
				Log.i(tag, String.format(msgFormat, args));
				logToFile(Log.INFO, tag, String.format(msgFormat, args));
			}
		}
		
		public static void w(String tag, String msgFormat, Object... args) {
			if (mLogEnabled) {
				Log.w(tag, String.format(msgFormat, args));
				logToFile(Log.WARN, tag, String.format(msgFormat, args));
			}
		}
		
		public static void e(String tag, String msgFormat, Object... args) {
			if (mLogEnabled) {
				Log.e(tag, String.format(msgFormat, args));
				logToFile(Log.ERROR, tag, String.format(msgFormat, args));
			}
		}
		
		public static void logMessage(int priority, String tag, byte[] msg) {
			switch (priority) {
				case Log.DEBUG:
					d(tag, new String(msg));
					break;
				case Log.INFO:
					i(tag, new String(msg));
					break;
				case Log.WARN:
					w(tag, new String(msg));
					break;
				case Log.ERROR:
					e(tag, new String(msg));
					break;
				case Log.VERBOSE:	
				default:
					v(tag, new String(msg));
					break;
			}
		}
		
		
	}

    private static String getDateTimeStamp() { 
        Date dateNow = Calendar.getInstance().getTime(); 
        // A new SimpleDateFormat is made per call because instances are not thread-safe. The stamp
        // has no year.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss.SSS"); 
        return df.format(dateNow); 
   }
    
    private static String getLevel(int priority) {
    	// Unknown priorities are labelled VRB, as in logMessage.
    	switch (priority) {
			case Log.DEBUG:
				return "DBG";
			case Log.INFO:
				return "INF";
			case Log.WARN:
				return "WRN";
			case Log.ERROR:
				return "ERR";
			case Log.VERBOSE:
			default:
				return "VRB";
		}
    }
    
	/**
	 * Appends one line per message. Once the file passes 1 MiB (1048576 = 1024 × 1024 bytes), its
	 * content is copied to PclUtilitiesLog0.txt and the current file is emptied. At most about 2
	 * MiB is kept across both files.
	 */
	private static void logToFile(int priority, String logMessageTag, String logMessage) {
    	long MAX_FILE_LENGTH = 1048576; // 1Mbyte
    	String FILE_NAME = "PclUtilitiesLog.txt";
    	String FILE_NAME_0 = "PclUtilitiesLog0.txt";
    	// Until a PclUtilities has been constructed, messages reach Logcat only.
    	if (mAppContext == null) {
    		return;
    	}
    	// mFileLock is static, so appends and rotation from all threads and instances are
    	// serialized.
    	synchronized (mFileLock) {  
            try {
            	File logFile = new File(mAppContext.getExternalFilesDir(null), FILE_NAME);
            	if (!logFile.exists()) {
            		logFile.createNewFile();
            	}
				File logFile0 = new File(mAppContext.getExternalFilesDir(null), FILE_NAME_0);
				if (!logFile0.exists()) {
					logFile0.createNewFile();
				}
				final BufferedWriter bwriter = new BufferedWriter(new FileWriter(logFile, true));  
                // "%1s" only sets a minimum width of 1, so each field prints in full, separated by
                // spaces.
                bwriter.write(String.format("%1s %2s %3s %4s\r\n", getDateTimeStamp(), getLevel(priority), logMessageTag, logMessage));
                bwriter.close();
                
                if (logFile.length() > MAX_FILE_LENGTH) {
                	// Opening a PrintWriter on a path truncates the file. The old backup is
                	// cleared before the copy, and the current log after it.
                	PrintWriter pwriter = new PrintWriter(mAppContext.getExternalFilesDir(null) + "/" + FILE_NAME_0);
                	pwriter.close();
                	copyFile(logFile, logFile0);
                	
                	pwriter = new PrintWriter(mAppContext.getExternalFilesDir(null) + "/" + FILE_NAME);
                	pwriter.close();
                }
            }
            catch(IOException e) {
                Log.e(logMessageTag, "Unable to log exception to file: " + logMessageTag + " " + logMessage);  
                e.printStackTrace();  
            }
    	}
	}
	
	private static void copyFile(final File sourceFile, final File destFile) throws IOException {
		if(!destFile.exists()) {
			destFile.createNewFile();
		}
		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			// Copies source.size() bytes starting at position 0. The FileOutputStream has already
			// truncated destFile.
			destination.transferFrom(source, 0, source.size());
		} finally {
			if(source != null) {
				source.close();
			}
			if(destination != null) {
				destination.close();
			}
		}
	}

	static {
		// Loaded once, at class initialization, before any native method below can be used. A
		// missing library throws UnsatisfiedLinkError and leaves the class unusable.
		System.loadLibrary("tlvtree");
		System.loadLibrary("pcltools");// Load libpcltools.so 
		System.loadLibrary("pclutilapi");// Load libpclutilapi.so
	}

	private BluetoothAdapter mBtAdapter;

	private static Object mFileLock = new Object();
	private static boolean mLogEnabled = true;
	
	private static final String UTF_8 = "UTF-8";
    private static final int MAX_RCV_UDP_PACKET = 5;
    private static final int DISCOVER_SEND_PORT = 65004;
    private static final int DISCOVER_RCV_PORT = 65003;
    private static final int DISCOVER_RCV_TIMEOUT = 500;
    /**
     * Static: each constructor call replaces it, so file logging and storeCompanion in every
     * instance use the most recently supplied context.
     */
    private static Context mAppContext = null;
	
	/**
	 * Static and shared by all instances. Each constructor call appends the six default prefixes
	 * again, so the list accumulates repeats. Entries from AddAuthorizedBTAddr also apply to every
	 * instance.
	 */
	private static List<String> btIdsTelium = new ArrayList<String>();
	private static final String ATI = "ATI\r";
	private String mStoredCompanion;
	private String mPackageName = null;
	private String mFileName = null;
	private UsbManager mUsbManager = null;
	private SerialPortFinder mSerialPortFinder = new SerialPortFinder();

	private native boolean encodeBroadcastNetworkRequestC(byte[] bufferContext,byte[] buffer, int[] size);
	private native boolean decodeBroadcastNetworkResponseC(byte[] buffer, int size, byte[] tid,int tidSize, byte[] macAddr, int macAddrSize);

	/**
	 * Default constructor.
	 *
	 * @param appContext  {@link Context} object of the calling application
	 * @param packageName {@link String} package name of the context in which the activated companion is stored
	 * @param fileName    {@link String} name of the file in which the activated companion is stored
	 */
   public PclUtilities(Context appContext, String packageName, String fileName){
	   	mAppContext = appContext;
	    mPackageName = packageName;
	    mFileName = fileName;
	    // Below API 12 (HONEYCOMB_MR1), mUsbManager stays null and the USB lookups return null.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			mUsbManager = (UsbManager)mAppContext.getSystemService(Context.USB_SERVICE);
		}
        // Prefixes are matched with case-sensitive startsWith against the address strings the
        // adapter reports.
        btIdsTelium.add("00:03:81");
        btIdsTelium.add("54:7F:54");
        btIdsTelium.add("00:7F:54");
        btIdsTelium.add("54:E1:40");
        btIdsTelium.add("00:1D:FA");
        btIdsTelium.add("B4:00:16");
    }

	 /**
	  * Adds a Bluetooth address prefix to the list used by {@link #GetPairedCompanions()},
	  * if it has the expected format.
	  *
	  * @param pAddr {@link String} with a 3 bytes related to a Bluetooth device. (Example: "54:7F:54" OR "00:03:81")
	  * @return true if the given prefix has a valid format and was added
	  */
	public boolean AddAuthorizedBTAddr(String pAddr)
	{
		boolean isValid = false;
		// Accepts exactly three colon-separated hex pairs in either case; longer or shorter
		// strings are rejected. A null argument throws from Pattern.matches.
		String regexBtAddress = "[A-Fa-f0-9]{2}:[A-Fa-f0-9]{2}:[A-Fa-f0-9]{2}";

		// check the format of the address prefix
		isValid = Pattern.matches(regexBtAddress, pAddr);
		if(isValid) {
			btIdsTelium.add(pAddr);
			return true;
		}
		return false;
	}


	/**
	 * Call this method to let the PCL library include a particular USB device in companion searches.
	 * 
	 * @param vid {@link int} corresponding to the device vendor identifier
	 * @param pid {@link int} corresponding to the device product identifier
	 * @return true if the device was added successfully
	 */
	public boolean AddAuthorizedVidPid(int vid, int pid ) 
	{
		return Cp21xxSerialDriver.AddAuthorizedVidPid(vid, pid);
	}

	/**
	 * Base Companion class.
	 */
    public class Companion {
    	protected String mName;
    	protected boolean mActivated;
    	
    	protected Companion() {
    		mActivated = false;
    	}
    	
    	protected Companion(String name) {
    		mName = name;
    		mActivated = false;
    	}
    	/**
    	 * Set Companion's flag activate 
    	 * @param act
    	 */
    	public void setActivated(boolean act) {
    		mActivated = act;
    	}
    	/**
    	 * Retrieves the name of the Companion.
    	 *
    	 * @return {@link String} corresponding to the companion name
    	 */
    	public String getName() {
    		return mName;
    	}
    	/**
    	 * Tests whether the device is the one activated in the application.
    	 *
    	 * @return {@link boolean} true if device is activated, false otherwise
    	 */
    	public boolean isActivated() {
    		return mActivated;
    	}
    	/**
    	 * Mixes the outer PclUtilities instance, the activated flag and the name, matching equals.
    	 * 1231 and 1237 are the constants Boolean.hashCode uses. Because the flag is hashed,
    	 * setActivated must not be called on a companion already held in a hash set.
    	 */
    	@Override
    	public int hashCode() {
    		final int prime = 31;
    		int result = 1;
    		result = prime * result + getOuterType().hashCode();
    		result = prime * result + (mActivated ? 1231 : 1237);
    		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
    		return result;
    	}
    	@Override
    	public boolean equals(Object obj) {
    		if (this == obj)
    			return true;
    		if (obj == null)
    			return false;
    		// instanceof Companion lets subclasses compare on the base fields alone. Only
    		// IpTerminal and BluetoothCompanion add fields of their own.
    		if (!(obj instanceof Companion))
    			return false;
    		Companion other = (Companion) obj;
    		// Companions from different PclUtilities instances are never equal.
    		if (!getOuterType().equals(other.getOuterType()))
    			return false;
    		if (mActivated != other.mActivated)
    			return false;
    		if (mName == null) {
    			if (other.mName != null)
    				return false;
    		} else if (!mName.equals(other.mName))
    			return false;
    		return true;
    	}
		private PclUtilities getOuterType() {
			return PclUtilities.this;
		}
    }
    
    /**
     * BluetoothCompanion class that extends Companion.
     */
    public class BluetoothCompanion extends Companion {
    	private BluetoothDevice mBtDevice;
    	
    	protected BluetoothCompanion(BluetoothDevice btDevice) {
    		super(btDevice.getName());
    		mBtDevice = btDevice;
    		
    	}
    	/**
    	 * Retrieves the underlying Android device corresponding to the BluetoothCompanion
    	 *
    	 * @return {@link BluetoothDevice} object associated with the device
    	 */
    	public BluetoothDevice getBluetoothDevice() {
    		return mBtDevice;
    	}
    	/**
    	 * Activates the device that corresponds the current {@link BluetoothCompanion} object.
    	 * If activated, the device's MAC address is saved by the PclUtilities library.
    	 *
    	 * @return {@link boolean} true if the activation went well
    	 */
    	public boolean activate() {
    		// Stores the MAC address, not the name. mActivated is left unchanged when the write
    		// fails.
    		if (storeCompanion(mBtDevice.getAddress())) {
    			mActivated = true;
    		}
    		
    		return mActivated;
    	}
    	/**
    	 * Paired devices with the same name stay apart: the address joins the base fields.
    	 */
    	@Override
    	public int hashCode() {
    		return 31 * super.hashCode() + mBtDevice.getAddress().hashCode();
    	}
    	@Override
    	public boolean equals(Object obj) {
    		if (!super.equals(obj))
    			return false;
    		if (!(obj instanceof BluetoothCompanion))
    			return false;
    		return mBtDevice.getAddress().equals(((BluetoothCompanion) obj).mBtDevice.getAddress());
    	}
    }

    /**
     * UsbCompanion class that extends Companion
     */
    public class UsbCompanion extends Companion {
    	private UsbDevice mUsbDevice;
    	
		public UsbCompanion(UsbDevice usbDevice, String name) {
			super(name);
			mUsbDevice = usbDevice;
		}
		/**
    	 * Retrieves the underlying Android device corresponding to the UsbCompanion.
    	 *
    	 * @return {@link UsbDevice} object corresponding the underlying USB device
    	 */
		public UsbDevice getUsbDevice() {
			return mUsbDevice;
		}
		/**
		 * Activates the device that corresponds the current UsbCompanion object.
		 * If activated, the device's name is saved by the PclUtilities library.
		 *
		 * @return {@link boolean} true if the activation went well
		 */
		public boolean activate() {
			if (storeCompanion(mName)) {
    			mActivated = true;
    		}
    		
    		return mActivated;
    	}
    }

	/**
	 * SerialPortCompanion class that extends Companion
	 */
    public class SerialPortCompanion extends Companion {
    	private SerialPort mSpDevice;
    	private String mDeviceName;
    	
    	protected SerialPortCompanion(SerialPort spDevice, String deviceName, String name) {
    		super(name);
			mSpDevice = spDevice;
			mDeviceName = deviceName;
    	}
    	/**
		 * Retrieves the underlying Android device corresponding to the SerialPortCompanion
		 *
		 * @return {@link SerialPort} object corresponding to the Serial Port device
		 */
    	public SerialPort getSerialPortDevice() {
    		return mSpDevice;
    	}
    	/**
		 * Retrieves the path in the system of the Serial Port device.
		 *
		 * @return {@link String} path of the serial port device
		 */
    	public String getDeviceName() {
    		return mDeviceName;
    	}

		/**
		 * Activates the device that corresponds the current {@link SerialPortCompanion} object.
		 * If activated, the device's path and name are saved by the PclUtilities library.
		 *
		 * @return {@link boolean} true if the activation went well
		 */
    	public boolean activate() {
    		if (storeCompanion(toString())) {
    			mActivated = true;
    		}
    		
    		return mActivated;
    	}
    	
    	@Override
    	public String toString() {
    		return mDeviceName + " " + mName;
    	}
    }

	/**
	 * IpTerminal class that extends Companion
	 */
    public class IpTerminal extends Companion {
    	private String mac;
		private String ip;
		private int ssl;

		@Override
		public String toString() {
			return "IpTerminal [name=" + mName + ", mac=" + mac + ", ip=" + ip + ", ssl=" + ssl + ", mActivated="
					+ mActivated + "]";
		}

		/**
		 * Construit un IP terminal
		 * @param name
		 * @param mac
		 * @param ip
		 * @param ssl
		 */
		public IpTerminal(String name, String mac, String ip, int ssl)
		{
			super(name);
			// mac is lowercased here, so keys built from it are lowercase even though
			// byteArrayToStringMacAddress produces uppercase digits. setMac stores its argument
			// unchanged.
			this.mac = mac.toLowerCase();
			this.ip = ip;
			this.ssl = ssl;
		}

		/**
		 * Activate the IP terminal
		 * @return true is the action succeeded
		 */
 		public boolean activate()
		{
			// The key joins name, ip, mac and ssl with "_". For example, name "T", ip "x", mac "m"
			// and ssl 1 give "T_x_m_1". getIPTerminals rebuilds this key to flag the stored
			// terminal.
			if (storeCompanion(mName + "_" + ip + "_" + mac + "_" + ssl)) {
				mActivated = true;
			}

			return mActivated;
		}

		/**
		 * get the mac address of the terminal
		 * @return mac address
		 */
		public String getMac() {
			return mac;
		}

		/**
		 * set the mac address of the terminal
		 * @param mac
		 */
		public void setMac(String mac) {
			this.mac = mac;
		}

		/**
		 * get the IP of the terminal
		 * @return IP of the terminal
		 */
		public String getIp() {
			return ip;
		}

		/**
		 * set the IP of the terminal
		 * @param ip
		 */
		public void setIp(String ip) {
			this.ip = ip;
		}

		/**
		 * get the ssl mode of the connection
		 * @return ssl value of the connection
		 */
		public int getSsl() {
			return ssl;
		}

		/**
		 * set the ssl mode of the connection
		 * @param ssl
		 */
		public void setSsl(int ssl) {
			this.ssl = ssl;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((ip == null) ? 0 : ip.hashCode());
			result = prime * result + ((mac == null) ? 0 : mac.hashCode());
			result = prime * result + ssl;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (!(obj instanceof IpTerminal))
				return false;
			IpTerminal other = (IpTerminal) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (ip == null) {
				if (other.ip != null)
					return false;
			} else if (!ip.equals(other.ip))
				return false;
			if (mac == null) {
				if (other.mac != null)
					return false;
			} else if (!mac.equals(other.mac))
				return false;
			if (ssl != other.ssl)
				return false;
			return true;
		}

		private PclUtilities getOuterType() {
			return PclUtilities.this;
		}
    	
    }

	/**
	 * get the list on the connected terminals
	 *
	 * @return Set<IpTerminal> list of the connected IP terminals
	 */
	private Set<IpTerminal> retrieveIpTerminals() {
		Set<IpTerminal> terminals = new HashSet<IpTerminal>();
		boolean ret = false;

		// Datagrams longer than 512 bytes are truncated to this buffer.
		byte[] buf = new byte[512];
		DatagramSocket socketReceive = null;
		DatagramPacket packetReceive = new DatagramPacket(buf, buf.length);

		try {
			// Each receive waits at most 500 ms. The loop ends after 5 counted events: a timeout
			// or a decoded packet counts, an undecodable packet does not. With no traffic it
			// returns after 5 × 500 ms = 2.5 s.
			socketReceive = new DatagramSocket(DISCOVER_RCV_PORT);
			socketReceive.setSoTimeout(DISCOVER_RCV_TIMEOUT);
			int counterReceiveUdpPacket = 0;

			while (counterReceiveUdpPacket < MAX_RCV_UDP_PACKET) {

				try {
					socketReceive.receive(packetReceive);
	
				} catch (IOException e) {
					// timeout reached : no udp packet received this turn
					Log.d(TAG, "Socket receive timeout: no udp packet received");
					// do not stop the loop now, let try again
					counterReceiveUdpPacket++;
					continue;
				}
				
				// The name is trimmed later, which also drops trailing NUL padding. The sender
				// address is taken from InetAddress.toString(), which has the form "/literal" when
				// no host name is attached; substring(1) drops the slash.
				byte[] name = new byte[128];
				byte[] mac = new byte[6];

				ret = decodeBroadcastNetworkResponse(packetReceive.getData(), packetReceive.getLength(), name, name.length, mac, mac.length);
								
				if (!ret) {
					// unable to decode incoming packet (may be not our protocol)
					Log.e(TAG, "Unable to decode TLV_Tree in udp packet received");
					// do not stop the loop now, let try again
					continue;
				}

				// construction de l'objet
				IpTerminal currentTerminal = new IpTerminal(new String(name, UTF_8).trim(), byteArrayToStringMacAddress(mac), packetReceive.getAddress().toString().substring(1), 0);
				// Duplicate replies collapse under IpTerminal.equals. The counter advances either
				// way.
				if (!terminals.contains(currentTerminal)) {
					terminals.add(currentTerminal);
					Log.d(TAG, "Terminal=" + currentTerminal.toString());
				}
				
				counterReceiveUdpPacket++;
				// loop until MAX_RCV_UDP_PACKET packets or timeouts are counted
			}
		} catch (Exception e) {
			// Any exception, not only a failed socket creation, ends discovery and returns what
			// was gathered so far. The finally block still closes the socket.
			if (e instanceof SocketException) {
				// Unable to create the socket
				Log.e(TAG, "Unable to create the socket to receive udp packet from telium terminals" + e.getMessage());
			}
			return terminals;
		} finally {
			if (socketReceive != null) {
				socketReceive.close();
			}
		}
		
		return terminals;
	}

	/**
	 * mac address byte array to string
	 * @param mac byte array
	 * @return mac address 01:02:03
	 */
	private String byteArrayToStringMacAddress(byte[] mac) {
		// Each byte becomes two uppercase hex digits plus ':', then the last ':' is removed:
		// {0x01, 0x02, 0x03} gives "01:02:03". Negative bytes still print as two digits, so -1
		// gives "FF". An empty array would make deleteCharAt(-1) throw.
		StringBuilder sb = new StringBuilder();
		for (byte b : mac) {
			sb.append(String.format("%02X:", b));
		}
		sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
	}

	/**
	 * Encodes a UDP message
	 * @param message message to be encoded
	 * @param result message result
	 * @param bytesReceived bytes received
	 * @return true or false
     */
    private boolean encodeBroadcastNetworkRequest(byte[] message, byte[] result, int[] bytesReceived) {
    	return encodeBroadcastNetworkRequestC(message, result, bytesReceived);
	}

	/**
	 * Decodes a UDP message
	 * @param buf buffer
	 * @param bufSize
	 * @param tid
	 * @param tidSize
	 * @param macAddress
	 * @param macAddrSize
     * @return true or false
     */
	private boolean decodeBroadcastNetworkResponse(byte[] buf, int bufSize, byte[] tid,
			int tidSize, byte[] macAddress, int macAddrSize) {
    	return decodeBroadcastNetworkResponseC(buf, bufSize, tid, tidSize, macAddress, macAddrSize);
	}
	
	/**
	 * Gets all the BluetoothCompanion objects associated with an Ingenico device.
	 * List of recognized addresses ranges is provided internally.\n
	 * The procedure uses the list that exists in the Bluetooth stack of the host device.
	 * It does not try to reach the devices.
     *
	 * @return {@link Set} of the known {@link BluetoothCompanion} objects.
     * Note that if Bluetooth is not supported or disabled on the host device, no error nor exception will be generated
     * but the value returned will be {@code null}
	 */
	public Set<BluetoothCompanion> GetPairedCompanions() {
		Set<BluetoothCompanion> btCompanions = new HashSet<BluetoothCompanion>();
		
		// Returns null, not an empty set, when there is no adapter or Bluetooth is off. An empty
		// set means no paired device matched a prefix.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter(); 
		if (mBtAdapter == null) {	// Device does not support Bluetooth
			return null;
		}
		if (mBtAdapter.isEnabled() == false) {
			return null;
		}
		
		mStoredCompanion = getStoredCompanion();
		
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
	    if (pairedDevices.size() > 0) {
	        
	        for (BluetoothDevice device : pairedDevices) {
	        	for (String id : btIdsTelium) {
		        	if (device.getAddress().startsWith(id)) {
		            	BluetoothCompanion btComp = new BluetoothCompanion(device);
		            	// Only the device whose address exactly equals the stored value is
		            	// flagged. The flag is set before add because the hash depends on it.
		            	if (mStoredCompanion != null && device.getAddress().equals(mStoredCompanion)) {
		            		btComp.setActivated(true);
		            	}
		            	
		            	// Repeated prefixes create one companion per match. Those companions are
		            	// equal under BluetoothCompanion.equals, so the HashSet keeps one entry
		            	// per device.
		            	btCompanions.add(btComp);
		        	}
		        }
	        }
	    }
	    
	    return btCompanions;
	}
	
    public static boolean isIngenicoBtDevice(String btAddr) {
    	for (String id : btIdsTelium) {
    		if (btAddr.startsWith(id)) {
    			return true;
    		}
    	}
    	
    	return false;
    }
	
	/**
	 * This method sets a BluetoothCompanion as the one that will be used by applications calling the PclUtilities library.<br>
	 * 
	 * @param sBtAddress {@link String} must be the MAC address of the paired Bluetooth device.<br>
	 * Theoretically, a correct MAC address looks like this: "xx:xx:xx:xx:xx:xx" where x is a hexadecimal digit.
	 * @return The result of the operation.<br>
	 * 0: The operation succeeded.<br>
	 * 1: The operation failed. Check the code and possibly check the logs, which might contain useful messages for debugging.<br>
	 * Please note that check for the format of the MAC address, as long as the existence of a companion with the given address, MUST be done by the caller
	 */
	public int ActivateCompanion(String sBtAddress) {
		Set<BluetoothCompanion> btCompanions = GetPairedCompanions();
		if (btCompanions == null) {
			return 1;
		}
		
		// The address comparison is exact and case-sensitive. The result 1 covers Bluetooth off,
		// no paired match and a failed store.
		for (BluetoothCompanion comp : btCompanions) {
			if (comp.mBtDevice.getAddress().equals(sBtAddress)) {
				if (comp.activate()) {
					return 0;
				}
				else {
					return 1;
				}
			}
		}
		
		return 1;
	}
	
	
	/**
	 * Overwrites the whole file in the target package with MODE_PRIVATE. Only one companion, of
	 * any transport, is stored at a time. Returns false on any exception, including an unknown
	 * package name.
	 */
	private boolean storeCompanion(String strAddress) {
		
  	
    	try {
    		Log.d(TAG, "storeCompanion: " + mPackageName + " " + mFileName);
    		FileOutputStream fOut = mAppContext.createPackageContext(mPackageName, 0).openFileOutput(mFileName, Context.MODE_PRIVATE);
    		OutputStreamWriter osw = new OutputStreamWriter(fOut);

    		osw.write(strAddress);
    		
    		osw.flush();
            osw.close();
            fOut.close();
            
    		return true;
    	}
    	catch (Exception e) {
    		e.printStackTrace();
            PclLog.w(TAG, "IOException : " + e);
        } 
          
		return false;
	}
		
	/**
	 * Reads a single chunk of at most 128 chars, so longer stored values are cut. Returns "" when
	 * the file is missing or unreadable, never null.
	 */
	private String getStoredCompanion() {
		String storedCompanion;
		
		Log.d(TAG, "getStoreCompanion: " + mPackageName + " " + mFileName);
		char[] storedComp = new char[128];
		
		try {
			FileInputStream fIn = mAppContext.createPackageContext(mPackageName, 0).openFileInput(mFileName);
			InputStreamReader isr = new InputStreamReader(fIn);
			int read = isr.read(storedComp);
			if (read > 0)
				storedCompanion = new String(storedComp).substring(0, read);
			else
				storedCompanion = "";
			
			fIn.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			storedCompanion = "";
        } 
		
		Log.d(TAG, "getStoreCompanion: " + storedCompanion);
		return storedCompanion;
	}

	//***********************************USB SET OF METHODS**************************************************************

	/**
	 * This method retrieves a Set of UsbDevice representing the recognized (vid, pid) by the device
	 * 
	 * @return {@link Set} of  {@link UsbDevice} objects, or null if USB host mode is not supported by the Android version
	 * 
	 */
	public Set<UsbDevice> getUsbDevices(){
		if (mUsbManager != null) {
			Set<UsbDevice> usbDevices = new HashSet<UsbDevice>();

			List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
			for (UsbSerialDriver driver : availableDrivers) {
				List<UsbSerialPort> ports = driver.getPorts();
				for (UsbSerialPort port : ports) {
					// A device reached through several ports is added once, since the result is a
					// set.
					UsbDevice device = port.getDriver().getDevice();
					if (isIngenicoUsbDevice(device)) {
						usbDevices.add(device);
					}
				}
			}
			return usbDevices;
		}
		return null;
	}

	/**
	 * This method retrieves a Set of path of devices representing the recognized serial devices by the device
	 * 
	 * @return {@link Set} of  {@link String} representing path of serial devices, empty if none was found
	 * 
	 */
	public Set<String> getSerialPortDevices(){
		PclLog.d(TAG, "getSerialPortDevices: start search");
		Set<String> serialDevices = new HashSet<String>();
		
		// Get serial devices path... /dev/ttyS0, /dev/ttyS1, ...
		String[] entryValues = mSerialPortFinder.getAllDevicesPath();
        if (entryValues != null && entryValues.length > 0) {
			PclLog.d(TAG, "getAllDevicesPath " + entryValues.length + " devices found");
	        for (String filePath : entryValues) {
	            serialDevices.add(filePath);
			}
		} else {
			PclLog.e(TAG, "No SerialDevice found : ");
		}

		return serialDevices;
	}
	
	/**
	 * This method retrieves a SerialPortCompanion object representing a serial device on the device.<br>
	 * The device is opened at 115200 bauds and queried with an ATI command to get its name.<br>
	 * <b>WARNING</b><br>
	 * You must set the correct permissions to the serial port device (for exemple /dev/ttyS1) prior to the use of this method.<br>
     * 
	 * @param device {@link String} Path of the device. The device must be one that corresponds to a hypothetical companion
	 * @return {@link SerialPortCompanion} object corresponding to the given device. If the given device does not correspond to an Ingenico companion, returns null.
	 */
	public SerialPortCompanion getSerialPortCompanion(String device) {
		SerialPort serialPort;
		SerialPortCompanion serialCompanion = null;
		PclLog.d(TAG, "getSerialPortCompanion from " + device);
		String storedCompanion = getStoredCompanion();
		try {
			File deviceFile = new File(device);
			// Opened at 115200 baud with flags 0; the open port stays inside the returned
			// companion, and is closed on a failed detection. The companion is flagged when "path
			// name" equals the stored value. Null is returned on a failed detection or on any of
			// the three caught exceptions.
			serialPort = new SerialPort(deviceFile, 115200, 0);
			serialCompanion = detectIngenicoDevice(serialPort, device);
			if (serialCompanion == null) {
				serialPort.close();
			}
			if (serialCompanion != null && storedCompanion != null && serialCompanion.toString().equals(storedCompanion)) {
				PclLog.d(TAG, storedCompanion + " is Activate");
				serialCompanion.setActivated(true);
			}
		} catch (SecurityException e) {
			PclLog.e(TAG, "Create SerialPort SecurityException error : " + e.getMessage());
		} catch (IOException e) {
			PclLog.e(TAG, "Create SerialPort IOException error : " + e.getMessage());
		} catch (InvalidParameterException e) {
			PclLog.e(TAG, "Create SerialPort InvalidParameterException error : " + e.getMessage());
	    }

		return serialCompanion;
	}
	
	/**
	 * Sets the specified SerialPortCompanion as the one to which PCL should connect when initialized.
	 * 
	 * @param device {@link String} Path of the device. 
     * @param name String Name of device previously return by PclUtilities.getSerialPortCompanion().
	 * @return {@link int} 0 if the companion was activated, 1 otherwise
	 */
	public int activateSerialPortCompanion(String device, String name) {
		SerialPort serialPort;
		PclLog.d(TAG, "activateSerialPortCompanion " + device + ", " + name);
		SerialPortCompanion comp = null;
		try {
			File deviceFile = new File(device);
			serialPort = new SerialPort(deviceFile, 115200, 0);
			// Activation stores "device name". The port is closed on every path where comp exists.
			comp = new SerialPortCompanion(serialPort, device, name);
		} catch (SecurityException e) {
			PclLog.e(TAG, "Create SerialPort SecurityException error : " + e.getMessage());
		} catch (IOException e) {
			PclLog.e(TAG, "Create SerialPort IOException error : " + e.getMessage());
		} catch (InvalidParameterException e) {
			PclLog.e(TAG, "Create SerialPort InvalidParameterException error : " + e.getMessage());
	    }
		if (comp != null) {
			if (comp.getName().equals(name)) {
		    	if (comp.activate()){
		    		PclLog.d(TAG, "activateSerialPortCompanion " + name + " SUCCESS");
		    		comp.getSerialPortDevice().close();
               		return 0;
				} else {
					PclLog.e(TAG, "activateSerialPortCompanion device " + name + " activate error ");
					comp.getSerialPortDevice().close();
                	return 1;
				}
			}
            comp.getSerialPortDevice().close();
        } else {
			PclLog.e(TAG, "activateSerialPortCompanion device " + name + " error ");
        }
        return 1;

	}
	
	/**
	 * Sends ATI over an already opened serial port and names the companion after the first line of
	 * the reply. Returns null unless an OK-terminated reply of more than 10 bytes arrives. The
	 * returned companion keeps pDevice.
	 */
	private SerialPortCompanion detectIngenicoDevice(SerialPort pDevice, String fileDevice) {
		SerialPortCompanion retCompanion = null;
    	String strName = "";
    	int totalRead = 0;
    	String szAnswer = "";
		ExecutorService executor = Executors.newFixedThreadPool(1);
		InputStream fIStream = pDevice.getInputStream();
		OutputStream fOStream = pDevice.getOutputStream();

		byte[] tmpByte = new byte[64];
    	
		// Each call overwrites tmpByte, so its bytes are appended to szAnswer before the next read
		// is submitted.
		Callable<Integer> readTask = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return fIStream.read(tmpByte);
			}
		};
		
		try {
			PclLog.d(TAG, "Write... ");
			fOStream.write(ATI.getBytes());
			fOStream.flush();
			
			int read = 0;
			PclLog.d(TAG, "Read... ");
			// read until nothing arrives; a read that lasts more than 1 second ends the loop with a timeout
			do {
				// Each read runs on the single pool thread so that it can be bounded. future.get
				// throws TimeoutException after 1000 ms, and the catch below treats that as the
				// end of the reply. A read returning -1 also ends the loop.
				Future<Integer> future = executor.submit(readTask);
				read = future.get(1000, TimeUnit.MILLISECONDS);
				if (read > 0) {
					szAnswer = szAnswer.concat(new String(tmpByte, 0, read));
					totalRead += read;
					PclLog.d(TAG, "Receive " + szAnswer.length() + " bytes : " + szAnswer);
				}
			} while (read > 0);
		} catch (Exception e) {
			PclLog.d(TAG, "Read name error : " + e.getMessage());
		}
		// The pool thread ends once its last read returns.
		executor.shutdown();
		
        // Same trailer as the USB path, but it may appear anywhere in the reply, so extra bytes
        // around it are tolerated.
        if (totalRead > 10 && szAnswer.contains("\r\n\r\nOK\r\n")) {
    		int firstChar = 0;
    		int lastChar = 0;
    		PclLog.d(TAG, "extract name in " + szAnswer);
    		// Skips leading CR LF and any other non-alphanumeric characters. The name then runs up
    		// to the next CR or LF. Example: "\r\nNAME\r\n\r\nOK\r\n" gives firstChar 2, lastChar
    		// 6 and "NAME".
    		while (firstChar < totalRead && !Character.isLetterOrDigit(szAnswer.charAt(firstChar))) {
    			firstChar++;
    		}
			lastChar = firstChar;
    		while (lastChar < totalRead && szAnswer.charAt(lastChar) != '\r' && szAnswer.charAt(lastChar) != '\n') {
    			lastChar++;
    		}
    		strName = szAnswer.substring(firstChar, lastChar);
			retCompanion = new SerialPortCompanion(pDevice, fileDevice, strName);
    		PclLog.d(TAG, "Serial Name = [" + strName + "]");
        }
		
		return retCompanion;
	}
	
	/**
	 * This method retrieves a Set of IpTerminal object representing all devices plugged in local network.
	 * 
	 * @return {@link Set} of IpTerminal objects.
	 */
	public Set<IpTerminal> getIPTerminals()
	{
		Set<IpTerminal> ipTerminals = retrieveIpTerminals();
		
		// An empty discovery returns an empty set, never null. The stored value is read only when
		// a terminal was found.
		if (ipTerminals.size() > 0) {
    		mStoredCompanion = getStoredCompanion();
			if (!mStoredCompanion.isEmpty() && mStoredCompanion != null) {
				for (IpTerminal terminal : ipTerminals) {
					// Only the suffixes "_0" and "_1" are tried, so a terminal stored with any
					// other ssl value is never flagged. Discovered terminals carry ssl 0, yet a
					// key stored with ssl 1 still matches.
					if (mStoredCompanion.equals(terminal.getName() + "_" + terminal.getIp() + "_" + terminal.getMac() + "_0") || mStoredCompanion.equals(terminal.getName() + "_" + terminal.getIp() + "_" + terminal.getMac() + "_1")) {
						terminal.setActivated(true);
					}
				}
			}		    

			return ipTerminals;
		}
		
	    return new HashSet<IpTerminal>();
	}
	
	/**
	 * Sets the specified {@link IpTerminal} as the one to which PCL should connect when initialized.
	 * 
	 * @param terminal {@link IpTerminal} Ip Terminal.
	 * @return {@link int} 0 if the terminal was activated, 1 otherwise
	 */
	public int activateIpTerminal(IpTerminal terminal) {
    	if (terminal.activate()){
       		return 0;
		} else {
        	return 1;
		}
	}
	
	/**
	 * This method retrieves a UsbCompanion object representing the USB device in parameter. The {@link UsbCompanion#activate()} and {@link UsbCompanion#getName()} methods may be especially useful for a developper.<br>
	 * The name of the returned UsbCompanion is the one answered by the device to an ATI command.
	 * If no name can be read but a companion is stored, a UsbCompanion with the stored name is returned as activated.<br>
	 * If you want to have the mapping with the USB serial port, please use {@link #getUsbSerialPort(UsbDevice)}.
	 * 
	 * @param device {@link UsbDevice} The device must be one that corresponds to a hypothetical companion
	 * @return {@link UsbCompanion} object corresponding to the given device. If the given device does not correspond to an Ingenico companion, returns null.
	 */
	public UsbCompanion getUsbCompanion(UsbDevice device) {
		UsbCompanion comp = null;
		
		if (isIngenicoUsbDevice(device)) {
			String storedCompanion = getStoredCompanion();
			// ATI is exchanged with the device on each call. Without a usable reply, a stored
			// value becomes the companion's name and it is flagged activated. getStoredCompanion
			// returns "" when nothing is stored, never null.
			comp = detectIngenicoDevice(device);
			if (comp != null) {
				if (!storedCompanion.isEmpty() && comp.getName().equals(storedCompanion)) {
					comp.setActivated(true);
				}
			}
			else if (!storedCompanion.isEmpty()) {
				comp = new UsbCompanion(device, storedCompanion);
				comp.setActivated(true);
			}
		}
		
		return comp;
	}

	/**
	 * This method retrieves a Set of UsbCompanion objects representing the companions attached via USB.
	 * 
	 * @return {@link Set} of  {@link UsbCompanion} objects, or null if USB host mode is not supported by the Android version
	 * 
	 */
	public Set<UsbCompanion> getUsbCompanions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && mUsbManager != null) {
			boolean added = false;
			Set<UsbCompanion> usbCompanions = new HashSet<UsbCompanion>();
			String storedCompanion = getStoredCompanion();
	
			List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
			for (UsbSerialDriver driver : availableDrivers) {
				List<UsbSerialPort> ports = driver.getPorts();
				for (UsbSerialPort port : ports) {
					// A device exposing several ports is probed once per port. The resulting
					// companions collapse in the set only when their name and flag match.
					UsbDevice device = port.getDriver().getDevice();
					if (isIngenicoUsbDevice(device)) {
						UsbCompanion comp = detectIngenicoDevice(device);
						if (comp != null) {
							// The added flag lets at most one companion in the set be activated.
							// It goes to whichever qualifying device the driver order reaches
							// first: one whose ATI name equals the stored value, or a silent
							// device given the stored name. Nothing stored ("") flags none.
							if (!added && !storedCompanion.isEmpty() && comp.getName().equals(storedCompanion)) {
								added = true;
								comp.setActivated(true);
							}
							// The flag is set before insertion because Companion.hashCode includes
							// it. Changing it afterwards would leave the element unreachable in
							// the set.
							usbCompanions.add(comp);
						}
						else {
							if (!added && !storedCompanion.isEmpty()) {
								added = true;
								comp = new UsbCompanion(device, storedCompanion);
								comp.setActivated(true);
								
								usbCompanions.add(comp);
							}
						}
					}
				}
			}
	
			return usbCompanions;
		}
		else {
			return null;
		}
	}

	/**
	 * Sets the specified UsbCompanion as the one to which PCL should connect when initialized.
	 * 
	 * @param name {@link String} name must be the one returned by {@link Companion#getName()}.<br>
	 * @return {@link int} 0 if the companion was activated, 1 otherwise
	 */
	public int activateUsbCompanion(String name) {
		// Re-probes every recognized USB device, with an ATI exchange each, and activates the
		// first whose name equals name.
		Set<UsbCompanion> usbCompanions = getUsbCompanions();
		
		for (UsbCompanion comp : usbCompanions) {
			if (comp.getName().equals(name)) {
				if (comp.activate()) {
					return 0;
				}
				else {
					return 1;
				}
			}
		}
		
		return 1;
	}
	
	/**
	 * Gets the name of the activated companion, whatever the way it is connected.
	 * If the name cannot be retrieved, the method returns an empty String.
	 * 
	 * @return {@link String} If a terminal was activated, returns the MAC address of the associated paired Bluetooth device,
	 *  or the name if the terminal was activated via USB,
	 *  or the device path and name if the terminal was activated via a serial port,
	 *  or the name, IP, MAC address and ssl mode if an IP terminal was activated. Returns an empty String if no terminal was activated.
	 */
	public String getActivatedCompanion() {
		return getStoredCompanion();
	}
	
	/**
	 * This method allows you to know if a USB device is an Ingenico device, based on its vendor identifier.
	 * 
	 * @param device {@link UsbDevice} The device to be tested
	 * @return true if the device is an Ingenico device, false otherwise
	 */
	public static boolean isIngenicoUsbDevice(UsbDevice device) {
		// Only the vendor ID is checked, so any product ID from these two vendors passes.
		if((device.getVendorId() != 1947) && (device.getVendorId() != 2816))
			return false;
		
		return true;
	}
	
	/**
	 * This method retrieves the serial port of a {@link UsbDevice}.
	 * It is mainly useful for internal methods.
	 * 
	 * @param device {@link UsbDevice} Device for which the UsbSerialPort is retrieved
	 * @return {@link UsbSerialPort} The UsbSerialPort instance that corresponds to the device in parameter, or null if it cannot be retrieved.
	 */
	public UsbSerialPort getUsbSerialPort(UsbDevice device) {
		UsbSerialPort port = null;
		
		UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
		if (driver != null) {
			List<UsbSerialPort> ports = driver.getPorts();
			// Returns the driver's first non-null port, or null when the prober has no driver for
			// the device.
			for (UsbSerialPort curPort : ports) {
				if (curPort != null) {
					port = curPort;
					break;
				}
			}
		}
		
		return port;
	}

	private UsbCompanion detectIngenicoDevice(UsbDevice device) {
		// Devices without USB permission yield null and are never opened or probed.
		if ((device == null) || !mUsbManager.hasPermission(device))
			return null;

		UsbDeviceConnection connection = mUsbManager.openDevice(device);
		byte[] buffer = new byte[64];
		int totalRead = 0;
		int read = 0;
		String szAnswer = "";
		
		if (connection == null)
			return null;
		
		UsbSerialPort port = getUsbSerialPort(device);
		if (port != null) {
			try {
				port.open(connection);
				// dummy read to clear pending data on the bulk pipe
				read = port.read(buffer, 10);
				totalRead += read;
				if (read > 0) {
					// If the first dummy read worked, loop for reading all other waiting data (up to 256 characters)
					do {
						read = port.read(buffer, 1100);
						totalRead += read;
					} while (read > 0 && totalRead < 256);
				}
				// Both hardware buffers are purged after draining and before ATI is written, so
				// the reply read below starts clean.
				port.purgeHwBuffers(true, true);
				port.write(ATI.getBytes(), 1000);
				// Reset so that only reply bytes count toward the 256 limit and the length checks
				// below.
				totalRead = 0;
				
				// Stops when a read returns 0 within 1000 ms, when the OK trailer has arrived, or
				// after 256 bytes. A reply cut by the limit then fails the trailer test below.
				do {
					read = port.read(buffer, 1000);
					if (read == 0)
						break;
					szAnswer = szAnswer.concat(new String(buffer, 0, read));
					totalRead += read;
				}while (!szAnswer.endsWith("\r\n\r\nOK\r\n") && totalRead < 256);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					port.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Runs whether or not a serial port was found. The port itself is closed in the finally
		// above.
		connection.close();
		
		UsbCompanion toReturn = null;
		String szName = "";
        // The reply must start with CR LF and end with the 8-character trailer CR LF CR LF "OK" CR
        // LF. A reply with no name between them is exactly 10 bytes, so totalRead > 10 guarantees
        // at least one name character.
        if (totalRead > 10 && szAnswer.startsWith("\r\n") && szAnswer.endsWith("\r\n\r\nOK\r\n")) {
        	// totalRead counts bytes and substring counts chars; the two agree for single-byte
        	// text. Example: "\r\nNAME\r\n\r\nOK\r\n" is 14 bytes, so substring(2, 6) gives
        	// "NAME".
        	szName = szAnswer.substring(2, totalRead-8);
        	toReturn = new UsbCompanion(device, szName);
        }
		
        return toReturn;
	}
	
}
