package com.milerio.reader;

/**
 * LS405: an M201-protocol reader with its own device name.
 */
public class DriverLS405 extends DriverM201 {

	@Override
	public String GetDeviceName() {
		return "LS405";
	}
}
