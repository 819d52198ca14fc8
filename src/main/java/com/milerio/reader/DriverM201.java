package com.milerio.reader;

import android.annotation.SuppressLint;
import android.util.Log;

import com.milerio.api.GFunction;
import com.milerio.basetype.UINT16;
import com.milerio.basetype.UINT8;
import com.milerio.spec.ISO15693TagDataReport;
import com.milerio.spec.L0_APL;
import com.milerio.spec.L0_IdentifyDataIso15693;
import com.milerio.spec.L0_PICC;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.SpecAIPInvenParamISO15693;
import com.milerio.spec.SpecAirProtocInvenParam;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecInvenParamSet;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.TagOperateHandle;
import com.milerio.spec.m201.AN_M201_APL_ISO15693;
import com.milerio.spec.m201.AN_M201_PICC_ICODESLI;
import com.milerio.spec.m201.AN_M201_PICC_ICODESLIX;
import com.milerio.spec.m201.AN_M201_PICC_ICODESLIX2;
import com.milerio.transport.BufferPack;
import com.milerio.transport.CommTransport;
import com.milerio.transport.NdkSupport;

public class DriverM201 extends ADReader {
	/**
	 * Shared request and reply buffers for the air-protocol handlers; callers flush them only
	 * after taking m_syncLock.
	 */
	public BufferPack pbSnd = new BufferPack(512);
	public BufferPack pbRecv = new BufferPack(50*1024);

	public DriverM201()
	{
		defaultInventoryTimeout = 1500;
	}
	
	@Override
	public int OpenBlueTooth(String addr)
	{
		return m_transport.connectBluetoolth(addr);
	}
	@Override
	public int OpenCom(String sPath, int m_baud, String sFrame, byte addr)
	{
		return m_transport.connectCom(sPath, m_baud, sFrame, addr);
	}
	@Override
	public int OpenNet(String  remoteIp, int remotePort)
	{
		return m_transport.connectNetClent(remoteIp, remotePort);
	}
	
	@Override
	int CmdGetDeviceInfor(byte[]  byVersion, byte[]  byProductType,byte[]  bySerialnum)
	{
		int iret = 0;
	
		BufferPack pbSnd = new BufferPack(1024);
		BufferPack pbRecv = new BufferPack(1024);
		
		pbSnd.WriteData('\u0001');
		iret = transceive('\u0001', pbSnd, pbRecv, 500, false);
		if(iret != 0) {
			return iret;
		}
		if(pbRecv.readable_length() < 10 ){
			iret = -12;
			return iret;
		}
		
		pbRecv.ReadData(byVersion,2);
		pbRecv.ReadData(byProductType, 3);
		pbRecv.ReadData(bySerialnum, 5);
		
		return iret;
	}
	
	public int transceive(char reqCmd, BufferPack snd, BufferPack recv, long timeout, boolean waitEndPacket)
	{
		int iret = 0;
		
		UINT16 resp_cmd = new UINT16((char) 0);
		UINT8  resp_sta = new UINT8((byte) 0);
		
		byte[]  buffer  = new byte[1024];
		BufferPack recvBuf = new BufferPack(1024);
		
		this.m_LastReaderErrCode = 0;
		m_syncLock.lock();
		m_transport.ioctrol(CommTransport.IOCTRL_PURGECOMM);
		iret = m_transport.ll_send(snd.GetBuffer(), 0, snd.getBufferLen());
		if(iret != 0) {
			m_syncLock.unlock();
			return iret;
		}
		
		long curTime = System.currentTimeMillis();
		while(true){
			long lastTime = System.currentTimeMillis() - curTime;
			if(lastTime > timeout){
				iret = -5;
				m_syncLock.unlock();
				return iret;
			}
			recvBuf.flush();
			while(true){
				iret = m_transport.recv(buffer, buffer.length, 0);
				// -12: buffer filled, more data pending
				if(iret > 0 || iret == -12){
					if(iret == -12){
						recvBuf.WriteData(buffer, 0, buffer.length);
						continue;
					}
					else {
						recvBuf.WriteData(buffer, 0, iret);
					}
				}
				else if(iret < 0 ) {
					m_syncLock.unlock();
					return iret;
				}

				// response header: 2-byte command + 1-byte status
				if(recvBuf.readable_length()>= 3){
					recvBuf.ReadData(resp_cmd);
					recvBuf.ReadData(resp_sta);
					
					if(resp_cmd.getValue() != reqCmd){
						break;
					}
					
					recv.WriteData(recvBuf.GetBuffer(), 3, recvBuf.getBufferLen()-3);
					if(waitEndPacket && recvBuf.readable_length() > 0) {
						break;
					}
					if(resp_sta.getValue() != 0) {
						this.SetLastReaderErrCode(resp_sta.getValue());
						iret = -17;
						m_syncLock.unlock();
						return iret;
					}
					iret = 0;
					m_syncLock.unlock();
					return iret;
				}else{
					break;
				}
			}
		}
	}
	
	@Override
	void SetLastReaderErrCode(int err)
	{
		m_LastReaderErrCode = err;
	}
	
	int LowLevelInit()
	{
		SpecAIPInvenParamISO15693 iso15693param = SpecAIPInvenParamISO15693.create();

		if(iso15693param != null)
		{
			iso15693param.m_aipType = 1L;
			iso15693param.m_antID = 0x00;
			iso15693param.m_enableAFI = false;
			iso15693param.m_AFI = 0x00;
			iso15693param.m_slotType = 0;
			
			m_DefInvenParams.AddAirProtocol(iso15693param);
		}
		return 0;
	}
	
	
	public int PICC_Inventory(byte AIType, byte[] AntennaIDs, 
			int mTimeout, SpecInvenParamSet InvenParams)
	{
		int iret = 0;
		SpecInvenParamSet pInvenParams = InvenParams;

		if(pInvenParams == null)
		{
			pInvenParams = m_DefInvenParams;
		}

		SpecAirProtocInvenParam param = pInvenParams.m_AirProtocolParams;
		while(param != null)
		{
			L0_APL apl = m_L0RFID.GetAPL(param.m_aipType);
			if(apl == null)
				return -7;
			iret = apl.Inventory(AIType, mTimeout, param, pInvenParams);
			if(iret != 0)
				return iret;
			param = (SpecAirProtocInvenParam) param.m_next;
		}
		
		return iret;
	}
	
	
	@SuppressLint("UseValueOf")
	public int InventoryTransceive(BufferPack pbSnd, int mTimeout)
	{
		int iret = -1;

		BufferPack pbRecv = new BufferPack(1024);
		byte[]	buffer  = new byte[1024];
		UINT16 resp_cmd = new UINT16((char) 0);
		UINT8  resp_sta = new UINT8((byte) 0);
		
		int  InvenTimeout = mTimeout;
		if(InvenTimeout <= 0) {
			InvenTimeout = defaultInventoryTimeout;
		}

		m_LastReaderErrCode = 0;
		m_transport.ioctrol(CommTransport.IOCTRL_PURGECOMM);
		m_syncLock.lock();
		pbRecv.flush();
		
		long toRefTime = System.currentTimeMillis();
		int 	mTagCnt = 0;
		
		Log.d("HIDTAG","++++++++++++++++++++++Begin inventory++++++++++++++++++++");
		iret = m_transport.send(pbSnd.GetBuffer(), pbSnd.getBufferLen(), 0);
		if(iret != 0) {
			m_syncLock.unlock();
			return iret;
		}
		while(true) {
			if((System.currentTimeMillis() - toRefTime) >= InvenTimeout) {
				m_syncLock.unlock();
				return -5;
			}
			// each packet is read on its own, so the buffer holds one packet at a time
			pbRecv.flush();
			
			if(m_trancQuickExit){
				m_trancQuickExit = false;
				iret =  -35;
				m_syncLock.unlock();
				return iret;
			}
			
			while(true) {
				Integer mReadLen = new Integer(buffer.length);
				iret = m_transport.recv(buffer, mReadLen, 0);
				if((iret > 0) || (iret == -12)) {
					if(iret == -12) {
						pbRecv.WriteData(buffer, 0 , mReadLen.intValue());
						continue;
					}
					else
						pbRecv.WriteData(buffer, 0 , iret);
				}else if(iret < 0) {
					m_syncLock.unlock();
					return iret;
				}
				
				if(pbRecv.readable_length() >= 3)
				{
					pbRecv.ReadData(resp_cmd);
					pbRecv.ReadData(resp_sta);
					
					if(resp_cmd.getValue() == '\u01f0')
					{
						if(pbRecv.readable_length() > 0) {
							// tag record: DSFID + 8-byte UID, optional antenna id
							if(pbRecv.readable_length() >= (1+8)) {
								byte dsfid = 0;
								byte[] uid = new byte[8];
								byte antid = 1;
								long aip_type = 1L;
								dsfid = pbRecv.ReadData();
								pbRecv.ReadData(uid, 8);
								GFunction.BytesReverse(uid, 8);
								if(pbRecv.readable_length() > 0) {
									antid = pbRecv.ReadData();
								}
								    
								L0_IdentifyDataIso15693 idf_data = new L0_IdentifyDataIso15693();
								System.arraycopy(uid, 0, idf_data.m_uid, 0, 8);
								    
								long picc_type = 0;
								   
								L0_APL	paplISO15693 = this.m_L0RFID.GetAPL(1L);
							    if(paplISO15693 != null) {
								   picc_type = paplISO15693.IdentifyTag(idf_data);
							    }
								String strUID = GFunction.encodeHexStr(uid);
								   
												
								ISO15693TagDataReport pTDR = new ISO15693TagDataReport();
								   
								pTDR  = ISO15693TagDataReport.create_2();
								if(pTDR != null) {
									pTDR.m_AIPType = aip_type;
									pTDR.m_PICCType = picc_type;
									pTDR.m_AntID =  antid;
									pTDR.m_Identifier = strUID;
									pTDR.m_dsfid = dsfid;
									System.arraycopy(uid, 0, pTDR.m_uid, 0, 8);
									this.OnInventoryPICCFound(pTDR);
									mTagCnt++;
								}
							}
							break;
						}
							
						if(resp_sta.getValue() != 0){
							if(resp_sta.getValue() == -32) {
								iret = -21;    
							}
							else {
								this.SetLastReaderErrCode(resp_sta.getValue());
								iret = -17;
							}
							
							m_syncLock.unlock();
							return iret;
						}
						
						iret = 0;
						m_syncLock.unlock();
						Log.d("HIDTAG","Begin finish++++++++++++++++++++mTagCnt="+mTagCnt);
						return iret;
					}
					else
					{
						Log.d("HIDTAG","Command ERR");
						break;
					}
				}
				else {
					break;
				}
			}
		}
	}
	
	@Override
	int AirProtocolLayerInit() 
	{
		AN_M201_APL_ISO15693 aplIso15693 = AN_M201_APL_ISO15693.create();
		if(aplIso15693 != null) {
			aplIso15693.m_reader = this;
			
			AN_M201_PICC_ICODESLI icodesli = AN_M201_PICC_ICODESLI.create();
				if(icodesli!= null) {
					icodesli.m_apl = aplIso15693;
					icodesli.m_reader = this;
					aplIso15693.RegisterPicc(icodesli);
				}

			AN_M201_PICC_ICODESLIX icodeslix = AN_M201_PICC_ICODESLIX.create();
				if(icodeslix != null) {
					icodeslix.m_apl = aplIso15693;
					icodeslix.m_reader = this;
					aplIso15693.RegisterPicc(icodeslix);
				}

			AN_M201_PICC_ICODESLIX2 icodeslix2 = AN_M201_PICC_ICODESLIX2.create();
				if(icodeslix2 != null) {
					icodeslix2.m_apl = aplIso15693;
					icodeslix2.m_reader = this;
					aplIso15693.RegisterPicc(icodeslix2);
				}

			m_L0RFID.RegisterAPL(aplIso15693);
		}
		return 0;
	}
	
	@Override
	public int OpenRFTransmitter()
	{
		return SetSta_RF((byte) 1);
	}
	@Override
	public int CloseRFTransmitter()
	{
		return SetSta_RF((byte) 0);
	}
	private int SetSta_RF(byte OnOff)
	{
		int iret = 0;

		BufferPack pbSnd = new BufferPack(1024);
		BufferPack pbRecv = new BufferPack(1024);
		
		pbSnd.WriteData('\u0100');
		pbSnd.WriteData(OnOff);
		iret = transceive('\u0100', pbSnd, pbRecv, 500, false);
		if(iret != 0) {
			return iret;
		}
		
		return iret;
	}
	
	@Override
	public String GetDeviceName()
	{
		return "M201";
	}
	
	public int WriteCfgBlock(int cfgNo, byte[] cfgdata)
	{
		int iret = 0;

		BufferPack pbSnd = new BufferPack(1024);
		BufferPack pbRecv = new BufferPack(1024);
		
		pbSnd.WriteData('\u01f1');
		pbSnd.WriteData((byte)(cfgNo & 0xFF));
		pbSnd.WriteData(cfgdata, 0, 8);
		iret =-1;
		iret = transceive('\u01f1', pbSnd, pbRecv, 500, false);
		if(iret != 0) {
			return iret;
		}
		
		return 0;
	}
	@Override
	public int WriteConfigBlock(int cfgno, byte[] cfgdata,int nSize, int mask){

		byte[] cfgblock  = new byte[8];
		
		int nCopy = 8;
		if(nSize < nCopy)
			nCopy = nSize;
		
		System.arraycopy(cfgdata, 0, cfgblock, 0, nCopy);
		
		return WriteCfgBlock(cfgno, cfgblock);
	}
	@Override
	public int SaveConfigBlock(int cfgno)
	{
		int iret = 0;

		BufferPack pbSnd = new BufferPack(1024);
		BufferPack pbRecv = new BufferPack(1024);
		
		pbSnd.WriteData('\u02f1');
		pbSnd.WriteData(cfgno);
		iret = transceive('\u02f1', pbSnd, pbRecv, 500, false);
		if(iret != 0) {
			return iret;
		}
		
		return 0;
	}
	@Override
	public int ReadCfgBlock(int cfgNo, byte[] cfgdata)
	{
		int iret = 0;

		if(cfgdata.length < 8) {
			iret = -12;
			return iret;
		}
		
		BufferPack pbSnd = new BufferPack(1024);
		BufferPack pbRecv = new BufferPack(1024);
		
		pbSnd.WriteData('\u00f1');
		pbSnd.WriteData((byte)(cfgNo & 0xFF));
		iret = transceive('\u00f1', pbSnd, pbRecv, 500, false);
		if(iret != 0) {
			return iret;
		}
		
		if(pbRecv.readable_length() < 8) {
			iret = -12;
			return iret;
		}
		
		pbRecv.ReadData(cfgdata, 8);            
        
		return iret;
	}
	@Override
	public int GetRFPower(Byte index){
		int iret = 0;

		byte[] cfgdata = new byte[8];
                   
	    iret = this.ReadCfgBlock(1, cfgdata);
	    if(iret != 0) {
	    	return (byte)(iret & 0xFF);
	    }
                
	    if(cfgdata[0] >= 1 && cfgdata[0] <= 6){
	    	NdkSupport.SetByteValue(index, cfgdata[0]);
	    	return 0;
	    }
		return 1;
	}
	@Override
	public int SetRFPower(byte index){

	    byte[] buffer  = new byte[8];
	    
	    int iret = this.ReadCfgBlock(1, buffer);
	    if(iret != 0)
	        return iret;
	    
	    buffer[0] = index;
	    iret = this.WriteCfgBlock(1, buffer);
	    if(iret != 0)
	    	return iret;
	    
	    iret = this.SaveConfigBlock(1);
	    if(iret != 0)
	    	return iret;
	    
	    return 0;
	}
	
	@Override
	public int LoadFactoryDefault()
	{
		int iret = 0;

		BufferPack pbSnd = new BufferPack(1024);
		BufferPack pbRecv = new BufferPack(1024);
		
		pbSnd.WriteData('\u0401');
		iret = transceive('\u0401', pbSnd, pbRecv, 500, false);
		if(iret != 0) {
			return iret;
		}
		
		return iret;
	}
	
	@Override
	public int GetOverflowTime(Integer mTime){
		byte[] cfgdata = new byte[8];
        
	    
        int iret = this.ReadCfgBlock(3, cfgdata);
        if (iret != 0)
            return iret;
        
        int val = cfgdata[2];
        if(val < 0) {
        	val = 256+val;
        }
        NdkSupport.SetIntegerValue(mTime, val);
        
        return 0;
	}
	@Override
	public int SetOverflowTime(int mTime){
		byte[] buffer = new byte[8];
		
		int iret = this.ReadCfgBlock(3, buffer);
		if(iret != 0)
	        return iret;
	    
	    buffer[2] = (byte)(mTime & 0xFF);
	    iret = this.WriteCfgBlock(3, buffer);
	    if(iret != 0)
	    	return iret;
	    
	    iret = this.SaveConfigBlock(3);
	    if(iret != 0)
	    	return iret;
	    
	    return 0;
	}
	
}
