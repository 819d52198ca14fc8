/*
 * Parameterless reset request; its access code is 0.
 */
package com.milerio.spec;

//复位标签
public class SpecReset extends SpecTagAccess
{
	public SpecReset()
	{
		m_AccessCode = 0;
	}

	public static SpecReset Create_2()
	{
		return new SpecReset();
	}
}
