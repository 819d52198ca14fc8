/*
 * System-information request with code 7; its response fields hold an 8-byte UID, DSFID, AFI, IC
 * reference, block size and block count.
 */
package com.milerio.spec;

//获取系统信息
public class SpecGetSysInfor extends SpecTagAccess
{
	public byte[] m_respUID = new byte[8];
	public byte m_respDSFID = 0;
	public byte m_respAFI = 0;
	public byte m_respICRef = 0;
	public byte m_respSizeOfBlock = 0;
	public long m_respTotalBlockNum = 0;

	public SpecGetSysInfor()
	{
		m_AccessCode = 7;
	}

	public static SpecGetSysInfor Create_2()
	{
		return new SpecGetSysInfor();
	}
}
