/*
 * Defines the base reader that each concrete driver extends: create maps a model name to a driver,
 * the Open methods and Close go through the shared transport, and Init runs the air-protocol setup
 * before the low-level setup. Inventory results flow from PICC_Inventory through
 * OnInventoryPICCFound into the report manager, and GetTagDataReport walks them with a cursor that
 * OnInventoryFinish rewinds. Tag access runs PICC_Connect, then PICC_Access, then PICC_DisConnect,
 * and the registry of connected handles gates the later two calls. Most optional features are
 * defaults that return fixed negative codes until a driver overrides them.
 */
package com.milerio.reader;

import com.milerio.spec.ConnectedPICCs;
import com.milerio.spec.L0_APL;
import com.milerio.spec.L0_PICC;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.L0_RFID;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecInvenParamSet;
import com.milerio.spec.SpecOutputSet;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.TDRManager;
import com.milerio.spec.TagDataReport;
import com.milerio.spec.TagOperateHandle;
import com.milerio.transport.CommTransport;

import java.util.concurrent.locks.ReentrantLock;

public abstract class ADReader {
	public int defaultInventoryTimeout = 30 * 1000;
	/**
	 * Set by SetLastReaderErrCode and returned by GetLastReaderErrCode; being public it can also
	 * be written directly, and nothing in this class resets it between calls.
	 */
	public int m_LastReaderErrCode = 0;
	/**
	 * Filled by OnlineCheck with a 16-bit value built from the two version bytes, while
	 * m_productType gets the 24-bit value built from the three product-type bytes.
	 */
	public long m_firmVer = 0;
	public long m_productType = 0;
	byte connectMode = 0;
	public boolean m_trancQuickExit = false;
	SpecInvenParamSet m_DefInvenParams = new SpecInvenParamSet();
	public ReentrantLock m_syncLock = new ReentrantLock();
	CommTransport m_transport = new CommTransport();
	TDRManager m_TDRMgr = new TDRManager(); 
	L0_RFID m_L0RFID = new L0_RFID();
	/**
	 * Set by PICC_Connect to the tag type id once the tag's Connect returns 0, even when the call
	 * then fails with -6.
	 */
	public long m_lastConnectTagTypeStore = 0; 
	/**
	 * Holds handles from successful connects; PICC_Access and PICC_DisConnect refuse with -7 any
	 * handle not found here.
	 */
	ConnectedPICCs m_ConnPICCs = new ConnectedPICCs();
	
	public static ADReader create(String readerName)
	{
		return create(readerName, null);
	}

	/**
	 * Returns null for any unlisted name. strType is read only for "RD5100", where "NET" picks the
	 * network driver and anything else, null included, the serial one. The inner if/else is complete, so the next else pairs with the RD5100 test; adding
	 * an unbraced statement there would change that pairing.
	 */
	public static ADReader create(String readerName,String strType){
		// Names match case-sensitively, and equals is called on the literal, so a null readerName
		// falls through every test and yields null.
		ADReader m_reader = null;
		if ("RPAN".equals(readerName))
			m_reader = new DriverRPAN();
		else if ("M201".equals(readerName))
			m_reader = new DriverM201();
		else if ("TPAD".equals(readerName))
			m_reader = new DriverTpad();
		else if ("RD5100".equals(readerName))
			if ("NET".equals(strType))
				m_reader = new DriverRD5100Net();
			else
				m_reader = new DriverRD5100();
		else if ("RL8000".equals(readerName))
			m_reader = new DriverRL8000();
		else if ("M60".equals(readerName))
			m_reader = new DriverM60();
		else if ("UR-PAN".equals(readerName))
			m_reader = new DriverURPAN();
		else if ("AH2201".equals(readerName))
			m_reader = new DriverAH2201();
		else if ("AH2202".equals(readerName))
			m_reader = new DriverAH2202();
		else if ("AH2208".equals(readerName))
			m_reader = new DriverAH2208();
		else if ("LS405".equals(readerName))
			m_reader = new DriverLS405();
		return m_reader;
	}
	
	/**
	 * Closing here disconnects the transport if the caller never called Close.
	 * Close runs again at collection even after an explicit Close, so every driver's Close must
	 * tolerate a second call.
	 */
	@Override
	protected void finalize() throws Throwable {
		Close();
		super.finalize();
	}
	
/////////////////////////////////////////////////////////////////////////////////
//Summary: the following functions, the driver must implement. 
/////////////////////////////////////////////////////////////////////////////////
	public int RDR_GetCommType(){
		return m_transport.getCommType();
	}
	public abstract String GetDeviceName();
	
	public int OpenBlueTooth(String addr) { return -1; }	//not all are necessary
	public int OpenCom(String sPath, int m_baud, String sFrame, byte addr) { return -1; }	//not all are necessary
	public int OpenNet(String remoteIp, int remotePort) { return -1; }	//not all are necessary
	/**
	 * Delegates to OpenNet, so a driver that overrides only OpenNet serves both entry points.
	 */
	public int OpenTcpNet(String remoteIp, int remotePort) { return OpenNet(remoteIp, remotePort); }
	public int OpenHid(String usbDes) { return -1; }	//not all are necessary
	public int OpenZTEK(int port,int baudrate,String frameFormat,byte rfidAddr){ return -1; }		//not all are necessary
	/**
	 * The base close only disconnects the transport and returns its result; DriverAH2202 and
	 * DriverAH2208 override it to also switch device power.
	 */
	public int Close(){
		return m_transport.disConnect();
	}
/////////////////////////////////////////////////////////////////////////////////
//Data report manipulation functions. 
/////////////////////////////////////////////////////////////////////////////////	
	public void ClearTDRManager(){
		// The count check skips DeleteAllReports when the manager is already empty.
		if (m_TDRMgr.GetTagReportCount() > 0)
			m_TDRMgr.DeleteAllReports();
	}
	public void OnInventoryFinish(){
		// Rewinding here lets a caller read the first result with seek 0 right after an inventory.
		m_TDRMgr.TRCMoveFirst();	//move to the first record
	}
	public int GetTagReportCount(){ return m_TDRMgr.GetTagReportCount(); }
	public int GetReaderInfor(StringBuffer sInfor){
		int iret = 0;
		byte[]  byVersion = new byte[2];
		byte[]  byProductType = new byte[3];
		byte[]  bySerialnum = new byte[5];

		iret = CmdGetDeviceInfor(byVersion, byProductType,bySerialnum);
		if(iret !=0)
			return iret;
	    
	    // Java's %x prints a byte as unsigned, so version bytes {0x01, 0x82} give "01.82"; the
	    // version is lowercase hex and the other parts uppercase, e.g. "01.20:123456:0A0B0C0D0E".
	    String strFirmwareVersion = String.format("%02x.%02x", byVersion[0], byVersion[1]);
		String strProductType = String.format("%02X%02X%02X", byProductType[0],byProductType[1],byProductType[2]);
		String strSerial = String.format("%02X%02X%02X%02X%02X", bySerialnum[0],bySerialnum[1],bySerialnum[2],bySerialnum[3],bySerialnum[4]);
		String strInfo = String.format("%s:%s:%s", strFirmwareVersion,strProductType,strSerial);
		// The text is appended, so earlier contents of the buffer stay in front; a failed read
		// returns before this and leaves the buffer unchanged.
		sInfor.append(strInfo);
		
		return iret;
	}
	/**
	 * Reads the version (2 bytes), product type (3) and serial number (5) from the reader. On
	 * failure the arrays are left untouched.
	 */
	abstract int CmdGetDeviceInfor(byte[]  byVersion, byte[]  byProductType,byte[]  bySerialnum);

/////////////////////////////////////////////////////////////////////////////////
//Air protocol functions. 
/////////////////////////////////////////////////////////////////////////////////
	public abstract int PICC_Inventory(byte AIType,byte[] AntennaIDs,int mTimeout,SpecInvenParamSet InvenParams);
	
	void OnInventoryPICCFound(TagDataReport pTDR){
		m_TDRMgr.AddNewReport(pTDR, false);
	}
	
	// seek: 0 current, 1 first, 2 next, 3 last
	public TagDataReport GetTagDataReport(byte seek){
		 TagDataReport p = null;
		 // A seek value outside 0 to 3 leaves the cursor where it is and returns null; the other
		 // moving cases move first and then read the record at the new position.
		 switch(seek){
		 case 0:
			 p = m_TDRMgr.TRCGetReport();
			 break;
		 case 1:
			 m_TDRMgr.TRCMoveFirst();
			 p = m_TDRMgr.TRCGetReport();
			 break;
		 case 2:
			 m_TDRMgr.TRCMoveNext();
			 p = m_TDRMgr.TRCGetReport();
			 break;
		 case 3:
		 	m_TDRMgr.TRCMoveLast();
		 	p = m_TDRMgr.TRCGetReport();
		 	break;
		 }
		 return p;
	}
	
	abstract int AirProtocolLayerInit();
	abstract int LowLevelInit();
	
	public int Init(){
		// Air-protocol setup must run before low-level setup; the first non-zero code is returned
		// without running the later step, and 0 means both succeeded.
		int iret = AirProtocolLayerInit();
		if (iret != 0)
			return iret;
		iret = LowLevelInit();	
		if (iret != 0)
			return iret;
		return 0;
	}

	/**
	 * This and the configuration and RF-power methods below are defaults that return -8 without
	 * contacting the reader; a driver overrides those it supports.
	 */
	public int OpenRFTransmitter(byte mAntId){
		return -8;
	}
	public int OpenRFTransmitter(){
		return -8;
	}
	public int CloseRFTransmitter(){
		return -8;
	}
	public int WriteConfigBlock(int cfgno,byte[] cfgdata,int nSize,int mask){
		return -8;
	}
	public int SaveConfigBlock(int cfgno){ return -8; }
	public int ReadCfgBlock(int cfgNo,byte[] cfgdata){
		return -8;
	}
	public int SetRFPower(byte index){
		return -8;
	}
	public int GetRFPower(Byte index){
		return -8;
	}
	public abstract int LoadFactoryDefault();
	
	public int PICC_Connect(SpecConnectParams Params, TagOperateHandle retPICCHandle){
		int iret = -1;
		// Error codes: -3 for null params, -7 when the air protocol or the tag type is not
		// registered, any non-zero code from the tag's Connect passed through unchanged, and -6
		// when Connect succeeds but yields no handle.
		if(Params == null) {
			iret = -3;
			return iret;
		}
		
		L0_APL apl = m_L0RFID.GetAPL(Params.m_AIPId);
		if(apl == null){
			iret = -7;
			return iret;
		}
		
		L0_PICC picc = apl.GetPicc(Params.m_TagId);
		if(picc == null){
			iret = -7;
			return iret;
		}
		
		iret = picc.Connect(Params, retPICCHandle);
		if(iret != 0){
			return iret;
		}
		// Recorded before the handle check, so it changes even when the call then returns -6.
		m_lastConnectTagTypeStore = Params.m_TagId;
		// retPICCHandle is dereferenced here and above, so callers must pass a non-null holder.
		if(retPICCHandle.getTagHandle() == null){
			iret = -6;
			return iret;
		}
		
		m_ConnPICCs.Register(retPICCHandle.getTagHandle());
		// The back-reference is set only after registration; PICC_Access and PICC_DisConnect
		// accept the handle only while it stays registered.
		retPICCHandle.getTagHandle().m_reader = this;
		
		return iret;
	}
	public int PICC_DisConnect(L0_PICC_HANDLE handle){
		int iret = 0;
		
		// A null handle counts as already disconnected and returns 0.
		if (handle == null) 
			return iret;
		// Unregistering comes first, so a handle with no m_picc is still removed and the call
		// returns 0; disconnecting the same handle again returns -7.
		if (m_ConnPICCs.Unregister(handle) == null) 
			return -7;

		if (handle.m_picc != null)
			((L0_PICC)(handle.m_picc)).Disconnect(handle);
		
		return 0;
	}
	
	public int PICC_Access(L0_PICC_HANDLE hPICC, SpecTagAccess tagAccess){
		int iret = 0;
		
		if(hPICC == null) {
			iret = -3;
			return iret;
		}
		
		// Only handles registered by PICC_Connect and not yet disconnected pass; the code from the
		// tag's Access is then returned as is.
		if(!m_ConnPICCs.Find(hPICC)) {
			iret = -7;
			return iret;
		}
		
		if(hPICC.m_picc == null) {
			iret = -1;
			return iret;
		}
		
		iret = ((L0_PICC)hPICC.m_picc).Access(hPICC, tagAccess);
		return iret;
	}
	

	//used to check whether the reader online or getting struck
	public int OnlineCheck(){
		int iret =0;
		
		byte[]  byVersion = new byte[2];
		byte[]  byProductType = new byte[3];
		byte[]  bySerialnum = new byte[5];
	    
	    // Both fields are decoded whatever the return code, so after a failed read they become 0
	    // because the fresh arrays stay zero.
	    iret = this.CmdGetDeviceInfor(byVersion, byProductType, bySerialnum);
	    // Masking after each shift drops the sign extension of negative bytes: version {0x01,
	    // 0x82} gives 0x0182 = 386, and product type {0x12, 0x34, 0x56} gives 0x123456.
	    m_firmVer = ((byVersion[0]<<8) & 0xFF00) | ((byVersion[1]) & 0x00FF);
		m_productType = ((byProductType[0] << 16) & 0x00FF0000) | ((byProductType[1] << 8) & 0x0000FF00) | ((byProductType[2]) & 0x000000FF);
	    
	    return iret;
	}
/////////////////////////////////////////////////////////////////////////////////
	public int GetLastReaderErrCode(){
		return m_LastReaderErrCode;
	}
	

	public int GetOverflowTime(Integer mTime) { return -8; }
	public int SetOverflowTime(int mTime) { return -8; }
	/**
	 * Defaults to one antenna; SetAcessAntenna answers -3 unless a driver overrides it.
	 */
	public int GetAntennaInterfaceCount(){ return 1;}
	public int SetAcessAntenna(int AntennaID){ return -3; }
	
	public boolean IsAirProtocolSupport(long aipId) { 
		// Uses the same lookup as PICC_Connect, so true here means connect will not fail with -7
		// on the air-protocol id.
		if (m_L0RFID.GetAPL(aipId) != null)
			return true; 
		return false;
	}
	
	void SetLastReaderErrCode(int error){
		m_LastReaderErrCode = error;
	}
	////////////////////////////////////////////////////////////////////////////////////////////
	public int GetPassingCounter(long[] inFlow, long[] outFlow){ return -7; }
	public int ResetPassingCounter(int flag){ return -7; }
	public int GetSysTime(StringBuffer strTime){ return -7; }
	public int SetSysTime(int year, int month, int day, int hour, int min, int sec){
		return -7;
	}
	public int ReverseInOutDirection(){ return -7; }
	public int BuffMode_FetchRecords(byte flags){ return -7; }
	public int SetOutput(SpecOutputSet outRecords){ return -7; }
	public int SelectAuthKey(byte keyType){ return -4; }
	public int EmptyRAMRecord(){ return -4; }
	public int BuffMode_FlashEmpty(){ return -4; }
	public int Login(byte[] pwd){ return -4; }
	public int EnablePasswordLogin(byte[] pwd, boolean enable){ return -4; }
	public int UpdateLoginPassword(byte[] pwd, byte[] newPwd){ return -4; }
	public int DetectTags(int[] ant,byte[][] uid,boolean[] ret){ return -4; }
	public int DetectNoise(int[] voltage,int[] bufSize){ return -4; }
	public int GetNoiseLevel(byte AntennaID, int[] min, int[] avg, int[] max) {
		return -4;
	}
	public  boolean IsSupportNoiseDetect(){
		return false;
	}
	
}
