/*
 * Counter-increment request with no parameters; access code 182 alone selects it.
 */
package com.milerio.spec;

//NXP ICODE SLIX2: 计数器加一
public class SpecIncrementCounter extends SpecTagAccess
{
	public SpecIncrementCounter()
	{
		m_AccessCode = 182;
	}

	public static SpecIncrementCounter Create_2()
	{
		return new SpecIncrementCounter();
	}
}
