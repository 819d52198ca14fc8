package com.milerio.spec;

import com.milerio.def.MIFARE_CLASSIC;
import com.milerio.transport.BufferPack;

//MIFARE Classic: authenticate the sector of m_reqBlkAddr with a 6-byte key
public class MFCL_SpecAuthenticate extends SpecTagAccess
{
	public byte m_reqBlkAddr = 0;
	//0: key A, 1: key B
	public byte m_reqKeyType = 0;
	public BufferPack m_reqKey = new BufferPack(16);

	public MFCL_SpecAuthenticate()
	{
		m_AccessCode = MIFARE_CLASSIC.CMD_AUTHEN;
	}

	public static MFCL_SpecAuthenticate Create_2()
	{
		return new MFCL_SpecAuthenticate();
	}
}
