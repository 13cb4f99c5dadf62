/*
 * Carries one device found on the local network as raw IP and MAC bytes plus a name and vendor.
 * Static helpers turn a MAC string into bytes and IP bytes into dotted text.
 */
package com.velnelor.express.network.dart.codec.types;

import java.math.BigInteger;
import java.util.Arrays;

public class LanDevice{

	public byte[] ipAddress;
	public byte[] macAddress;
	public String  deviceName;
	public String  deviceVendor;


	
	
	public LanDevice(byte[] ipAddress, 
					 byte[] macAddress,
					 String deviceName, 
					 String deviceVendor){
		
		this.ipAddress 		= ipAddress;	
		this.macAddress 	= macAddress;
		this.deviceName 	= deviceName;		
		this.deviceVendor 	= deviceVendor;		
	}

	@Override
	public String toString() {
		return "LanDevices: [" +
		"ipAddress=" + Arrays.toString(ipAddress) +	
		", macAddress=" + Arrays.toString(macAddress) + 		
		", deviceName=" + deviceName + 		
		", deviceVendor=" + deviceVendor + 		
		", getClass()=" + getClass() + 		
		", hashCode()=" + hashCode() + 		
		", toString()=" + super.toString() + "]";
	}

	public static byte[] getMacAddressByteArray(final String macAddressWithColons, final String regex) {
		// Produces one output byte per piece from the split, so "aa:bb:cc:dd:ee:ff" split on ":"
		// gives six bytes.
		final String[] hexValueStrings = macAddressWithColons.split(regex);

		final byte[] macAddressByteArray = new byte[hexValueStrings.length];

		for (int i = 0; i < hexValueStrings.length; i++) {
			// BigInteger.toByteArray may add a leading sign byte, so "ff" becomes {0x00, 0xFF}. A
			// piece that is not hex throws NumberFormatException.
			final byte[] b = (new BigInteger(hexValueStrings[i], 16)).toByteArray();
			// keep only the lowest byte of the parsed value
			macAddressByteArray[i] = b[b.length - 1];
		}

		return macAddressByteArray;
	}

	public static String getIpAddressString(byte[] bytes) {
		StringBuilder ipAddress = new StringBuilder();
		int totalBytes = 4;

		for (byte b: bytes) {
			int currentByte = b & 0xff;
			ipAddress.append(currentByte);
			if (--totalBytes > 0) {
				ipAddress.append(".");
			}
		}
		return ipAddress.toString();
	}
}
