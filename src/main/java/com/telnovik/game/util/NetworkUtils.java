/*
 * Finds an address for this device by scanning its network interfaces, preferring the first
 * non-loopback IPv4 address and otherwise falling back to any non-loopback address.
 */
package com.telnovik.game.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkUtils {
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
						
						// Addresses containing 10.0.2 are passed over and the scan continues.
						if(inetAddress.getHostAddress().contains("10.0.2")){
							continue;
						}
						
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (Exception e) {

		}
		// Reached when no address qualified or the scan threw; that exception is swallowed.
		return getFallbackIpAddress();
	}

	private static String getFallbackIpAddress() {
		String ip = "";
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface nif = en.nextElement();
				Enumeration<InetAddress> inet = nif.getInetAddresses();
				while (inet.hasMoreElements()) {
					InetAddress ip2 = inet.nextElement();
					// ip is overwritten on each match, so the last non-loopback address seen, IPv4
					// or IPv6, wins; with none the result is an empty string.
					if (!ip2.isLoopbackAddress()) {
						ip = ip2.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return ip;
	}
}
