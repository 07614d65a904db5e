package com.dorvarel.sholawat_nabi_lengkap.offline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: a network interface other than loopback that is up.
 */
public class NetworkChecker {
    public static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the device has no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // An interface that is up counts even if nothing beyond it is reachable.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // An error while listing interfaces is treated as offline.
            e.printStackTrace();
        }
        return false;
    }
}
