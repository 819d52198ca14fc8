/*
 * Drives the RPAN reader variant through the transceive call it inherits from DriverM201. Each
 * command writes a char command code and its arguments into a send BufferPack, passes the same
 * code to transceive with a timeout, and returns transceive's nonzero result or 0. Settings in
 * configuration block 7 are changed by read-modify-write: ReadCfgBlock fetches 14 bytes, a setter
 * patches one byte, WriteConfigBlock sends the block back and SaveConfigBlock commits it. Scan
 * records are loaded into the inherited report manager m_TDRMgr, replacing what it held before.
 */
package com.milerio.reader;

import com.milerio.api.RpanReport;
import com.milerio.transport.BufferPack;
import com.milerio.transport.NdkSupport;

public class DriverRPAN extends DriverM201 {
	
	/**
	 * Each code is 0xf7 or 0xf8 plus a multiple of 0x100, so CFG_WRITE is 0x2F7 and GETSCANRECORD
	 * is 0xF8.
	 */
	private static final char RPAN_CMD_CFG_READ=(0xf7+0x100);
	private static final char RPAN_CMD_CFG_WRITE=(0xf7+0x200);
	private static final char RPAN_CMD_CFG_RESET=0xf7+0x300;
	private static final char RPAN_CMD_SETTIME=0xf7+0x500;
	private static final char RPAN_CMD_GETSCANRECORD=0xf8+0x00;
	private static final char RPAN_CMD_CLEARBUFFER=0xf8+0x100;
	
	
	
	public DriverRPAN()
	{
		defaultInventoryTimeout=30000;
	}
	
	/**
	 * Sends seven BCD bytes: century, year within century, month, day, hour, minute, second. Each
	 * field is first cut to two decimal digits (the year to four), so 2024 is sent as 0x20, 0x24.
	 */
	public int SetSysTime(int year,int month,int day,int hour,int min,int sec)
	{
		byte []buffer=new byte[7];
		
		year=year%10000;
		month=month%100;
		day=day%100;
		hour=hour%100;
		min=min%100;
		sec=sec%100;
		
		buffer[0]=ConverToBCD(year/100);
		buffer[1]=ConverToBCD(year%100);
		buffer[2]=ConverToBCD(month);
		buffer[3]=ConverToBCD(day);
		buffer[4]=ConverToBCD(hour);
		buffer[5]=ConverToBCD(min);
		buffer[6]=ConverToBCD(sec);
		
		int iret=0;
		
		BufferPack pbSnd=new BufferPack(1024);
		BufferPack pbRecv=new BufferPack(1024);
		
		pbSnd.WriteData(RPAN_CMD_SETTIME);
		pbSnd.WriteData(buffer, 0, buffer.length);

		iret=transceive(RPAN_CMD_SETTIME, pbSnd, pbRecv, 500L, false);
		if(iret!=0) return iret;
		
		return 0;
	}
	
	/**
	 * Puts the tens digit in the high nibble and the units digit in the low nibble, so 59 becomes
	 * 0x59; values above 99 do not give valid BCD.
	 */
	private byte ConverToBCD(int data)
	{
		byte rtn=0;
		data=data&0xff;
		rtn=(byte)((data/10)<<4|data%10);
		return rtn;
	}

	/**
	 * The report manager is emptied before the request, so it is also left empty when the call
	 * fails.
	 */
	public int CmdGetScanfReports(byte flg)
	{
		m_TDRMgr.DeleteAllReports();
		
		int iret=-1;
		int recordLen=0;
		int recordCnt=0;
		byte[] DataBuffer = null;
		int BufferLen=0;
		
		BufferPack pbSnd=new BufferPack(1024);
		BufferPack pbRecv=new BufferPack(1024);
		
		
		pbSnd.WriteData(RPAN_CMD_GETSCANRECORD);
		pbSnd.WriteData(flg);
		iret=transceive(RPAN_CMD_GETSCANRECORD,pbSnd,pbRecv,1000L,false);
		if(iret!=0) return iret;
		
		
		BufferLen=pbRecv.readable_length();
		
		DataBuffer=new byte[BufferLen];
		pbRecv.ReadData(DataBuffer,BufferLen);
		
		
		// A reply shorter than 4 bytes is rejected whatever the record length is, before any byte
		// of it is read.
		if(BufferLen<4) return -1;
		
		
		// first byte holds the length of a single record
		recordLen=DataBuffer[0];
		// Bytes are signed in Java, so a stored length of 200 reads as -56 and is mapped back
		// here.
		if(recordLen<0) recordLen+=0x100;
		if(recordLen==0) return -1;
		
		
		// Only whole records are counted and trailing bytes are ignored: a 27-byte reply with
		// length 8 yields (27-1)/8 = 3 records, and the last 2 bytes are dropped.
		recordCnt=(BufferLen-1)/recordLen;
		if(BufferLen<recordLen*recordCnt+1)
		{
			return -1;
		}
		
		
		
		for(int j=0;j<recordCnt;j++)
		{
			RpanReport pTDR=RpanReport.create_2();
			
			pTDR.reportData=new byte[recordLen];
			
			System.arraycopy(DataBuffer, 1+j*recordLen, pTDR.reportData, 0, recordLen);
			
			// The cursor moves to the last report only when the manager accepts the new one.
			if(m_TDRMgr.AddNewReport(pTDR, false))
			{
				m_TDRMgr.TRCMoveLast();
			}
		}
		
		iret=0;
		
		return iret;
	}
	
	/**
	 * Returns the report's own byte array, not a copy.
	 */
	public byte []ParseIOReportData(RpanReport mReports)
	{
		return mReports.reportData;
	}

	public int ClearScanRecord()
	{
		int iret=-1;
		BufferPack pbSnd=new BufferPack(1024);
		BufferPack pbRecv=new BufferPack(1024);
		
		
		pbSnd.WriteData(RPAN_CMD_CLEARBUFFER);
		iret=transceive(RPAN_CMD_CLEARBUFFER,pbSnd,pbRecv,500L,false);
		if(iret!=0) return iret;
		
		return 0;
	}
	
	/**
	 * The request carries the block number with bit 7 set (block 7 is sent as 0x87), followed by
	 * 0x01. The reply must have at least 15 bytes and start with 0x01; the next 14 bytes are
	 * copied into cfgdata. A short cfgdata, a short reply or a wrong status byte all return -12.
	 */
	@Override
	public int ReadCfgBlock(int cfgNo,byte[] cfgdata)
	{
		int iret = 0;
		if(cfgdata.length<14)
		{
			iret = -12;
			return iret;
		}
		
		BufferPack pbSnd=new BufferPack(1024);
		BufferPack pbRecv=new BufferPack(1024);
		
		pbSnd.WriteData(RPAN_CMD_CFG_READ);
		pbSnd.WriteData((byte)((cfgNo&0xFF)|0x80));
		pbSnd.WriteData((byte)0x01);

		iret=transceive(RPAN_CMD_CFG_READ, pbSnd, pbRecv, 500L, false);
		if(iret!=0) return iret;
		
		byte []byRecv = new byte[15];
		if(pbRecv.readable_length()<15)
		{
			iret = -12;
			return iret;
		}
		pbRecv.ReadData(byRecv,15);
		if(byRecv[0]!=0x01) 
		{
			iret = -12;
			return iret;
		}
		
		
		System.arraycopy(byRecv, 1, cfgdata, 0, 14);
		
		iret = 0;
		return iret;
	}
	
	/**
	 * Sends the block number with bit 7 set, the 16-bit mask, then exactly the first 14 bytes of
	 * cfgdata, whatever nSize is.
	 */
	@Override
	public int WriteConfigBlock(int cfgno, byte[] cfgdata, int nSize, int mask)
	{
		int iret = 0;
		
		if(cfgdata.length<14)
		{
			iret = -12;
			return iret;
		}
		
		BufferPack pbSnd=new BufferPack(1024);
		BufferPack pbRecv=new BufferPack(1024);
		
		pbSnd.WriteData(RPAN_CMD_CFG_WRITE);
		pbSnd.WriteData((byte)((cfgno&0xFF)|0x80));
		pbSnd.WriteData((char)(mask&0xffff));
		
		pbSnd.WriteData(cfgdata, 0, 14);
		iret=transceive(RPAN_CMD_CFG_WRITE, pbSnd, pbRecv, 500L, false);
		if(iret!=0) return iret;
		
		iret = 0;
		return iret;
	}

	/**
	 * Unlike read and write, this sends the block number without bit 7 set, under command 0x2F1.
	 */
	@Override
	public int SaveConfigBlock(int cfgno)
	{
		
		int iret = 0;
		BufferPack pbSnd=new BufferPack(1024);
		BufferPack pbRecv=new BufferPack(1024);
		
		pbSnd.WriteData((char)0x2F1);
		pbSnd.WriteData(((byte)cfgno)&0xFF);

		iret=transceive((char)0x2F1, pbSnd, pbRecv, 500L, false);
		if(iret!=0) return iret;
		
		iret = 0;
		return iret;
	}
	
	/**
	 * Byte 0 of block 7 holds the power index. A failure at any step returns at once, so a failed
	 * write is never saved.
	 */
	@Override
	public int SetRFPower(byte index)
	{
		int iret=0;
        byte []buffer=new byte[14];
        
        iret=ReadCfgBlock(7, buffer);
        if(iret!=0) return iret;

        buffer[0]=index;
        
        
        iret=WriteConfigBlock(7, buffer, 14, 0xffff);
        if(iret!=0) return iret;
        
        iret=SaveConfigBlock(7);
        if(iret!=0) return iret;
        
        return 0;
	}
	
	/**
	 * Returns 1 without setting index when the stored byte is outside 1..6.
	 */
	@Override
	public int GetRFPower(Byte index)
	{
		int iret=0;
	    byte []cfgdata=new byte[16];
	    
	    iret=ReadCfgBlock(7, cfgdata);
	    if(iret!=0) return iret;
	    
	    if(cfgdata[0]<1||cfgdata[0]>6) return 1;
		
		NdkSupport.SetByteValue(index, cfgdata[0]);
		
		return 0;
	}
	
	@Override
	public String GetDeviceName() {
		return "RPAN";
	}
	
	/**
	 * Sends the reset code with the single argument byte 0xC0.
	 */
	@Override
	public int LoadFactoryDefault()
	{
		int iret = 0;
		BufferPack pbSnd=new BufferPack(1024);
		BufferPack pbRecv=new BufferPack(1024);
		
		pbSnd.WriteData(RPAN_CMD_CFG_RESET);
		pbSnd.WriteData((byte)(0xC0));
		
		iret=transceive(RPAN_CMD_CFG_RESET, pbSnd, pbRecv, 500L, false);
		if(iret!=0) return iret;
		
		
		return 0;
	}
	
	/**
	 * Byte 10 of block 7 is read as unsigned, and 0 is reported as 256, so the result lies in
	 * 1..256; for example, -1 gives 255.
	 */
	@Override
	public int GetOverflowTime(Integer mTime)
	{
		int iret=0;
		byte []cfgdata=new byte[16];
		
		iret=ReadCfgBlock(7, cfgdata);
		if(iret!=0) return iret;
		
		int val;
		
		val=cfgdata[10];
		if(val<=0) val+=256;
		
		NdkSupport.SetIntegerValue(mTime,val);
		
		return 0;
	}
	
	/**
	 * Only the low 8 bits are kept: 300 is stored as 44, and 256 as 0, which GetOverflowTime reads
	 * back as 256.
	 */
	@Override
	public int SetOverflowTime(int mTime)
	{
		int iret=0;
		byte []buffer=new byte[14];
		
		iret=ReadCfgBlock(7, buffer);
		if(iret!=0) return iret;
		
		buffer[10]=(byte)(mTime&0xFF);
		
		iret=WriteConfigBlock(7, buffer, 14, 0xffff);
		if(iret!=0) return iret;
		
		iret=SaveConfigBlock(7);
		if(iret!=0) return iret;
		
		return 0;
	}
	
}
