/*
 * Parameterless request identified only by its access code 161.
 */
package com.milerio.spec;

//NXP ICODE SLI: 禁止EAS
public class SpecDisableEAS extends SpecTagAccess
{
	public SpecDisableEAS()
	{
		m_AccessCode = 161;
	}

	public static SpecDisableEAS Create_2()
	{
		return new SpecDisableEAS();
	}
}
