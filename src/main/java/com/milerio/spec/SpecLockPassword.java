/*
 * Code 170 request whose only input is the password number.
 */
package com.milerio.spec;

//NXP ICODE SLIX: 锁定密码
public class SpecLockPassword extends SpecTagAccess
{
	public byte m_reqPwdNo = 0;

	public SpecLockPassword()
	{
		m_AccessCode = 170;
	}

	public static SpecLockPassword Create_2()
	{
		return new SpecLockPassword();
	}
}
