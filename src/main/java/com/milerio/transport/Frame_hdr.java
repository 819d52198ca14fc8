package com.milerio.transport;

/**
 * Header of one frame: SOF, length, address and the first two payload bytes.
 */
public class Frame_hdr {
	private byte m_sof = 0;
	private byte m_len = 0;
	private byte m_addr = 0;
	private char m_command = 0;

	public void setSOF(byte sof){
		m_sof = sof;
	}
	public void setLen(byte len){
		m_len = len;
	}
	public void setAddr(byte addr){
		m_addr = addr;
	}
	public void setCommand(char command){
		m_command = command;
	}
	/**
	 * The length byte read unsigned, 0 to 255.
	 */
	public int getLen(){
		return m_len & 0xFF;
	}
}
