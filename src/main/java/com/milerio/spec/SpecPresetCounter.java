/*
 * Code 181 request carrying an initial counter value and a flag for read password protection.
 */
package com.milerio.spec;

//NXP ICODE SLIX2: 预置计数器
public class SpecPresetCounter extends SpecTagAccess
{
	public int m_reqInitCnt = 0;
	public boolean m_reqReadPwdProtect = false;

	public SpecPresetCounter()
	{
		m_AccessCode = 181;
	}

	public static SpecPresetCounter Create_2()
	{
		return new SpecPresetCounter();
	}
}
