/*
 * Code 169 request carrying the password number and the new password value.
 */
package com.milerio.spec;

//NXP ICODE SLIX: 写密码
public class SpecWritePassword extends SpecTagAccess
{
	public byte m_reqPwdNo = 0;
	public long m_reqPwd = 0;

	public SpecWritePassword()
	{
		m_AccessCode = 169;
	}

	public static SpecWritePassword Create_2()
	{
		return new SpecWritePassword();
	}
}
