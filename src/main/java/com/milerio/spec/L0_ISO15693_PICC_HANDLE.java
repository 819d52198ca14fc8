/*
 * Handle for a connected ISO 15693 tag that holds the address mode and the 8-byte UID filled in by
 * Connect; Create returns it as the base handle type.
 */
package com.milerio.spec;

public class L0_ISO15693_PICC_HANDLE extends L0_PICC_HANDLE{
	
	public byte m_AddressMode;
	public byte[] m_uid;
	
	public L0_ISO15693_PICC_HANDLE()
	{
		m_AddressMode=0;
		
		m_uid=new byte[8];
	}

	public static L0_ISO15693_PICC_HANDLE Create_2()
	{
		return new L0_ISO15693_PICC_HANDLE();
	}
	
	public static L0_PICC_HANDLE Create()
	{
		return L0_ISO15693_PICC_HANDLE.Create_2();
	}
}
