package com.milerio.reader;

/**
 * UR-PAN: an RPAN reader with its own device name, so the RPAN calls of ADReaderInterface
 * serve it too.
 */
public class DriverURPAN extends DriverRPAN {

	@Override
	public String GetDeviceName() {
		return "UR-PAN";
	}
}
