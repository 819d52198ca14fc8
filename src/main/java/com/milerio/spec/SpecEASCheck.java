/*
 * Request under code 166 with a single response byte, m_respFlag.
 */
package com.milerio.spec;

//NXP ICODE SLI: EAS检测
public class SpecEASCheck extends SpecTagAccess
{
	public byte m_respFlag = 0;

	public SpecEASCheck()
	{
		m_AccessCode = 166;
	}

	public static SpecEASCheck Create_2()
	{
		return new SpecEASCheck();
	}
}
