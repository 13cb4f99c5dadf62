/*
 * Represents one host on the local network, identified by IP string, with several probes to learn
 * whether it is there. isPingable uses InetAddress reachability, isConnectible tries TCP connects
 * to fixed ports, isFoundInARP searches the kernel ARP table, and hasNetworkInterface detects an
 * address owned by this device. The ARP and interface probes also fill mac and vendor as side
 * effects. getType guesses a category from the host name unless an interface was found.
 */
package com.velnelor.express.network.dartactivetestinglib;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class Device {
	public static enum Type {
		PHONE, TABLET, PC, OTHER
	};

	private InetAddress address;
	private String ip, mac, name, vendor;
	public Type type;
	private NetworkInterface networkInterface;

	/**
	 * If the lookup fails, address and ip both stay null and the probes below return false.
	 */
	public Device(String ip) {
		this.type = Type.OTHER;
		try {
			address = InetAddress.getByName(ip);
			this.ip = ip;
			this.name = address.getHostName();
		} catch (Exception e) {
			Log.d("DART_LANSCAN", "Exception in Device", e);
		}
	}

	public String getIp() {
		return ip;
	}

	public String getMac() {
		return mac;
	}

	public String getName() {
		return name;
	}

	public String getVendor() {
		return vendor;
	}

	/**
	 * Returns the stored type when there is no address, when the name contains the IP (reverse
	 * lookup gave no real host name), or when a local interface set it already. Checks run PC,
	 * then TABLET, then PHONE, so a host named "phone-pc" is classed as PC and "ipad" as TABLET.
	 */
	public Type getType() {
		if (address == null || name.contains(ip) || networkInterface != null)
			return type;

		if (name.toLowerCase().contains("macbook") || name.toLowerCase().contains("desktop") || name.toLowerCase().contains("pc"))
			return Type.PC;
		else if (name.toLowerCase().contains("pad") || name.toLowerCase().contains("tablet"))
			return Type.TABLET;
		else if (name.toLowerCase().contains("phone"))
			return Type.PHONE;
		else
			return type;
	}

	public boolean isPingable(int timeout) {
		boolean success = false;
		if (address == null)
			return success;
		try {
			success = address.isReachable(timeout);
		} catch (Exception e) {
			Log.d("DART_LANSCAN", "Exception in isPingable", e);
		}
		return success;
	}
	
	/**
	 * Returns true at the first port that accepts a connection; each try waits up to timeout, so a
	 * silent host costs four timeouts.
	 */
	public boolean isConnectible(int timeout) {
		int[] ports = { 139, 445, 22, 80 };
		for (int i = 0; i < ports.length; i++) {
			// a closed socket cannot be reused, so each port gets its own
			Socket socket = new Socket();
			boolean success = false;
			try {
				// Binding to null picks an ephemeral local address and port before connecting.
				socket.bind(null);
				socket.connect((new InetSocketAddress(ip, ports[i])), timeout);
				success = true;
				return success;
			} catch (SocketTimeoutException ste) {
				// no answer in time, try the next port
			} catch (SocketException ste) {
				// refused or unreachable, try the next port
			} catch (Exception e) {
				Log.d("DART_LANSCAN", "Exception in isConnectible", e);
			}finally {
				try {
					socket.close();
				} catch (Exception e) {
					Log.d("DART_LANSCAN", "Exception in isConnectible", e);
				}
			}
		}
		return false;
	}

	/**
	 * Rows of /proc/net/arp split on runs of spaces into IP address, HW type, flags and HW
	 * address, so index 0 is the IP and index 3 the MAC. The header row never matches a valid IP.
	 */
	public boolean isFoundInARP() {
		boolean success = false;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;
			while ((line = br.readLine()) != null) {
				String[] splitted = line.split(" +");
				String ipTemp = splitted[0];
				String macTemp = splitted[3];

				if (splitted != null && splitted.length >= 4) {
					// An all-zero MAC marks an entry that never resolved, so it does not count as
					// found.
					if (ip.equals(ipTemp) && !macTemp.equals("00:00:00:00:00:00") && macTemp.matches("..:..:..:..:..:..")) {
						mac = macTemp;
						resolveVendor(macTemp);
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * NetworkInterface.getByInetAddress only finds interfaces on this machine, so success means
	 * the address is the device's own.
	 */
	public boolean hasNetworkInterface() {
		boolean success = false;
		StringBuilder macStringBuilder = new StringBuilder();
		NetworkInterface network;
		if (address == null)
			return success;
		try {
			network = NetworkInterface.getByInetAddress(address);
			if (network == null)
				return success;
			networkInterface = network;
			byte[] mac = network.getHardwareAddress();
			for (int i = 0; i < mac.length; i++) {
				// Writes each byte as two uppercase hex digits joined by colons, e.g. bytes 0x0A
				// and 0x1B become "0A:1B".
				macStringBuilder.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
			}
			this.mac = macStringBuilder.toString();
			resolveVendor(macStringBuilder.toString());
			// A local interface always sets the type to PHONE, which getType then returns
			// unchanged.
			if (type == null || type != Type.PHONE)
				type = Type.PHONE;
			success = true;
		} catch (SocketException e) {
			// for now eat exceptions
			e.printStackTrace();
		} catch (Exception ste) {
			// for now eat exceptions
			ste.printStackTrace();
		}
		return success;
	}

	@Override
	public String toString() {
		return ip + ", " + mac + "\n";
	}

	/**
	 * Stores the looked-up vendor, or "Unknown" when the lookup returns null.
	 */
	private void resolveVendor(String mac) {
		String ven = new VendorLookupAPI(mac).getVendor();
		vendor = ven != null ? ven : "Unknown";
	}
}
