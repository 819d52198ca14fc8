package com.milerio.basetype;

/**
 * Holder for an unsigned 8-bit value read out of a packet. getValue returns the raw byte, so
 * 0xE0 compares equal to -32.
 */
public class UINT8 {
	private byte m_value;

	public UINT8(byte value){
		m_value = value;
	}
	public void setValue(byte value){
		m_value = value;
	}
	public byte getValue(){
		return m_value;
	}
}
