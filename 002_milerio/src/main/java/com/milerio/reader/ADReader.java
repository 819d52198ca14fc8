package com.milerio.reader;

import com.milerio.spec.ConnectedPICCs;
import com.milerio.spec.ISO15693TagDataReport;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.L0_RFID;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecInvenParamSet;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.TDRManager;
import com.milerio.spec.TagDataReport;
import com.milerio.spec.TagOperateHandle;
import com.milerio.transport.CommTransport;

import java.util.concurrent.locks.ReentrantLock;

public abstract class ADReader {
	/**
	 * In milliseconds: 30*1000 = 30000 ms. Drivers may replace it in their constructor, and
	 * inventory uses it when the caller passes a timeout of zero or less.
	 */
	public int defaultInventoryTimeout = 30*1000;
	public int m_LastReaderErrCode = 0x00;
	public long m_firmVer = 0;
	public long m_productType = 0;
	byte connectMode = 0;
	/**
	 * Setting this makes a running inventory loop return -35 at its next pass and reset the flag
	 * to false.
	 */
	public boolean m_trancQuickExit = false;
	
	SpecInvenParamSet 	m_DefInvenParams = new SpecInvenParamSet();
	/**
	 * Held for the whole of one send/receive exchange so that two commands never interleave on the
	 * transport.
	 */
	ReentrantLock		m_syncLock = new ReentrantLock();
	
	
	CommTransport		m_transport = new CommTransport();
	TDRManager 			m_TDRMgr = new TDRManager();
	L0_RFID     		m_L0RFID = new L0_RFID();
	
	long                m_lastConnectTagTypeStore = 0;
	
	ConnectedPICCs		m_ConnPICCs = new ConnectedPICCs();
	
	
	
	/**
	 * Name matching is exact and case-sensitive; any other name, including null, returns null, so
	 * callers must check the result.
	 */
	public static ADReader create(String readerName)
	{
		ADReader m_reader = null;
		
		if ("RPAN".equals(readerName))
			m_reader = new DriverRPAN();
		else if ("M201".equals(readerName))
			m_reader = new DriveM201();
		else if ("TPAD".equals(readerName))
			m_reader = new DriverTpad();
		
		return m_reader;
	}
	
	/**
	 * Closing here disconnects the transport if the caller never called Close.
	 */
	@Override
	protected void finalize() throws Throwable {
		this.Close();
		super.finalize();
	}
	
	public int RDR_GetCommType(){
		return m_transport.getCommType();
	}
	public abstract String GetDeviceName();
	public int OpenBlueTooth(String addr)
	{
		return -1;
	}
	public int OpenCom(String sPath, int m_baud, String sFrame, byte addr){
		return -1;
	}
	public int OpenTcpNet(String  remoteIp, int remotePort){
		return -1;
	}
	public int OpenHid(String usbDes){
		return -1;
	}
	public int Close()
	{
		return m_transport.disConnect();
	}

	public void ClearTDRManager(){
		if(m_TDRMgr.GetTagReportCount() >0) {
			m_TDRMgr.DeleteAllReports();
		}
	}
	
	public int GetTagReportCount(){
		return m_TDRMgr.GetTagReportCount();
	}
	
	public abstract int GetReaderInfor(StringBuffer sInfor);
	
	public abstract int PICC_Inventory(byte AIType, byte[] AntennaIDs, int mTimeout, SpecInvenParamSet InvenParams);

	void OnInventoryPICCFound(ISO15693TagDataReport pTDR)
	{
		m_TDRMgr.AddNewReport(pTDR, false);
	}
	
	// seek: 0 = current, 1 = first, 2 = next, 3 = last
	public TagDataReport GetTagDataReport(byte seek)
	{
		// Stays null for any seek value outside 0 to 3.
		TagDataReport tagReport = null;
		
		switch(seek)
		{
	        case 0:
	        	tagReport = m_TDRMgr.TRCGetReport();
	            break;
			case 1:
	        	m_TDRMgr.TRCMoveFirst();
	        	tagReport = m_TDRMgr.TRCGetReport();
	        	break;
			case 2:
	        	m_TDRMgr.TRCMoveNext();
	        	tagReport = m_TDRMgr.TRCGetReport();
	            break;
			case 3:
				m_TDRMgr.TRCMoveLast();
	        	tagReport = m_TDRMgr.TRCGetReport();
				break;
		}
		return tagReport;
	}
	
	abstract int AirProtocolLayerInit();
	abstract int LowLevelInit();
	
	/**
	 * The air protocol layer is initialised first, and the first nonzero code is returned without
	 * running later steps.
	 */
	public int Init()
	{
		int iret = this.AirProtocolLayerInit();
		if(iret != 0) {
			return iret;
		}
		iret = this.LowLevelInit();
		if(iret != 0) {
			return iret;
		}
		
		return 0;
	}
	/**
	 * These return -8 unless a driver overrides them.
	 */
	public int OpenRFTransmitter() { return -8; }
	public int CloseRFTransmitter() { return -8; }
	public int WriteConfigBlock(int cfgno, byte[] cfgblock, int nSize, int mask) { return -8; }
	public int SaveConfigBlock(int cfgno) { return -8; }
	public int ReadCfgBlock(int cfgNo, byte[] cfgdata) { return -8; }

	public int SetRFPower(byte index) {return -8;}
	public int GetRFPower(Byte index) {return -8;}
	
	public abstract int LoadFactoryDefault();
	
	public abstract int PICC_Connect(SpecConnectParams Params, TagOperateHandle retPICCHandle);
	public abstract int PICC_Access(L0_PICC_HANDLE hPICC, SpecTagAccess tagAccess);
	
	public abstract int OnlineCheck();
	
	public int GetLastReaderErrCode() {
		return m_LastReaderErrCode;
	}
	public int GetOverflowTime(Integer mTime) {return -8;}
	public int SetOverflowTime(int mTime) {return -8;}
}
