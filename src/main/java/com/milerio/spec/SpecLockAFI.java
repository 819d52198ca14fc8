/*
 * Parameterless lock-AFI request selected by access code 4.
 */
package com.milerio.spec;

//锁定AFI
public class SpecLockAFI extends SpecTagAccess
{
	public SpecLockAFI()
	{
		m_AccessCode = 4;
	}

	public static SpecLockAFI Create_2()
	{
		return new SpecLockAFI();
	}
}
