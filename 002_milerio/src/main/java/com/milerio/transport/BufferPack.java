package com.milerio.transport;

import com.milerio.basetype.UINT16;
import com.milerio.basetype.UINT32;
import com.milerio.basetype.UINT8;

import java.util.Arrays;

public class BufferPack {
    private byte[] buffer = null;
	private int m_writePos = 0;
	private int m_readPos = 0;
	/**
	 * A size of 0 or less leaves buffer null, so every write throws until SetBufferSize is called.
	 */
	public BufferPack(int maxSize){
		if (maxSize > 0){
			buffer = new byte[maxSize]; //new an empty byte Array
		}
	}
	/**
	 * Drops the old contents and resets both positions.
	 */
	public void SetBufferSize(int maxSize){
	    m_writePos = 0;
		m_readPos = 0;
		buffer = new byte[maxSize];
	}
	public boolean WriteData(byte data){
		if (m_writePos + 1 > buffer.length){
			return false;
			
		}
		buffer[m_writePos] = data;
		m_writePos++;
		return true;
	}
	public boolean WriteData(byte[] data,int offset,int len){
	     if (len + m_writePos > buffer.length - offset)
	            return false;
	    	else{
	            System.arraycopy(data, offset, buffer,m_writePos, len);
	            m_writePos += len;
	    	}
	     return true;
	}
	/**
	 * Little endian: 0x1234 is stored as 0x34, 0x12.
	 */
	public boolean WriteData(char data){
	     if (m_writePos + 2 > buffer.length)
	    	 return false;
	     else{
	                    data = (char)(data&0xffff);
	                    buffer[m_writePos] = (byte)(data&0xff);
	                    m_writePos ++;
	                    buffer[m_writePos] = (byte)(data >>8&0xff);
	                    m_writePos ++;
	     }	 
	     return true;

	}
	/**
	 * Little endian, low byte first: 0x12345678 is stored as 78 56 34 12.
	 */
	public boolean WriteData(int data){
	     if (m_writePos + 4 > buffer.length)
	    	 return false;
	     else{
	                    data = (int)(data&0xffffffff);
	                    buffer[m_writePos] = (byte)(data&0xff);
	                    buffer[m_writePos +1 ] = (byte)(data >>8&0xff);
	                    buffer[m_writePos +2 ] = (byte)(data >>16&0xff);
	                    buffer[m_writePos +3 ] = (byte)(data >>24&0xff);
	                    m_writePos += 4;
	                    
	     }
		 return true;

		 
	}
	public boolean WriteData(BufferPack data){
	         // Copies everything written to data, including bytes already read from it.
	         return WriteData(data.GetBuffer(),0,data.getBufferLen());
	}
    /**
     * The caller must make sure at least one unread byte exists; this read does not check
     * m_writePos.
     */
    public int ReadData(UINT8 val){
		byte data = 0;
		  data = buffer[m_readPos];
		   m_readPos++;
		 val.setValue(data);
		 return 	1 ; 
	}

	public byte ReadData(){
		 byte data = 0;
		  data = buffer[m_readPos];
		   m_readPos++;
	   return  data; 
	}
	public int ReadData(UINT16 val){
		char data = 0;
        // The &0xff stops sign extension: byte 0x80 would otherwise become 0xFF80. Bytes 0x34,
        // 0x12 give 0x1234.
        char ch1 = (char) ((char)buffer[m_readPos]&0xff);
        char ch2 = (char)(((char)buffer[m_readPos + 1]&0xff)<<8);//since byte off can't be bigger then 0xff.
        data = (char)(ch1 | ch2);
        m_readPos += 2;
        val.setValue(data);
        return 2;
	}
	public int ReadData(UINT32 val){
		long data=0;
        // Assembled in a long so a top byte of 0x80 or more stays positive.
        long ch1 = (long) ((long)buffer[m_readPos]&0xff);
        long ch2 = (long) (((long)buffer[m_readPos +1]&0xff)<<8);
        long ch3 = (long) (((long)buffer[m_readPos +2]&0xff)<<16);
        long ch4 = (long) (((long)buffer[m_readPos +3]&0xff)<<24);
        data = ch1 | ch2 |ch3 |ch4;
        val.setValue(data);
        m_readPos += 4;
        return 4;
	}
	public int ReadData(byte[] data,int lenToRead){
		   int byteRead = 0;
           // Reads at most the unread bytes and returns how many it read; data must be at least
           // that long.
           if (lenToRead + m_readPos > m_writePos)
                   byteRead = m_writePos - m_readPos;
           else
                   byteRead = lenToRead;
           
           int i=0;
           for (i=0;i<byteRead;i++){
        	   data[i] = buffer[m_readPos]; 
        	   m_readPos++;
           }
           return 	byteRead;
	}	
	public int readable_length(){
		if (m_readPos >= m_writePos || m_readPos < 0)
			return 0;
		else
			return m_writePos - m_readPos;
	}
	public void flush(){
		// Zeroes the whole array, not only the written part.
		Arrays.fill(buffer,(byte)0);
		m_writePos = 0;
		m_readPos = 0;
	}
	public byte[] GetBuffer(){
		// Returns the internal array itself, so its length is the capacity; use getBufferLen for
		// the written length.
		return buffer;//for GetBuffer ,can directly access it
	}
	/**
	 * Copies the unread bytes without moving the read position; returns null when none are left.
	 */
	public byte[] GetReadtableBuffer(){
		byte[] mBuffer = null;
		int curLen ;
		curLen =  readable_length();
        if (curLen <= 0)
                return null;

		mBuffer = new byte[curLen];
	    System.arraycopy(buffer, m_readPos, mBuffer,0, curLen);
        return mBuffer;
	}
    public int getBufferLen(){
    	// Counts every byte written, including ones already read.
    	return m_writePos;
    }
}
