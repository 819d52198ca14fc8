/*
 * Adapts the M201 driver to a device whose RFID module is powered on before the serial link opens
 * and powered off after it closes.
 */
package com.milerio.reader;

import cn.pda.serialport.SerialPort;

import java.io.IOException;

public class DriverAH2202 extends DriverM201{
	@Override
	public int OpenCom(String sPath, int m_baud, String sFrame, byte addr) {
		SerialPort mPort;
		// Exceptions while powering on are printed and ignored, so the transport connect still
		// runs.
		try {
			mPort = new SerialPort(13, 38400, 0);
			SerialPort.power3v3on();
			SerialPort.rfidPoweron();
			mPort.close(13);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		int iret = m_transport.connectCom(sPath, m_baud, sFrame, addr);
		// The 500 ms pause follows only a successful connect.
		if (iret == 0) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			} // wait for device
		}
		return iret;
	}
	@Override
	public int Close() {
		int iret = m_transport.disConnect();
		// Power is cut only after a disconnect that returns 0.
		if(iret == 0){
			SerialPort.rfidPoweroff();
			SerialPort.power3v3off();
		}
		return iret;
	}

	@Override
	public String GetDeviceName() {
		return "AH2202";
	}

}
