/*
 * Walks the network interfaces in the order the platform lists them and skips any that are down or
 * loopback. It saves the first IPv4 address found, overwriting any earlier value, or "" when none
 * is found or the listing fails.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Saves this device's first non-loopback IPv4 address in prefs "app", key "ipLocation" ("" when none).
 */
public class IPLocation {

    public static void getIPLocation(Context context, String appId) {
        String ip = "";
        try {
            // The label lets the first match leave both loops at once.
            search:
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        ip = address.getHostAddress();
                        break search;
                    }
                }
            }
        } catch (SocketException e) {
            LogUtils.logError("getIPLocation", e);
        }
        // The app id is used only in this log line.
        LogUtils.logDebug("ipLocation of " + appId + ": " + ip);
        SharedPrefUtils.putString(context, "app", "ipLocation", ip);
    }
}
