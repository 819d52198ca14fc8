/*
 * Code 172 request that takes a password number and a password value as its inputs.
 */
package com.milerio.spec;

//NXP ICODE SLIX: 获取随机数并设置密码
public class SpecGetRandomAndSetPwd extends SpecTagAccess
{
	public byte m_reqPwdNo = 0;
	public long m_reqPwd = 0;

	public SpecGetRandomAndSetPwd()
	{
		m_AccessCode = 172;
	}

	public static SpecGetRandomAndSetPwd Create_2()
	{
		return new SpecGetRandomAndSetPwd();
	}
}
