package com.milerio.spec;

public class L0_IdentifyDataIso15693 extends L0_IdentifyData
{
	//UID, MSB first (m_uid[0] == 0xE0)
	public byte[] m_uid = new byte[8];

	public L0_IdentifyDataIso15693()
	{
	}
}
