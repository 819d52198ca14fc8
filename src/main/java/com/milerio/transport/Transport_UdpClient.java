/*
 * Implements IComm for UDP by passing each call straight to an NdkSupport UDP routine, together
 * with the shared handle. Connect has to run before the other methods. Send, Receive and
 * DisConnect return the routine's result unchanged, while ResetInputStream drops it.
 */
package com.milerio.transport;

import android.annotation.SuppressLint;

@SuppressLint({ "UseValueOf", "UseValueOf" })
public class Transport_UdpClient implements IComm {

	// Handle filled by UDPOpen and passed to every later NdkSupport call. Connect returns
	// UDPOpen's result unchanged.
	private Long handle = new Long(0);
	
	public int Connect(String remoteIp, int remotePort)
	{
		return NdkSupport.UDPOpen(remoteIp, remotePort, handle);
	}
	
	@Override
	public int Send(byte[] buffer, int offset, int m_count) {
		return NdkSupport.UDPSendBuffer(handle, buffer, offset, m_count);
	}

	@Override
	public int Receive(byte[] bufferRead, int LenToRecv) {
		return NdkSupport.UDPRecvBuffer(handle, bufferRead, LenToRecv);
	}

	@Override
	public int DisConnect() {
		return NdkSupport.UDPClose(handle);
	}

	@Override
	public void ResetInputStream() {
		NdkSupport.UDPIoflush(handle);
	}
}
