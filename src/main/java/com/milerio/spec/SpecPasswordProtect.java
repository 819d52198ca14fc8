/*
 * Password-protect request under code 171; m_reqBandType is its only input.
 */
package com.milerio.spec;

//NXP ICODE SLIX: 密码保护
public class SpecPasswordProtect extends SpecTagAccess
{
	public byte m_reqBandType = 0;

	public SpecPasswordProtect()
	{
		m_AccessCode = 171;
	}

	public static SpecPasswordProtect Create_2()
	{
		return new SpecPasswordProtect();
	}
}
