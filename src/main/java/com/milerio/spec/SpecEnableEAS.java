/*
 * Parameterless request identified only by access code 160.
 */
package com.milerio.spec;

//NXP ICODE SLI: 使能EAS
public class SpecEnableEAS extends SpecTagAccess
{
	public SpecEnableEAS()
	{
		m_AccessCode = 160;
	}

	public static SpecEnableEAS Create_2()
	{
		return new SpecEnableEAS();
	}
}
