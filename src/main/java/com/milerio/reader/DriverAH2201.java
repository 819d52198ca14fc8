package com.milerio.reader;

/**
 * AH2201: an M201-protocol reader, the sibling of DriverAH2202, with its own device name.
 */
public class DriverAH2201 extends DriverM201 {

	@Override
	public String GetDeviceName() {
		return "AH2201";
	}
}
