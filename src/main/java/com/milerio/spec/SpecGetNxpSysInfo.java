/*
 * Code 174 request with no inputs and four response fields: page-protection pointer, conditions,
 * lock bits and feature flags.
 */
package com.milerio.spec;

//NXP ICODE SLIX2: 获取NXP系统信息
public class SpecGetNxpSysInfo extends SpecTagAccess
{
	public byte m_respPPPointer = 0;
	public byte m_respPPConditions = 0;
	public byte m_respLockBits = 0;
	public long m_respFeatureFlags = 0;

	public SpecGetNxpSysInfo()
	{
		m_AccessCode = 174;
	}

	public static SpecGetNxpSysInfo Create_2()
	{
		return new SpecGetNxpSysInfo();
	}
}
