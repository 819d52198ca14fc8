// Stand-in for FTDI's D2XX USB-serial driver for Android (com.ftdi.j2xx), which no registry
// serves. Only the members Transport_Ztek calls. It has one device, present once a test has
// plugged a pair of streams into it with PlugDevice.
package com.ftdi.j2xx;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

public class D2xxManager {
	public static final byte FT_DATA_BITS_7 = 7;
	public static final byte FT_DATA_BITS_8 = 8;
	public static final byte FT_STOP_BITS_1 = 0;
	public static final byte FT_STOP_BITS_2 = 2;
	public static final byte FT_PARITY_NONE = 0;
	public static final byte FT_PARITY_ODD = 1;
	public static final byte FT_PARITY_EVEN = 2;
	public static final byte FT_BITMODE_RESET = 0;
	public static final short FT_FLOW_NONE = 0;

	public static class D2xxException extends Exception {
		public D2xxException(String msg) {
			super(msg);
		}
	}

	private static final D2xxManager s_instance = new D2xxManager();
	private static InputStream s_fromDevice = null;
	private static OutputStream s_toDevice = null;

	/**
	 * Plugs in the one device: the host reads what the device sends from fromDevice and writes to
	 * toDevice. Null streams unplug it.
	 */
	public static void PlugDevice(InputStream fromDevice, OutputStream toDevice) {
		s_fromDevice = fromDevice;
		s_toDevice = toDevice;
	}

	public static D2xxManager getInstance(Context ctx) throws D2xxException {
		return s_instance;
	}

	public int createDeviceInfoList(Context ctx) {
		return s_fromDevice != null ? 1 : 0;
	}

	public boolean setVIDPID(int vid, int pid) {
		return true;
	}

	public FT_Device openByIndex(Context ctx, int index) {
		if (index != 0 || s_fromDevice == null)
			return null;
		return new FT_Device(s_fromDevice, s_toDevice);
	}
}
