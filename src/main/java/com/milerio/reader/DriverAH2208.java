/*
 * Adapts the M201 driver to a device that needs RFID power, GPIO 91 set high and
 * NdkSupport.AH2208Init to succeed before the serial link opens, with power and GPIO lowered again
 * on close.
 */
package com.milerio.reader;

import cn.pda.serialport.SerialPort;

import com.milerio.transport.NdkSupport;

import java.io.IOException;

public class DriverAH2208 extends DriverM201{

	@Override
	public int OpenCom(String sPath, int m_baud, String sFrame, byte addr) {
		SerialPort m_port = null;
		try {
			m_port = new SerialPort(12, 38400, 0);
			// Returns -2 if the device check or AH2208Init fails; exceptions in this block are
			// swallowed silently.
			if (!m_port.IsDevOK()) { return -2; }
			SerialPort.rfidPoweron();
			SerialPort.setGPIOhigh(91);
			m_port.close(12);
		} catch (SecurityException e) {
		} catch (IOException e) {
		}
		if(NdkSupport.AH2208Init() != 0)
			return -2;
		try {
			// Unlike DriverAH2202, the 500 ms wait comes before connecting and runs every time.
			Thread.sleep(500);
		} catch (InterruptedException e) {
		} // wait for device
		return m_transport.connectCom(sPath,m_baud,sFrame,addr);
	}

	@Override
	public int Close(){
		SerialPort m_port = null;
		try {
			m_port = new SerialPort(12, 38400, 0);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Power and GPIO go low before the disconnect, whatever it returns; if the constructor
		// threw, m_port stays null and its close is skipped.
		SerialPort.setGPIOlow(91);
		SerialPort.rfidPoweroff();
		if (m_port != null)
			m_port.close(12);
		return m_transport.disConnect();
	}

	@Override
	public String GetDeviceName() {
		return "AH2208";
	}
}
