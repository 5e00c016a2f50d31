/*
 * Collects static device helpers: the current IPv4 address as a packed int or a dotted string, the
 * app version name, an app-specific files folder, available memory with an optional cutback, a MAC
 * address, and SHA-1 hex digests. Each helper stands alone, except that getIpAddressString unpacks
 * getIpAddress's int and sha1 formats its digest through toHex.
 */
package app.media;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

public final class NetworkUtil {
		
	/**
	 * Read once at class load, so it reflects the storage directory at that time.
	 */
	public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	static {
		new StringBuilder(String.valueOf(externalStoragePath)).append("/").append("appcache").toString();
	}
	
	/**
	 * A null array counts as empty.
	 */
	public static int sizeOf(int[] array) {
		return array != null ? array.length : 0;
	}
	
	/**
	 * Returns -1 when no network is connected, when the network is neither Wi-Fi nor Ethernet, or
	 * when eth0 has no usable IPv4 address.
	 */
	public static int getIpAddress(Context context) {
		ConnectivityManager conman = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = conman.getActiveNetworkInfo();

	    int ipAddress = -1;
	    
	    if( netInfo != null && netInfo.isConnected() ) {
	    	
			int type = netInfo.getType();
			if (type == ConnectivityManager.TYPE_WIFI) {
				WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		 
				WifiInfo wifiInfo = wifiMan.getConnectionInfo();
				
				// WifiInfo packs the address with the first octet in the low byte; the Ethernet
				// branch builds the same order.
				ipAddress = wifiInfo.getIpAddress();
				
		    } else if (type == ConnectivityManager.TYPE_ETHERNET) {
		    	try {
			    	NetworkInterface intf = NetworkInterface.getByName("eth0");
			    	Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
		            while (enumIpAddr.hasMoreElements()) {
		                InetAddress inetAddress = enumIpAddr.nextElement();
		                if (inetAddress instanceof Inet4Address && !inetAddress.isAnyLocalAddress() && !inetAddress.isLoopbackAddress()) {
		                	byte[] ips = ((Inet4Address)inetAddress).getAddress();
		                    return (ips[3] & 0xff) << 24 | (ips[2] & 0xff) << 16 | (ips[1] & 0xff) << 8 | ips[0] & 0xff;
		                }
		            }
		            
		            return ipAddress;
		    	} catch( Exception ex) {
		    		// Any failure here logs and yields -1; that includes a missing eth0, whose
		    		// null interface throws on use.
		    		Log.e(NetworkUtil.class.getName(), "Couldn't read ip address", ex);
		    		return ipAddress;
		    	}
		    } else {
		    	return ipAddress;
		    }
	    }
	    
	    return ipAddress;
	}
	
	public static String getAppVersionName(Context context) {
		
		String pkgName = context.getPackageName();
		
		// Stays empty when the package lookup throws.
		String versionName = "";
		
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pInfo = pm.getPackageInfo(pkgName, 0);
			versionName = pInfo.versionName;
		} catch( Exception ex ) {
			Log.e(NetworkUtil.class.getName(), "Couldn't get '" + pkgName + "' version name", ex);
		}
		
		return versionName;
	}
	
	public static File getExternalDir(Context context, String folderName) {
		File extDir = context.getExternalFilesDir(null);
		// Falls back to internal storage when external files storage is unavailable; a non-empty
		// folderName becomes a subfolder that is created on demand.
		if( extDir == null ) {
			extDir = context.getFilesDir();
		}
		
		if( !TextUtils.isEmpty(folderName) ){
			extDir = new File(extDir, folderName);
			extDir.mkdirs();
		}
		
		return extDir;
	}

    public static String getIpAddressString(Context context) {
    	int ipAddress = getIpAddress(context);
    	if( ipAddress != -1 ) {
	        byte[] addressBytes = {(byte)(0xff & ipAddress),
	                            (byte)(0xff & (ipAddress >> 8)),
	                            (byte)(0xff & (ipAddress >> 16)),
	                            (byte)(0xff & (ipAddress >> 24))};

	        try {
	            return InetAddress.getByAddress(addressBytes).getHostAddress();
	        } catch (UnknownHostException ex) {
	            // getByAddress throws only for an array of illegal length, and this array always
	            // has 4 bytes.
	            throw new AssertionError();
	        }
    	}
    	// With no address, an empty string is returned rather than a dotted address.
    	return "";
    }
	
	/**
     * Get available memory of the device
     * 
     * @param buff the buffer of {@link android.app.ActivityManager.MemoryInfo}
     * @param off  if true then the reported memory is reduced
     * @return     the memory size in byte
     */
    public static long getAvailableMemory(Context context, ActivityManager.MemoryInfo buff, boolean off) {
    	
    	ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		
		am.getMemoryInfo(buff);
		
		long availMem = buff.availMem;
		
		Log.i(NetworkUtil.class.getName(), "getAvailableMemory 1111111, availMem" + availMem);
		final long THRESHOLD_MEM_CACHE = 1024 * 1024 * 250;
		final long LUMPINESS_MEM_CACHE = 1024 * 1024 * 30;
		// With off set, 100 MB available reports 30 MB, 400 MB reports 200 MB, and anything under
		// 30 MB is left unchanged.
		if( off && availMem >= LUMPINESS_MEM_CACHE ) {
			if( availMem < THRESHOLD_MEM_CACHE )
				availMem = LUMPINESS_MEM_CACHE;
			else
				availMem /= 2;
		}
		
		Log.i(NetworkUtil.class.getName(), "getAvailableMemory 2222222, availMem" + availMem);
		
    	return availMem;
    }
    
    /**
     * Returns MAC address of the given interface name.
     *
     * @param interfaceName
     *          e.g. eth0 or wlan0
     * @return:  mac address or empty string
     */
    public static String getMacAddress(String interfaceName) {
        try {
            NetworkInterface intf = NetworkInterface.getByName(interfaceName);
            if (intf != null) {
                byte[] mac = intf.getHardwareAddress();
                // Prints the first six bytes as lowercase hex pairs, so bytes 0x0A and 0xFF print
                // as 0a and ff. An empty string comes back when the interface is missing, has no
                // hardware address or throws.
                if (mac != null)
                	return String.format("%02x:%02x:%02x:%02x:%02x:%02x",mac[0],mac[1],mac[2],mac[3],mac[4],mac[5]);
            }
        } catch (Exception ex) {
        } // exceptions are ignored
		return "";
    }
    
    /**
     * Returns the SHA-1 digest of a string as HEX, or null if SHA-1 is unavailable.
     */
    public static String sha1(String str) {

	    byte[] hash = null;

	    try {

	    	// Encodes the text with the platform default charset.
	    	byte[] v = str.getBytes();
	    	
	        MessageDigest md = MessageDigest.getInstance("SHA-1");
	        md.update(v);
	        hash = md.digest();

	    } catch (NoSuchAlgorithmException e) {
	        return null;
	    }
	    
	    return toHex(hash);
	}
    
    /**
     * Converts a digest encoded with raw bytes to a HEX string.
     */
    public static String toHex(byte[] value) {
    	
    	String hex = "";
    	for(int i=0;i<value.length;i++) {
    		 
    		// Masking with 0xFF turns a negative byte into 0 to 255. Single digits get a leading
    		// zero, so 0x0A becomes 0a and a 20-byte SHA-1 digest gives 40 characters.
    		String s = Integer.toHexString(value[i]&0xFF);
    		if(s.length()==1) {
    			hex += "0";
    		}
    		hex += s;
    	}
    	
    	return hex;
    }
}
