package com.milerio.transport;

/**
 * Node address of the peer. 0xFF (the default) accepts frames from any address.
 */
public class SockaddrAnSer {
	private byte m_nad = (byte) 0xFF;

	public void setNad(byte nad){
		m_nad = nad;
	}
	public byte getNad(){
		return m_nad;
	}
}
