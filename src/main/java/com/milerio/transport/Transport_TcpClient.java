package com.milerio.transport;

import android.annotation.SuppressLint;

@SuppressLint({ "UseValueOf", "UseValueOf" })
public class Transport_TcpClient implements IComm {

	// Handle filled by TCPClientOpen and passed to every later NdkSupport call. Connect returns
	// TCPClientOpen's result unchanged.
	private Long handle = new Long(0);
	
	public int Connect(String remoteIp, int remotePort)
	{
		int iret;
		iret = NdkSupport.TCPClientOpen(remoteIp, remotePort, handle);
		return iret;
	}
	
	@Override
	public int Send(byte[] buffer, int offset, int m_count) {
		int iret;
		iret = NdkSupport.TCPClientSendBuffer(handle, buffer, offset, m_count);
		return iret;
	}

	@Override
	public int Receive(byte[] bufferRead, int LenToRecv) {
		int iret;
		iret = NdkSupport.TCPClientRecvBuffer(handle, bufferRead, LenToRecv);
		return iret;
	}

	@Override
	public int DisConnect() {
		int iret;
		iret = NdkSupport.TCPClientClose(handle);
		return iret;
	}

	@Override
	public void ResetInputStream() {
		NdkSupport.TCPClientIoflush(handle);
	}
}
