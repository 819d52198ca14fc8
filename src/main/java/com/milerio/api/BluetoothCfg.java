package com.milerio.api;

/**
 * One bonded Bluetooth device, as GetPairBluetooth lists it. The name defaults to "" because
 * a device may report none.
 */
public class BluetoothCfg {
	private String m_name = "";
	private String m_addr = "";

	public void SetName(String name)
	{
		m_name = (name == null) ? "" : name;
	}

	public void SetAddr(String addr)
	{
		m_addr = addr;
	}

	public String GetName()
	{
		return m_name;
	}

	public String GetAddr()
	{
		return m_addr;
	}
}
