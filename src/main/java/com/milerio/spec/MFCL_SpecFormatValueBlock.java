package com.milerio.spec;

import com.milerio.def.MIFARE_CLASSIC;

//MIFARE Classic: write a block as a value block holding m_reqInitValue
public class MFCL_SpecFormatValueBlock extends SpecTagAccess
{
	public byte m_reqBlkAddr = 0;
	public long m_reqInitValue = 0;

	public MFCL_SpecFormatValueBlock()
	{
		m_AccessCode = MIFARE_CLASSIC.CMD_FORMATVALUEBLOCK;
	}

	public static MFCL_SpecFormatValueBlock Create_2()
	{
		return new MFCL_SpecFormatValueBlock();
	}
}
