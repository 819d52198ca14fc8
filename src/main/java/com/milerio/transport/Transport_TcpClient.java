/*
 * Forwards each IComm call to the native TCP client functions, all keyed by one handle.
 */
package com.milerio.transport;

import android.annotation.SuppressLint;

/**
 * Suppresses the lint warning about new Long. handle needs a boxed object of its own for native
 * code to write into.
 */
@SuppressLint({ "UseValueOf", "UseValueOf" })
public class Transport_TcpClient implements IComm {

	// Handle filled by TCPClientOpen and passed to every later NdkSupport call. Connect returns
	// TCPClientOpen's result unchanged.
	private Long handle = new Long(0);
	
	public int Connect(String remoteIp, int remotePort)
	{
		return NdkSupport.TCPClientOpen(remoteIp, remotePort, handle);
	}
	
	@Override
	public int Send(byte[] buffer, int offset, int m_count) {
		// The handle is unboxed at each call, so it passes the value TCPClientOpen wrote.
		return NdkSupport.TCPClientSendBuffer(handle, buffer, offset, m_count);
	}

	@Override
	public int Receive(byte[] bufferRead, int LenToRecv) {
		return NdkSupport.TCPClientRecvBuffer(handle, bufferRead, LenToRecv);
	}

	@Override
	public int DisConnect() {
		return NdkSupport.TCPClientClose(handle);
	}

	@Override
	public void ResetInputStream() {
		NdkSupport.TCPClientIoflush(handle);
	}
}
