/*
 * Frames payloads onto a connected link and unframes replies. A connect method stores the chosen
 * transport in m_if and, on success, allocates the ring buffer and read buffer that ll_recv and
 * ioctrol use, so one connect must succeed first. send wraps data through ll_send as SOF 0x05,
 * length, node address, payload and a little-endian CRC-16. recv pulls raw bytes through ll_recv,
 * which pushes them into the ring buffer and lets ParseFrame pick out a CRC-checked frame whose
 * payload lands in m_lastdata.
 */
package com.milerio.transport;

import java.util.Arrays;

public class CommTransport {
	//for ioctrol
	public static final int IOCTRL_PURGECOMM = 0x01;
	public static final int IOCTRL_TERMINATE_WAIT = 0x02;
	public static final int IOCTRL_RESET_WAIT= 0x03;
	//for commID
	public static final int COMMTYPE_TCP = 0x01;
	public static final int COMMTYPE_COM = 0x02;
	public static final int COMMTYPE_BLUETOOTH = 0x03;
	public static final int COMMTYPE_HID = 0x04;
	
	public static final int MINI_FRAME_SIZE = 8;
	
	/**
	 * Holds the payload of the last decoded frame until recv has handed all of it out.
	 */
	private BufferPack m_lastdata=new BufferPack(1024);//last Receive pack data
	
	//for LLC
	protected static final  int INPU_RAW_BUF_SIZE = 1024;
	protected  RingBuffer m_recvedBuffer=null;
	protected  byte[] m_bufferForRead = null;
	
	//for other
	protected IComm m_if = null;
		
	/**
	 * Its NAD goes into each sent frame and filters received ones; Bluetooth and TCP set 0xFF,
	 * which accepts frames for any address.
	 */
	protected SockaddrAnSer m_remoteAddr=new SockaddrAnSer();

	public int connectBluetoolth(String BluetoolAddr) {
		int iret = -1;
		m_if = new Transport_Bluetooth();
		Transport_Bluetooth m_bluetool = (Transport_Bluetooth)m_if;
		this.m_remoteAddr.setNad((byte) 0xFF);
		iret = m_bluetool.Connect(BluetoolAddr);
		if (iret == 0) {
			this.m_recvedBuffer = new RingBuffer(INPU_RAW_BUF_SIZE);
			this.m_bufferForRead = new byte[INPU_RAW_BUF_SIZE];
		}
		return iret;
	}
	
	public int connectCom(String sPath, int m_baud, String sFrame,
			byte addr) {
		int iret=-1;
		m_if = new Transport_SerialPort();
		Transport_SerialPort m_com=(Transport_SerialPort)m_if;
		this.m_remoteAddr.setNad(addr);
		iret = m_com.Connect(sPath, m_baud, sFrame);
		if (iret == 0) {
			this.m_recvedBuffer = new RingBuffer(INPU_RAW_BUF_SIZE);
			this.m_bufferForRead = new byte[INPU_RAW_BUF_SIZE];
		}
		return iret;
	}
	
	public int connectZTEK(int port,int baud,String frame,byte addr) {
		int iret=-1;
		m_if = new Transport_Ztek();
		Transport_Ztek m_com=(Transport_Ztek)m_if;
		this.m_remoteAddr.setNad(addr);
		iret = m_com.Connect(port,baud,frame);
		if (iret == 0) {
			this.m_recvedBuffer = new RingBuffer(INPU_RAW_BUF_SIZE);
			this.m_bufferForRead = new byte[INPU_RAW_BUF_SIZE];
		}
		return iret;
	}
	
	public int connectNetClent(String remoteIp, int remotePort) {
		int iret=-1;
		m_if = new Transport_TcpClient();
		Transport_TcpClient m_tcp=(Transport_TcpClient)m_if;
		iret = m_tcp.Connect(remoteIp,remotePort);
		if (iret == 0) {
			this.m_remoteAddr.setNad((byte) 0xFF);
			this.m_recvedBuffer = new RingBuffer(INPU_RAW_BUF_SIZE);
			this.m_bufferForRead = new byte[INPU_RAW_BUF_SIZE];
		}
		return iret;
	}
	
	/**
	 * The same TCP connect as connectNetClent, under the other name the code has used for it.
	 */
	public int  connectTcpClent(String remoteIp, int remotePort){
		m_if = new Transport_TcpClient(); 
		Transport_TcpClient m_tcp = (Transport_TcpClient)m_if;
		int iret = m_tcp.Connect(remoteIp, remotePort);
		if (iret == 0){	
			m_remoteAddr.setNad((byte) -1 );
			m_recvedBuffer = new RingBuffer(INPU_RAW_BUF_SIZE);
			m_bufferForRead = new byte[INPU_RAW_BUF_SIZE];
		}		
		return iret;
	}
	
	public int connectUsb(String usbDes) {
		int iret=-1;
		m_if = new Transport_Hid();
		Transport_Hid m_hid=(Transport_Hid)m_if;
		iret = m_hid.Connect(usbDes);
		if (iret == 0) {
			this.m_recvedBuffer = new RingBuffer(INPU_RAW_BUF_SIZE);
			this.m_bufferForRead = new byte[INPU_RAW_BUF_SIZE];
		}
		return iret;
	}
	
	/**
	 * Transport_Ztek has no branch here, so a ZTEK link reports 0, the same as no link.
	 */
	public int getCommType(){
		if(m_if == null)
			return 0;
		if(m_if instanceof Transport_Bluetooth){
			return COMMTYPE_BLUETOOTH;
		}else if(m_if instanceof Transport_TcpClient){
			return COMMTYPE_TCP;
		}else if(m_if instanceof Transport_SerialPort){
			return COMMTYPE_COM;
		}else if(m_if instanceof Transport_Hid){
			return COMMTYPE_HID;
		}
		return 0;
	}
	
	/**
	 * Returns 2 when there is no link; m_if is cleared only when the transport's DisConnect
	 * returns 0.
	 */
	public int disConnect() {
		if (this.m_if == null)
			return 2;
		int iret = this.m_if.DisConnect();
		if (iret == 0) {
			this.m_if = null;
		}
		return iret;
	}

	/**
	 * Leftover payload from the previous frame is served before the link is read. When len is
	 * smaller than what is available, only len bytes are consumed, the rest stay for the next
	 * call, and -12 is returned instead of the count.
	 */
	public int recv(byte[] buf, Integer len, int flags) {
		boolean truncated=false;
		int iret=0;
		int read_len=this.m_lastdata.readable_length();
		if(read_len>0){
			if(len < read_len){
				read_len=len;
				truncated=true;
			}
			this.m_lastdata.ReadData(buf, read_len);
			iret=(truncated==true?-12:read_len);
			NdkSupport.SetIntegerValue(len, read_len);
			return iret;
		}else{
			// Nothing is unread, so both cursors are reset and the next payload is written from
			// index 0.
			m_lastdata.flush();
		}
		iret =this.ll_recv(m_lastdata);
		if (iret > 0) {
			read_len=this.m_lastdata.getBufferLen();
			if(len < read_len){
				read_len=len;
				truncated=true;
			}
			this.m_lastdata.ReadData(buf,  read_len);
			iret = (truncated==true?-12:read_len);
			NdkSupport.SetIntegerValue(len, read_len);
			return iret;
		}
		NdkSupport.SetIntegerValue(len, 0);
		return iret;
	}

	public int send(byte[] buf, int size, int flags) {
		return ll_send(buf, 0, size);
	}
	
	
	private BufferPack llSendframe=new BufferPack();

	/**
	 * Example: 2 payload bytes give 05 06 NAD b0 b1 crcLo crcHi. The length byte 6 counts
	 * everything after SOF, and the CRC covers the 4 bytes from the length byte through the
	 * payload. Any nonzero result from the transport's Send becomes -2.
	 */
	public int ll_send(byte[] buffer,  int offset, int m_Size) {
		llSendframe.flush();
		// build OTF Frame
		llSendframe.WriteData((byte) 5);
		llSendframe.WriteData((byte) (4 + m_Size));
		llSendframe.WriteData(m_remoteAddr.getNad());
		llSendframe.WriteData(buffer, offset, m_Size);
		char crc16 = cal_crc16(llSendframe.GetBuffer(), 1, llSendframe.getBufferLen() - 1);
		llSendframe.WriteData(crc16);
		// send package
		int ret = m_if.Send(llSendframe.GetBuffer(),0, llSendframe.getBufferLen());
		if(ret != 0)
			return -2;
		return 0;
	}
	
	
	private BufferPack pllRecvFrame=new BufferPack();

	public int ll_recv(BufferPack recvdata) {
		pllRecvFrame.flush();
		// Data already buffered may hold a whole frame, and in that case the link is not read at
		// all during this call.
		boolean framed = m_recvedBuffer.GetLength(-1, -1) > 0 && this.ParseFrame(pllRecvFrame);
		int ret = framed ? 0 : m_if.Receive(m_bufferForRead,  m_bufferForRead.length);
		// Bytes read are appended to the ring buffer; a negative read result is reported as -2.
		if (ret > 0) {
			m_recvedBuffer.PushData(m_bufferForRead, ret);
		} else if (ret < 0) {
			return -2;
		}
		if (framed || m_recvedBuffer.GetLength(-1, -1) > 0) {
			if (framed || this.ParseFrame(pllRecvFrame)) {
				if(pllRecvFrame.GetBuffer() != null){
					// Byte 2 is the frame's address. The payload starts at index 3 and leaves out
					// SOF, length, address and the two CRC bytes. A frame for another address is
					// dropped, but its length is still returned.
					if (m_remoteAddr.getNad() == pllRecvFrame.GetBuffer()[2] || m_remoteAddr.getNad() == (byte) 0xFF) {
						recvdata.WriteData(pllRecvFrame.GetBuffer(), 3, pllRecvFrame.getBufferLen() - 3 - 2);
					}
					return pllRecvFrame.getBufferLen();
				}
			}
		}
		return 0;
	}

	// CRC-16, preset 0xFFFF, reflected polynomial 0x8408
	private char cal_crc16(byte[] pCrcData,int offset, int pLen){
		// A zero length returns 0 without applying the preset, and no final XOR is applied.
		int CRC = 0xFFFF;
		int POLYNOMIAL = 0x8408;
		if (pLen == 0){
			return 0;
		}
		for (int i = 0; i < pLen; i ++){
			CRC = CRC ^ (pCrcData[i + offset] & 0xFF);
			for(int j = 0; j < 8; j ++){
				if ((CRC & 0x01) != 0){
					CRC = CRC >> 1;
					CRC = CRC ^ POLYNOMIAL;
				}
				else{
					CRC = CRC >> 1;
				}
			}
		}
		return (char)CRC;
	}
	
	/**
	 * Only IOCTRL_PURGECOMM acts, and it needs a connected link because m_if and both buffers are
	 * used.
	 */
	public void ioctrol(int name) {
		switch (name) {
			case IOCTRL_PURGECOMM:
				// discard pending input data
				this.m_if.ResetInputStream();
				this.m_recvedBuffer.Init();
				Arrays.fill(m_bufferForRead, (byte)0);
				break;
			default:
				break;
		}
	}
	

	/**
	 * Scans the ring buffer for SOF 0x05 and returns true after copying the first frame whose CRC
	 * matches into ppFrame. CandidatePos marks the first SOF that has too few bytes behind it, or
	 * the position just past an accepted frame. GetLength up to that mark, or the whole buffered
	 * length when it stays -1, sets how much PopData removes.
	 */
	private boolean ParseFrame(BufferPack ppFrame) {
		boolean result = false;
		Frame_hdr hdr=new Frame_hdr();
		int startpos = -1;
		int CandidatePos = -1;
		while (true) {
			int ipos = m_recvedBuffer.SearchByte(startpos, (byte) 0x05);
			if (ipos == -1)
				break;
			final int nLen = m_recvedBuffer.GetLength(ipos, -1);
			if (nLen < MINI_FRAME_SIZE) {// 最少8个字节长度 仅够组成空包
				if (CandidatePos == -1)
					CandidatePos = ipos;
				break;
			}
			byte[] byTmp=new byte[6];
			m_recvedBuffer.GetBufData(ipos, byTmp.length, byTmp);
			hdr.setSOF(byTmp[0]);
			hdr.setLen(byTmp[1]);
			hdr.setAddr(byTmp[2]);
			hdr.setCommand((char)(byTmp[3]| byTmp[4]<<8));
			// A frame spans getLen()+1 bytes, SOF included. If not all of them have arrived, this
			// start is remembered and later SOF bytes are still searched.
			if (nLen < hdr.getLen() + 1) {
				if (CandidatePos == -1)
					CandidatePos = ipos;
				startpos = m_recvedBuffer.GetNewPos(ipos, 1);
				continue;
			}
			// Lengths below 7, under the 8-byte minimum frame, are skipped as ordinary data.
			if (hdr.getLen() < 7) {
				startpos = m_recvedBuffer.GetNewPos(ipos, 1);
				continue;
			}
			byte[] Tmpbuf=null;
			Tmpbuf = new byte[hdr.getLen() + 1];
			m_recvedBuffer.GetBufData(ipos, hdr.getLen() + 1, Tmpbuf);
			// With length 7, the 8-byte buffer has its CRC computed over indices 1 to 5, with the
			// stored low byte at 6 and the high byte at 7.
			char chksum = cal_crc16(Tmpbuf,1,hdr.getLen() - 2);
			char chksum2=(char)(((Tmpbuf[1+hdr.getLen() - 2])&0xFF) |(((Tmpbuf[1+hdr.getLen() - 1])<<8)& 0xFF00));
			if (chksum == chksum2) {
				ppFrame.WriteData(Tmpbuf,0, Tmpbuf.length);
				CandidatePos = m_recvedBuffer.GetNewPos(ipos, hdr.getLen() + 1);
				result = true;
				break;
			}
			// On a CRC mismatch the search moves one byte past this SOF and tries again.
			startpos = m_recvedBuffer.GetNewPos(ipos, 1);
		}
		int Poplen;
		if (CandidatePos == -1)
			Poplen = m_recvedBuffer.GetLength(-1, -1);
		else
			Poplen = m_recvedBuffer.GetLength(-1, CandidatePos);
		m_recvedBuffer.PopData(null, Poplen, null);
		return result;
	}
}
