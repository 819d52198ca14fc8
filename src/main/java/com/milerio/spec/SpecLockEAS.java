/*
 * Parameterless lock-EAS request selected by access code 162.
 */
package com.milerio.spec;

//NXP ICODE SLI: 锁定EAS
public class SpecLockEAS extends SpecTagAccess
{
	public SpecLockEAS()
	{
		m_AccessCode = 162;
	}

	public static SpecLockEAS Create_2()
	{
		return new SpecLockEAS();
	}
}
