// Stand-in for the handheld maker's serial/GPIO/power library (cn.pda.serialport), which no
// registry serves. The members the code calls; it opens nothing and keeps the power and GPIO
// state it was told in static fields that tests can read.
package cn.pda.serialport;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SerialPort {
	/** Whether a new port reports IsDevOK; tests may clear it. */
	public static boolean s_devPresent = true;
	public static boolean s_rfidPower = false;
	public static boolean s_power3v3 = false;
	/** GPIO number to level (true = high), as last set. */
	public static final Map<Integer, Boolean> s_gpio = new HashMap<Integer, Boolean>();
	/** Port number of the last open port, or -1. */
	public static int s_openPort = -1;

	private final boolean m_ok;

	public SerialPort(int port, int baud, int flags) throws SecurityException, IOException {
		m_ok = s_devPresent;
		if (m_ok)
			s_openPort = port;
	}

	public boolean IsDevOK() {
		return m_ok;
	}

	public void close(int port) {
		if (s_openPort == port)
			s_openPort = -1;
	}

	public static void setGPIOhigh(int gpio) {
		s_gpio.put(gpio, true);
	}

	public static void setGPIOlow(int gpio) {
		s_gpio.put(gpio, false);
	}

	public static void rfidPoweron() {
		s_rfidPower = true;
	}

	public static void rfidPoweroff() {
		s_rfidPower = false;
	}

	public static void power3v3on() {
		s_power3v3 = true;
	}

	public static void power3v3off() {
		s_power3v3 = false;
	}
}
