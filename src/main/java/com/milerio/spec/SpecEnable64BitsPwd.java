/*
 * Request with no parameters; access code 176 alone selects the operation.
 */
package com.milerio.spec;

//NXP ICODE SLIX2: 使能64位密码
public class SpecEnable64BitsPwd extends SpecTagAccess
{
	public SpecEnable64BitsPwd()
	{
		m_AccessCode = 176;
	}

	public static SpecEnable64BitsPwd Create_2()
	{
		return new SpecEnable64BitsPwd();
	}
}
