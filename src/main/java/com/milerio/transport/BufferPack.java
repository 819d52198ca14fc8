/*
 * Fixed-capacity byte buffer with separate write and read cursors, used to build outgoing frames
 * and to hold received payloads. Writes append through the ByteBuffer's relative put while
 * m_writePos counts the same bytes, and multi-byte values are stored little-endian. Reads use
 * absolute get at m_readPos, so they never move the ByteBuffer position. flush or SetBufferSize
 * resets both cursors.
 */
package com.milerio.transport;

import com.milerio.basetype.UINT16;
import com.milerio.basetype.UINT32;
import com.milerio.basetype.UINT8;

import java.nio.ByteBuffer;

public class BufferPack {
	private int m_writePos = 0; //可以写入的位置
	private int m_readPos = 0;  //可以读出的位置
	ByteBuffer byBuffer = null;
	
	public BufferPack(){
		byBuffer =ByteBuffer.allocate(51200);
	}
	public BufferPack(int maxSize){
		if(maxSize > 0){
			byBuffer =ByteBuffer.allocate(maxSize);
		}else{
			byBuffer =ByteBuffer.allocate(51200);
		}
	}
	public void SetBufferSize(int maxSize){
	    m_writePos = 0;
		m_readPos = 0;
		// Discards the current content; the new buffer starts empty with the given capacity.
		byBuffer = ByteBuffer.allocate(maxSize);
	}
	
	public boolean WriteData(byte data){
		// Each write checks capacity first and returns false without writing anything when the
		// value does not fit.
		if(m_writePos+1>byBuffer.capacity())
			return false;
		byBuffer.put(data);
		m_writePos++;
		return true;
	}
	
	public boolean WriteData(byte[] data,int offset,int len){
		if(len <= 0)
			return true;
		if(len+m_writePos>byBuffer.capacity())
			return false;
		// A null source writes len zero bytes, which pads the buffer.
		if(data==null){
			data=new byte[len];
			for(int i=0;i<len;i++)
				data[i]=0;
			offset=0;
		}
		 byBuffer.put(data, offset, len);
		 m_writePos+=len;
		return true;
	}
	
	public boolean WriteData(char data){
		if(m_writePos+2>byBuffer.capacity())
			return false;
		data&=0xFFFF;
		// Low byte first, so 0x1234 is stored as 34 12.
		byBuffer.put((byte) (data&0xFF));
		m_writePos++;
		byBuffer.put((byte) ((data>>8)&0xFF));
		m_writePos++;
		return true;
	}
	
	public boolean WriteData(int data){
		if(m_writePos+4>byBuffer.capacity())
			return false;
		data&=0xFFFFFFFF;
		// Little-endian order, so 0x12345678 is stored as 78 56 34 12.
		byBuffer.put((byte) (data&0xFF));
		byBuffer.put((byte) ((data>>8)&0xFF));
		byBuffer.put((byte) ((data>>16)&0xFF));
		byBuffer.put((byte) ((data>>24)&0xFF));
		m_writePos+=4;
		return true;
	}
	
	/**
	 * Appends every byte written to the other pack from index 0, whatever its read cursor.
	 */
	public boolean WriteData(BufferPack data){
		return WriteData(data.GetBuffer(), 0,
				data.getBufferLen());
	}
	
	public int ReadData(UINT8 val) {
		byte data=0;
		data = byBuffer.get(m_readPos);
		m_readPos ++;
		val.setValue(data);
		return 1;
	}
	
	public byte ReadData() {
		byte data=0;
		data = byBuffer.get(m_readPos);
		m_readPos ++;
		return data;
	}
	
	public int ReadData(UINT16 val) {
		char data=0;
		char ch1 =(char)(byBuffer.get(m_readPos)&0xFF);
		char ch2 =(char)(byBuffer.get(m_readPos+1)&0xFF);
		// Reverses the little-endian order, so bytes 34 12 give 0x1234.
		data=(char)(ch1|ch2<<8);
		m_readPos += 2;
		val.setValue(data);
		return 2;
	}
	
	public int ReadData(UINT32 val) {
		long data=0;
		long ch1 =(byBuffer.get(m_readPos)&0xFF);
		long ch2 =(byBuffer.get(m_readPos+1)&0xFF);
		long ch3 =(byBuffer.get(m_readPos+2)&0xFF);
		long ch4 =(byBuffer.get(m_readPos+3)&0xFF);
		data=ch1 | ch2<<8 |ch3<<16|ch4<<24;
		val.setValue(data);
		m_readPos += 4;
		return 4;
	}
	/**
	 * Copies at most the unread count. With write at 10, read at 7 and lenToRead 5, only 3 bytes
	 * are taken. A null array skips those bytes instead of copying them.
	 */
	public int ReadData(byte[] data, int lenToRead) {
		int byteRead=0;
		if (lenToRead + m_readPos > m_writePos)
			byteRead=m_writePos-m_readPos;
		else
			byteRead=lenToRead;
		for(int i=0;i<byteRead;i++){
			if(data!=null){
				data[i]=byBuffer.get(m_readPos);
			}
			m_readPos++;
		}
		return byteRead;
	}
	
	public int readable_length() {
		if(m_readPos<m_writePos  &&  m_readPos>=0)
			return m_writePos-m_readPos;
		return 0;
	}
	
	public void flush(){
		byBuffer.clear();
		m_writePos=0;
		m_readPos=0;
	}
	
	
	/**
	 * Returns a copy of everything written, including bytes already read.
	 */
	public byte[] GetBuffer() {
		byte by[]=new byte[m_writePos];
		for(int i=0;i<by.length;i++){
			by[i]=byBuffer.get(i);
		}
		return by;
	}
	
	public byte[] GetReadtableBuffer() {
		int curLen=readable_length();
		if (curLen <= 0)
			return new byte[0];
		byte[]mBuffer=new byte[curLen];
		for(int i=0;i<mBuffer.length;i++){
			mBuffer[i]=byBuffer.get(m_readPos+i);
		}
		return mBuffer;
	}
	
	public int getBufferLen(){
		return m_writePos;
	}
	

}
