/*
 * Connection handle for an ISO14443A tag that adds a UID buffer of up to 10 bytes with its actual
 * length; Create returns it typed as the base handle.
 */
package com.milerio.spec;

public class L0_ISO14443A_PICC_HANDLE extends L0_PICC_HANDLE
{	
	public byte m_uidlen = 0;		//UID长度
	public byte[] m_uid = new byte[10];		//UID值

	//创建标签操作句柄
	public static L0_ISO14443A_PICC_HANDLE Create_2()
	{
		return new L0_ISO14443A_PICC_HANDLE();
	}

	public static L0_PICC_HANDLE Create()
	{
		return Create_2();
	}
}
