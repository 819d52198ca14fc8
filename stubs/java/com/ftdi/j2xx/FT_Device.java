// Stand-in for FTDI's D2XX device handle (com.ftdi.j2xx.FT_Device): the members Transport_Ztek
// calls, over the streams plugged into D2xxManager. Line settings are accepted and ignored.
package com.ftdi.j2xx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FT_Device {
	private final InputStream m_in;
	private final OutputStream m_out;
	private boolean m_open = true;

	FT_Device(InputStream in, OutputStream out) {
		m_in = in;
		m_out = out;
	}

	public boolean isOpen() {
		return m_open;
	}

	public boolean setBitMode(byte mask, byte mode) {
		return m_open;
	}

	public boolean setBaudRate(int baud) {
		return m_open;
	}

	public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
		return m_open;
	}

	public boolean setFlowControl(short flow, byte xon, byte xoff) {
		return m_open;
	}

	/** Bytes written, or -1. */
	public int write(byte[] data, int len) {
		try {
			m_out.write(data, 0, len);
			m_out.flush();
			return len;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Bytes waiting to be read, or -1. */
	public int getQueueStatus() {
		try {
			return m_open ? m_in.available() : -1;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Bytes read, or -1. */
	public int read(byte[] data, int len) {
		try {
			return m_in.read(data, 0, len);
		} catch (IOException e) {
			return -1;
		}
	}

	public void close() {
		m_open = false;
	}
}
