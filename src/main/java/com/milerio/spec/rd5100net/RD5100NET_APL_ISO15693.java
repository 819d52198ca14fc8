package com.milerio.spec.rd5100net;

import com.milerio.reader.DriverRD5100Net;
import com.milerio.spec.L0_APL_ISO15693;
import com.milerio.spec.SpecAIPInvenParamISO15693;
import com.milerio.spec.SpecAirProtocInvenParam;
import com.milerio.spec.SpecInvenParamSet;
import com.milerio.transport.BufferPack;

public class RD5100NET_APL_ISO15693 extends L0_APL_ISO15693 {
	/**
	 * Returns a new instance on each call.
	 */
	public static RD5100NET_APL_ISO15693 create(){
		return new RD5100NET_APL_ISO15693();
	}
	
	public RD5100NET_APL_ISO15693(){
		super();
	}

	/**
	 * Request data: [mode] (bit 0 for AIType 2, bit 1 with AFI), then [0x01][afi] with AFI. The
	 * driver reports the tags it finds.
	 */
	@Override
	public int Inventory(byte AIType, int mTimeout, SpecAirProtocInvenParam AIPInvnParm, SpecInvenParamSet otherParams) {
		if(!(AIPInvnParm instanceof SpecAIPInvenParamISO15693))
			return -3;
		SpecAIPInvenParamISO15693 pInvnParam = (SpecAIPInvenParamISO15693)AIPInvnParm;
		DriverRD5100Net prdr = (DriverRD5100Net)this.m_reader;
		BufferPack pbSnd = new BufferPack(16);

		byte InvenMode = 0x00;
		if(AIType == 2)
			InvenMode |= 0x01;
		if(pInvnParam.m_enableAFI)
			InvenMode |= 0x02;
		pbSnd.WriteData(InvenMode);
		if(pInvnParam.m_enableAFI)
		{
			pbSnd.WriteData((byte)0x01);
			pbSnd.WriteData(pInvnParam.m_AFI);
		}
		return prdr.InventoryTransceive(pbSnd, mTimeout);
	}
}
