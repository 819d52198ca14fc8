/*
 * Privacy-mode request carrying a password in m_reqPwd under access code 180.
 */
package com.milerio.spec;

//NXP ICODE SLIX2: 使能隐私模式
public class SpecEnablePrivacy extends SpecTagAccess
{
	public long m_reqPwd = 0;

	public SpecEnablePrivacy()
	{
		m_AccessCode = 180;
	}

	public static SpecEnablePrivacy Create_2()
	{
		return new SpecEnablePrivacy();
	}
}
