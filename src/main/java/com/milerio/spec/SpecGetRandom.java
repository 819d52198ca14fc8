/*
 * Code 167 request with no inputs and one response field, m_respRandom.
 */
package com.milerio.spec;

//NXP ICODE SLIX: 获取随机数
public class SpecGetRandom extends SpecTagAccess
{
	public int m_respRandom = 0;

	public SpecGetRandom()
	{
		m_AccessCode = 167;
	}

	public static SpecGetRandom Create_2()
	{
		return new SpecGetRandom();
	}
}
