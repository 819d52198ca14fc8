package com.milerio.transport;

import android.util.Log;

import java.util.Arrays;

public class CommTransport {
	//  constant
	public final static int COMMTYPE_TCP = 1;
	public final static int COMMTYPE_COM = 2;
	public final static int COMMTYPE_BLUETOOTH = 3;
	public final static int COMMTYPE_HID = 4;
	 ///common define
	 public final static int IOCTRL_PURGECOMM = 1;
	 public final static int IOCTRL_TERMINATE_WAIT = 2;
	 public final static int IOCTRL_RESET_WAIT = 3;
	 /**
	  * Smallest valid frame: SOF, length, address, 3 payload bytes and a 2-byte CRC.
	  */
	 public final static int MINI_FRAME_SIZE = 8;
	 private final static int INPU_RAW_BUF_SIZE = 1024;
	 private BufferPack m_lastdata = new BufferPack(INPU_RAW_BUF_SIZE);

	 //frame op fields
	 private RingBuffer m_recvedBuffer = null;
	 private byte[] m_bufferForRead = null;
	 private IComm m_if = null;
	 private SockaddrAnSer m_remoteAddr = new SockaddrAnSer(); 
	 //node address of the peer; -1 accepts frames from any address
	// //connection op
	 public int connectBluetoolth(String BluetoolAddr){
			m_if = new Transport_Bluetooth(); 
			Transport_Bluetooth  m_bluetool = (Transport_Bluetooth)m_if;
			m_remoteAddr.setNad((byte) -1 );
			int iret = m_bluetool.Connect(BluetoolAddr);
			if (iret == 0){
				m_recvedBuffer = new RingBuffer(INPU_RAW_BUF_SIZE);
				m_bufferForRead = new byte[INPU_RAW_BUF_SIZE];
			}
			return iret;		
	 }
	 public int  connectCom(String sPath,int m_baud, String sFrame, byte addr){
		 		m_if = new Transport_SerialPort(); 
				Transport_SerialPort m_com = (Transport_SerialPort)m_if;
				m_remoteAddr.setNad(addr);
				int iret = m_com.Connect(sPath, m_baud, sFrame);
				if (iret == 0){				
					m_recvedBuffer = new RingBuffer(INPU_RAW_BUF_SIZE);
					m_bufferForRead = new byte[INPU_RAW_BUF_SIZE];
				}
				return iret;
				
				
	 }	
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
	 public int connectUsb(String usbDes){
		 	m_if = new Transport_Hid(); 
			Transport_Hid m_hid = (Transport_Hid)m_if;
			int iret = m_hid.Connect(usbDes);
			if (iret == 0)
			{
				m_recvedBuffer = new RingBuffer(INPU_RAW_BUF_SIZE);
				m_bufferForRead = new byte[INPU_RAW_BUF_SIZE];
			}
		 	return iret;
	 }

	 public int getCommType(){
		 // Returns 0 when not connected or the transport is of an unknown type.
		 if (m_if == null)return 0;
		    if (m_if instanceof Transport_Bluetooth )
		            return COMMTYPE_BLUETOOTH;
		    else if (m_if instanceof Transport_TcpClient  )
		            return COMMTYPE_TCP;
		    else if (m_if instanceof Transport_SerialPort   )
		            return COMMTYPE_COM;
		    else if (m_if instanceof Transport_Hid )
		            return COMMTYPE_HID;
		    else
		            return 0;
	 }
	 public int disConnect(){
		 // Returns 2 when not connected. On a failed disconnect m_if is kept so it can be retried.
		 if (m_if == null)
			 return 2;
		 int iret = m_if.DisConnect();
		    if (iret == 0)
		            m_if = null;
		    return iret;
	 }
	 //data recv/send
	 //transport recv
	 public int recv(byte[]buf, Integer len, int flags){
		    boolean truncated = false;
		    int read_len = m_lastdata.readable_length();
		    int iret;
		    if(read_len > 0)
		    {
		            // 残包大小确实比应用层要的大，说明应用层需要的是不完整的帧数据
		            Log.d("HIDTAG", "readable_length="+read_len);
		            if (len < read_len)
		            {
		                    read_len = len;
		                    truncated = true;
		            }
		            m_lastdata.ReadData(buf,read_len);
		            if ( truncated )
		                    iret = -12;
		            else
		                    iret = read_len;
		            NdkSupport.SetIntegerValue(len, read_len);
		            return iret;
		    }
		    // Only reached once the previous frame is fully used up, so the pack can be reused for
		    // the next one.
		    m_lastdata.flush();
		    // 从接口中读取完整的帧数据
		    iret = ll_recv(m_lastdata);
		    if( iret > 0 )
		    {
		            read_len = m_lastdata.getBufferLen();
		            if (len < read_len)
		            {
		                    read_len = len;
		                    truncated = true;
		            }
		            m_lastdata.ReadData(buf,read_len);
		            if ( truncated )
		                    iret = -12;
		            else
		                    iret = read_len;
		            NdkSupport.SetIntegerValue(len, read_len);
		            return iret;
		    }
		    Log.d("HIDTAG", "Frame ERR");
		    NdkSupport.SetIntegerValue(len, 0);
		    return iret;
	 }
	 public int send(byte[]buf, int size, int flags){
		 return ll_send(buf,0,size);
	 }	 
	 //ll client op
	 public int ll_send(byte[] buffer, int offset, int m_Size){
		 BufferPack frame = new BufferPack(INPU_RAW_BUF_SIZE);
	     // head
	     byte temp = 0x05;
	     frame.WriteData(temp);
	     // len
	     temp =(byte)(4 + m_Size);
	     frame.WriteData(temp);
	     frame.WriteData(m_remoteAddr.getNad());
	     frame.WriteData(buffer,offset,m_Size);
	     // check sum
	     char crc16 =(char)cal_crc16(frame.GetBuffer(), 1, frame.getBufferLen() - 1);
	     frame.WriteData((char)crc16);
	     int ret = m_if.Send(frame.GetBuffer(), 0, frame.getBufferLen());
	     if(ret != 0)
	    	 	return -2;
	     return 0;
	 }
	 /**
	  * Does one Receive, then pulls at most one frame out of the ring buffer. Returns the full
	  * frame length even when the address does not match and no payload was written; recv then
	  * reports 0 bytes.
	  */
	 public int ll_recv(BufferPack recvdata){
		 
		    int ret = m_if.Receive(m_bufferForRead,INPU_RAW_BUF_SIZE);
		    if(ret > 0)
		            m_recvedBuffer.PushData(m_bufferForRead,ret);
		    else if(ret < 0)
		            return -2;

		    if(m_recvedBuffer.GetLength(-1,-1) > 0)
		    {
		            BufferPack pFrame = new BufferPack(0);
		            if(ParseFrame(pFrame))
		            {
		                    byte[] data = pFrame.GetBuffer();
		                    if(data != null)
		                    {
		                            // 判读接收的包是否符合地址要求
		                            if(m_remoteAddr.getNad() == data[2]||m_remoteAddr.getNad() == -1)
		                           	      recvdata.WriteData(pFrame.GetBuffer(),3,pFrame.getBufferLen() - 5);
		                            return pFrame.getBufferLen();
		                    }
		            }
		    }
		    return 0;
	 }

	 /**
	  * Reflected CRC-16 with polynomial 0x8408, start value 0xFFFF and no final XOR. An empty
	  * range returns 0, not 0xFFFF.
	  */
	 private char cal_crc16(byte []pCrcData,int offset, int pLen)
	 {
	         if (pLen == 0)
	                 return 0;
	         int CRC =0xffff;
	         int POLYNOMIAL  = 0x8408;
	         int i,j;
	         for(i = 0;i< pLen;i++)
	         {
	                   CRC ^= (pCrcData[i + offset]&0xff);
	                 for (j=0;j<8 ;j++ )
	                 {
	                         if ((CRC&0x01) != 0)
	                         {
	                        	 	 CRC >>= 1;
	                        	 	 CRC ^= POLYNOMIAL;
	                         }
	                         else
	                        	 	CRC >>=1;
	                 }
	         }
	         
	         return (char)CRC;
	 }
	 
    public void ioctrol(int name){
    	    // Only purge is handled; other codes are ignored. Needs a live connection, because
    	    // m_if and the ring buffer are null before connecting.
    	    switch(name){
                case IOCTRL_PURGECOMM: m_if.ResetInputStream();
                                                   m_recvedBuffer.Init();
                                                   Arrays.fill(m_bufferForRead,(byte)0);
                                                   break;
                default:  break;
    }
}
    private boolean ParseFrame(BufferPack ppFrame)
	 {
		 boolean result = false;
		 Frame_hdr hdr = new Frame_hdr();
		 int startpos = -1;  //position to start search
		 // Earliest start of a frame that may still be arriving; bytes from here on are kept for
		 // the next call.
		 int CandidatePos = -1;  //position of candidate beginning of frame
		 
		 while(true)
		 {
			 //1 find the position of frame header
			 int ipos = m_recvedBuffer.SearchByte(startpos, (byte)0x05);
			 if (ipos == -1)
			 {
				 break; //no frame header is found
			 }
			 //2 get frame header
			 int nLen = m_recvedBuffer.GetLength(ipos, -1);
			 if (nLen < MINI_FRAME_SIZE)
			 {
				 // Too few bytes for even a minimal frame; keep them and wait for more data.
				 if (CandidatePos == -1)	CandidatePos = ipos;
				 break;		//frame header not enough
			 }
			 byte[] byTmp = new byte[6];
			 m_recvedBuffer.GetBufData(ipos,byTmp.length,byTmp);
			 hdr.setSOF(byTmp[0]);
			 hdr.setLen(byTmp[1]);
			 hdr.setAddr(byTmp[2]);
			 hdr.setCommand((char)((char)(byTmp[3] & 0x0FFFF) | (char)((byTmp[4] <<8)& 0xff00)));
			 
			 //3 check header
			 //check length
			 if (nLen < hdr.getLen()+ 1) //search next possible header;
			 {
				 if (CandidatePos == -1)	CandidatePos = ipos;
				 startpos = m_recvedBuffer.GetNewPos(ipos, 1);
				 continue;
				 
			 }
			 //here, too short to be valid
			 if (hdr.getLen() < MINI_FRAME_SIZE-1 )
			 {
				 startpos = m_recvedBuffer.GetNewPos(ipos, 1);
				 continue;
				 //smaller than 8 bytes which include SOF
			 }
			 byte[] Tmpbuf = null;
			 Tmpbuf= new byte[hdr.getLen()+1];
			 m_recvedBuffer.GetBufData(ipos,hdr.getLen()+1,Tmpbuf);
			 //check check sum
			 char chksum = (char)cal_crc16(Tmpbuf,1,hdr.getLen()-2);
			 char chksum2 = (char)((char)(Tmpbuf[1+hdr.getLen()-2]&0xff)|(char)(Tmpbuf[1+hdr.getLen()-1]<<8&0xff00));
			 if (chksum != chksum2)
			 {
				 //bad check sum, search next possible header
				 startpos = m_recvedBuffer.GetNewPos(ipos, 1);
				 continue;
				 
			 }
			 ppFrame.SetBufferSize(hdr.getLen()+1); 
			 ppFrame.WriteData(Tmpbuf,0,Tmpbuf.length);
			 // After a good frame, everything up to its end is dropped and later bytes stay for
			 // the next frame.
			 CandidatePos=m_recvedBuffer.GetNewPos(ipos, hdr.getLen()+1); //header search ends, and new record next frame;
			 result = true;
			 break;
		 }
		 int Poplen;
		 // With no candidate, the whole buffer is dropped, including bytes after rejected headers.
		 if (CandidatePos == -1) Poplen =m_recvedBuffer.GetLength(-1, -1);
		 else Poplen = m_recvedBuffer.GetLength(-1, CandidatePos);
		 //drop the data before the candidate position, or everything if there is none
		 m_recvedBuffer.PopData(null,Poplen, null);
		 return result ;

	 }
}
