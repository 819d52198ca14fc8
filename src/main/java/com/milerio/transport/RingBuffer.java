package com.milerio.transport;

/**
 * Byte queue for bytes received but not yet framed. Positions are offsets from the oldest byte
 * (0 up to the length), and -1 means the head or the tail. It grows when a push does not fit.
 */
public class RingBuffer {
	private byte[] m_buf;
	private int m_head = 0;
	private int m_size = 0;

	public RingBuffer(int capacity){
		m_buf = new byte[capacity > 0 ? capacity : 1024];
	}

	public void Init(){
		m_head = 0;
		m_size = 0;
	}

	public int PushData(byte[] src, int len){
		if (m_size + len > m_buf.length){
			byte[] nbuf = new byte[Math.max(m_buf.length * 2, m_size + len)];
			GetBufData(0, m_size, nbuf);
			m_buf = nbuf;
			m_head = 0;
		}
		for (int i = 0; i < len; i++){
			m_buf[(m_head + m_size + i) % m_buf.length] = src[i];
		}
		m_size += len;
		return len;
	}

	/**
	 * Bytes from 'from' (inclusive, -1 = head) up to 'to' (exclusive, -1 = tail).
	 */
	public int GetLength(int from, int to){
		if (from == -1) from = 0;
		if (to == -1) to = m_size;
		return to > from ? to - from : 0;
	}

	/**
	 * Position of the first b at or after startPos (-1 = head), or -1 when there is none.
	 */
	public int SearchByte(int startPos, byte b){
		if (startPos == -1) startPos = 0;
		for (int pos = startPos; pos < m_size; pos++){
			if (m_buf[(m_head + pos) % m_buf.length] == b)
				return pos;
		}
		return -1;
	}

	/**
	 * Copies len bytes from pos into dst[0..len) without consuming them.
	 */
	public void GetBufData(int pos, int len, byte[] dst){
		if (pos == -1) pos = 0;
		for (int i = 0; i < len; i++){
			dst[i] = m_buf[(m_head + pos + i) % m_buf.length];
		}
	}

	public int GetNewPos(int pos, int n){
		if (pos == -1) pos = 0;
		return Math.min(pos + n, m_size);
	}

	/**
	 * Consumes up to len bytes, copying them to dst unless it is null. The count goes back through
	 * popped when it is not null.
	 */
	public int PopData(byte[] dst, int len, Integer popped){
		if (len > m_size) len = m_size;
		if (len < 0) len = 0;
		if (dst != null)
			GetBufData(0, len, dst);
		m_head = (m_head + len) % m_buf.length;
		m_size -= len;
		if (popped != null)
			NdkSupport.SetIntegerValue(popped, len);
		return len;
	}
}
