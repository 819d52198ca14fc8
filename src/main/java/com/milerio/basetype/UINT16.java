package com.milerio.basetype;

/**
 * Holder for an unsigned 16-bit value read out of a packet.
 */
public class UINT16 {
	private char m_value;

	public UINT16(char value){
		m_value = value;
	}
	public void setValue(char value){
		m_value = value;
	}
	public char getValue(){
		return m_value;
	}
}
