/*
 * M201 variant with a 20000 default inventory timeout whose OpenHid connects over USB.
 */
package com.milerio.reader;

public class DriverTpad extends DriverM201 {
	
	public DriverTpad()
	{
		defaultInventoryTimeout=20000;
	}
	
	@Override
	public int OpenHid(String usbDes)
	{
		return m_transport.connectUsb(usbDes);
	}
}
