/*
 * Reports an IPv4 address of a named network interface as text, with a fallback value when none is
 * found.
 */
package app.media;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class NetworkUtils {
    // Returns the first non-loopback IPv4 address of the named interface, or defaultValue.
    public static String getInterfaceAddress(String ifaceName, String defaultValue) {
        InetAddress found = null;
        try {
            // getByName returns null for an unknown name, and the NullPointerException that
            // follows is caught below, giving defaultValue.
            NetworkInterface iface = NetworkInterface.getByName(ifaceName);
            Enumeration<InetAddress> addresses = iface.getInetAddresses();
            while (true) {
                if (!addresses.hasMoreElements()) {
                    break;
                }
                InetAddress addr = addresses.nextElement();
                // When there are several addresses, the enumeration order decides which one wins.
                if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address)) {
                    found = addr;
                    break;
                }
            }
        } catch (Exception e) {
            // Failures are only logged; the caller just sees defaultValue.
            Log.e(NetworkUtils.class.getName(), "Couldn't get InetAddress from network interface - " + ifaceName);
        }
        return found != null ? found.getHostAddress() : defaultValue;
    }
}
