/*
 * Answers network questions for the app: whether it may go online, given the active connection
 * type, a user preference and a DNS check; whether Wi-Fi or mobile data is connected; which local
 * interface carries traffic; and the device's Wi-Fi address, alone or with port 8000. Each method
 * queries system services or java.net afresh on each call, and the class keeps no state besides
 * its log tag.
 */
package com.fennelin.lima.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtils {
    private static final String TAG = NetworkUtils.class.getSimpleName();

    public static boolean isOnlineAllowed(Context context) {
        // The connection check runs first, and the blocking DNS lookup runs only if it passes.
        return isNetworkUsable(context) && hasInternetAccess();
    }

    public static boolean isNetworkUsable(Context context) {
        // Starts true, so a null context or a missing ConnectivityManager counts as usable.
        boolean connected = true;
        if (context != null)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null)
            {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                // Are we on Mobile, with Mobile Usage allowed?
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The "data_usage" preference defaults to true, so mobile data is allowed until
                // the user turns it off.
                boolean mobileUsageAllowed = sharedPreferences.getBoolean("data_usage", true);

                connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();

                // Are we on Wifi?
                boolean onWifi = activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;

                // Are we on Mobile?
                boolean onMobile = activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;

                boolean onMobileWithMobileAllowed = onMobile && mobileUsageAllowed;

                // Requires a connected active network that is either Wi-Fi, or mobile with the
                // preference on; any other type, such as Ethernet, yields false.
                connected = connected && (onWifi || onMobileWithMobileAllowed);
            }
        }
        return connected;
    }

    private static boolean hasInternetAccess() {
        try {
            // getByName throws if the name cannot be resolved, and an address looked up by name
            // keeps that name as its host name, so success gives true and any exception gives
            // false.
            return ! InetAddress.getByName("google.com").getHostName().equals("");
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks for the Wi-Fi network by type, so it reports Wi-Fi even when another network is the
        // active one.
        NetworkInfo wifiNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetwork != null && wifiNetwork.isConnected();
    }

    public static boolean isMobileConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobileNetwork != null && mobileNetwork.isConnected();
    }


    /**
     * Returns the name of an active interface, preferring wlan0, then eth1, then eth0, then the
     * first name containing rmnet, then the first one found; it returns null when there is no
     * ConnectivityManager, no available active network, a SocketException, or no candidate
     * interface.
     */
    public static String getNetworkInterfaceName(Context context) {
        String interfaceName = null;
        ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            List<String> interfaces = new ArrayList<String>();

            if (activeNetwork != null && activeNetwork.isAvailable()) {
                try {
                    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                    while (networkInterfaces.hasMoreElements()) {
                        NetworkInterface networkInterface = networkInterfaces.nextElement();
                        if (networkInterface.isUp()
                                && !networkInterface.isLoopback()
                                    /* Skip the Wi-Fi P2P interface. */
                                && !networkInterface.getName().contains("p2p0")) {
                            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                            while (inetAddresses.hasMoreElements()) {
                                InetAddress inetAddress = inetAddresses.nextElement();

                                // A name is added once for each of its non-loopback addresses, so
                                // it may appear several times; later steps only test membership
                                // and read the first entry.
                                if (!inetAddress.isLoopbackAddress()) {
                                    interfaces.add(networkInterface.getName());
                                }
                            }
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                    return interfaceName;
                }

                if (interfaces.isEmpty()) {
                    Log.e(TAG, "interfaces is empty");
                } else {
                    // Prefer wlan0, then eth1, then eth0
                    if (interfaces.contains("wlan0")) {
                        interfaceName = "wlan0";
                        Logger.log(Log.INFO, TAG, interfaceName);

                    } else if (interfaces.contains("eth1")) {
                        interfaceName = "eth1";
                        Logger.log(Log.INFO, TAG, interfaceName);

                    } else if (interfaces.contains("eth0")) {
                        interfaceName = "eth0";
                        Logger.log(Log.INFO, TAG, interfaceName);

                    } else {
                        interfaceName = null;
                        // Takes the first rmnet interface in enumeration order, so [rmnet0,
                        // rmnet1] gives rmnet0.
                        for (String s : interfaces) {
                            if (s.contains("rmnet")) {

                                // mobile network
                                interfaceName = s;
                                break;
                            }
                        }
                        if (interfaceName == null) {
                            // Fall back to the first interface
                            interfaceName = interfaces.get(0);
                        }
                        Logger.log(Log.INFO, TAG, interfaceName);
                    }
                }
            } else {
                // No available active network
                interfaceName = null;
            }

        }

        return interfaceName;
    }

    public static String getWifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ipAddress;

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ipAddress = wifiInfo.getIpAddress();

        // getIpAddress gives the address as an int in little-endian byte order, which
        // formatIpAddress turns into dotted form; with no Wi-Fi connection the int is 0, giving
        // 0.0.0.0.
        return Formatter.formatIpAddress(ipAddress);
    }

    public static String getWifiServerAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Only give an address when Wi-Fi networks are configured.
        List<WifiConfiguration> configuredWifiNetworks = wifiManager.getConfiguredNetworks();
        if (configuredWifiNetworks != null && configuredWifiNetworks.size() > 0) {

            return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress()) + ":8000";
        } else {

            // No configured networks.
            return "";
        }
    }
}
