/*
 * Code 168 request carrying a password number, a random value and the password.
 */
package com.milerio.spec;

//NXP ICODE SLIX: 设置密码
public class SpecSetPassword extends SpecTagAccess
{
	public byte m_reqPwdNo = 0;
	public int m_reqRandom = 0;
	public long m_reqPwd = 0;

	public SpecSetPassword()
	{
		m_AccessCode = 168;
	}

	public static SpecSetPassword Create_2()
	{
		return new SpecSetPassword();
	}
}
