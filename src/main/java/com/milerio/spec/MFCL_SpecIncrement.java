package com.milerio.spec;

import com.milerio.def.MIFARE_CLASSIC;

//MIFARE Classic: add m_reqVal to a value block
public class MFCL_SpecIncrement extends SpecTagAccess
{
	public byte m_reqBlkAddr = 0;
	public long m_reqVal = 0;

	public MFCL_SpecIncrement()
	{
		m_AccessCode = MIFARE_CLASSIC.CMD_INCREMENT;
	}

	public static MFCL_SpecIncrement Create_2()
	{
		return new MFCL_SpecIncrement();
	}
}
