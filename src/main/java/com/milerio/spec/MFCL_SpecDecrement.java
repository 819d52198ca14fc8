package com.milerio.spec;

import com.milerio.def.MIFARE_CLASSIC;

//MIFARE Classic: subtract m_reqVal from a value block
public class MFCL_SpecDecrement extends SpecTagAccess
{
	public byte m_reqBlkAddr = 0;
	public long m_reqVal = 0;

	public MFCL_SpecDecrement()
	{
		m_AccessCode = MIFARE_CLASSIC.CMD_DECREMENT;
	}

	public static MFCL_SpecDecrement Create_2()
	{
		return new MFCL_SpecDecrement();
	}
}
