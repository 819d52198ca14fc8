/*
 * Code 178 request whose only input is the page address m_reqPageAddr.
 */
package com.milerio.spec;

//NXP ICODE SLIX2: 锁定页保护
public class SpecLockPageProtection extends SpecTagAccess
{
	public byte m_reqPageAddr = 0;

	public SpecLockPageProtection()
	{
		m_AccessCode = 178;
	}

	public static SpecLockPageProtection Create_2()
	{
		return new SpecLockPageProtection();
	}
}
