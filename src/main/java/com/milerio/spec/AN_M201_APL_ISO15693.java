/*
 * Implements ISO 15693 inventory and connect on top of a DriverM201 reader held in m_reader.
 * Inventory encodes the air-interface type and the AFI option into a mode byte and hands the
 * packet to the reader's InventoryTransceive. Connect copies the UID in reversed byte order, sends
 * a select command for address mode 2, and returns a new tag handle through hOut.
 */
package com.milerio.spec;

import com.milerio.api.GFunction;
import com.milerio.reader.DriverM201;
import com.milerio.transport.BufferPack;

public class AN_M201_APL_ISO15693 extends L0_APL_ISO15693 {
	
	public static AN_M201_APL_ISO15693 create()
	{
		return new AN_M201_APL_ISO15693();
	}

	@Override
	public int Inventory(byte AIType, int mTimeout, SpecAirProtocInvenParam AIPInvnParm, SpecInvenParamSet otherParams)
	{
		DriverM201 prdr=(DriverM201)m_reader;
		if(prdr==null) return -1;
		
		int iret=0;
		SpecAIPInvenParamISO15693 pInvnParam=(SpecAIPInvenParamISO15693)AIPInvnParm;

		
		BufferPack pbSnd=new BufferPack(1024);
		
		byte InvenMode=0;
		// AIType 2 sets bit 0 and AFI sets bit 1, so AIType 2 with AFI enabled gives mode 0x03;
		// any other type leaves bit 0 clear.
		if(AIType==1) InvenMode|=0;
		else if(AIType==2) InvenMode|=1;
		if(pInvnParam.m_enableAFI) InvenMode|=0x2;
		
		pbSnd.WriteData((char)0x01F0);
		pbSnd.WriteData(InvenMode);
		// The AFI value follows a 0x01 byte and is sent only when AFI is enabled.
		if(pInvnParam.m_enableAFI)
		{
			pbSnd.WriteData((byte)0x01);
			pbSnd.WriteData(pInvnParam.m_AFI);
		}
		
		iret=prdr.InventoryTransceive(pbSnd, mTimeout);
		
		return (iret);
	}
	
	public int Connect(  L0_PICC picc,  SpecConnectParams Params,  TagOperateHandle hOut)
	{
		byte []uid=new byte[8];
		
		SpecConnPrmsISO15693 iso15693Prm=(SpecConnPrmsISO15693)Params;
		if(iso15693Prm==null) return -3;
		
		// Mode 0 keeps an all-zero UID, and an unknown mode returns -4 before a handle is made.
		// m_UID must hold at least 8 bytes.
		if(iso15693Prm.m_AddrMode==1)
		{
			System.arraycopy(iso15693Prm.m_UID, 0, uid, 0, uid.length);
			
			GFunction.BytesReverse(uid, uid.length);
		}
		else if(iso15693Prm.m_AddrMode==0)
		{
			
		}
		else if(iso15693Prm.m_AddrMode==2)
		{
			System.arraycopy(iso15693Prm.m_UID, 0, uid, 0, uid.length);
			
			GFunction.BytesReverse(uid, uid.length);
			
			int iret=CmdSelect(uid);
			if(iret!=0) return iret;
		}
		else
		{
			return -4;
		}
		
		L0_ISO15693_PICC_HANDLE h=L0_ISO15693_PICC_HANDLE.Create_2();
		if(h!=null)
		{
			h.m_picc=picc;
			h.m_AddressMode=iso15693Prm.m_AddrMode;
			System.arraycopy(uid, 0, h.m_uid, 0,8);
		}
		
		hOut.setTagHandle(h);
		
		return 0;
	}
	
	/**
	 * Sends 0x25F0, a 0x01 byte and the 8 reversed UID bytes. Only transceive's status is checked;
	 * the reply body is ignored.
	 */
	private int CmdSelect(byte []uid)
	{
		DriverM201 pT=(DriverM201)m_reader;
		BufferPack snd_packet = new BufferPack(1024);
		BufferPack recv_packet = new BufferPack(1024);

		snd_packet.WriteData((char)(0x25f0));
		

		snd_packet.WriteData((byte)0x01);
		snd_packet.WriteData(uid,0,8);
		

		int iret = pT.transceive((char)0x25f0,snd_packet,recv_packet,500L,false);
		if(iret!=0)	return iret;
		
		
		iret = 0;
		return iret;
	}
	
}
