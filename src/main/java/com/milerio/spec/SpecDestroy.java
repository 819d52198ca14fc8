/*
 * Destroy request carrying the password in m_reqPwd under access code 179.
 */
package com.milerio.spec;

//NXP ICODE SLIX2: 销毁
public class SpecDestroy extends SpecTagAccess
{
	public long m_reqPwd = 0;

	public SpecDestroy()
	{
		m_AccessCode = 179;
	}

	public static SpecDestroy Create_2()
	{
		return new SpecDestroy();
	}
}
