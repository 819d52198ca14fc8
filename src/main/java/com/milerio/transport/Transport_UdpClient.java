package com.milerio.transport;

import android.annotation.SuppressLint;

@SuppressLint({ "UseValueOf", "UseValueOf" })
public class Transport_UdpClient implements IComm {

	// Handle filled by UDPOpen and passed to every later NdkSupport call. Connect returns
	// UDPOpen's result unchanged.
	private Long handle = new Long(0);
	
	public int Connect(String remoteIp, int remotePort)
	{
		int iret;
		iret = NdkSupport.UDPOpen(remoteIp, remotePort, handle);
		return iret;
	}
	
	@Override
	public int Send(byte[] buffer, int offset, int m_count) {
		int iret;
		iret = NdkSupport.UDPSendBuffer(handle, buffer, offset, m_count);
		return iret;
	}

	@Override
	public int Receive(byte[] bufferRead, int LenToRecv) {
		int iret;
		iret = NdkSupport.UDPRecvBuffer(handle, bufferRead, LenToRecv);
		return iret;
	}

	@Override
	public int DisConnect() {
		int iret;
		iret = NdkSupport.UDPClose(handle);
		return iret;
	}

	@Override
	public void ResetInputStream() {
		NdkSupport.UDPIoflush(handle);
	}
}
