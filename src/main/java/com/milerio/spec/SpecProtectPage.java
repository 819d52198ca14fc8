/*
 * Code 177 request carrying a page-protection pointer and a protection condition byte.
 */
package com.milerio.spec;

//NXP ICODE SLIX2: 页保护
public class SpecProtectPage extends SpecTagAccess
{
	public byte m_reqPPPointer = 0;
	public byte m_reqPPCondition = 0;

	public SpecProtectPage()
	{
		m_AccessCode = 177;
	}

	public static SpecProtectPage Create_2()
	{
		return new SpecProtectPage();
	}
}
