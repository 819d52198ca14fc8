/*
 * Parameterless lock-DSFID request selected by access code 6.
 */
package com.milerio.spec;

//锁定DSFID
public class SpecLockDSFID extends SpecTagAccess
{
	public SpecLockDSFID()
	{
		m_AccessCode = 6;
	}

	public static SpecLockDSFID Create_2()
	{
		return new SpecLockDSFID();
	}
}
