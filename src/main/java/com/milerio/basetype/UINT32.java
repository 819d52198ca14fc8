package com.milerio.basetype;

/**
 * Holder for an unsigned 32-bit value read out of a packet, kept in a long (0..4294967295).
 */
public class UINT32 {
	private long m_value;

	public UINT32(long value){
		m_value = value;
	}
	public void setValue(long value){
		m_value = value;
	}
	public long getValue(){
		return m_value;
	}
}
