/*
 * Wraps a serial device node: Connect checks that the path is readable and writable, then native
 * NdkSupport calls do the opening, I/O, flushing and closing.
 */
package com.milerio.transport;

import android.annotation.SuppressLint;

import java.io.File;

@SuppressLint({ "UseValueOf", "UseValueOf" })
public class Transport_SerialPort implements IComm{

	// The same handle object is passed to every native call.
	private Long hCom = new Long(0);
	
	public int Connect(String portName, int bandrate, String Frame)
	{
		int iret;
		File dev0 = new File(portName);
		if (dev0.canRead() && dev0.canWrite())
		{
			iret = NdkSupport.COMOpen(portName, bandrate, Frame, hCom);
			if (iret == 0)
			{
				return 0;
			}
		}
		else
		{
			// A path that cannot be both read and written gives -2; otherwise COMOpen's result is
			// returned.
			return -2;
		}
		return iret;
	}

	@Override
	public int Send(byte[] buffer, int offset, int m_count){
		return NdkSupport.COMSendBuffer(hCom, buffer, offset, m_count);
	}

	@Override
	public int Receive(byte[] bufferRead, int LenToRecv){
		return NdkSupport.COMRecvBuffer(hCom, bufferRead, LenToRecv);
	}

	@Override
	public int DisConnect() {
		return NdkSupport.COMClose(hCom);
	}

	@Override
	public void ResetInputStream(){
		NdkSupport.COMIoflush(hCom);
	}
}
