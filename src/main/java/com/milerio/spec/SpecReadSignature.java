/*
 * Code 175 request whose response is a fixed 32-byte signature array.
 */
package com.milerio.spec;

//NXP ICODE SLIX2: 读签名
public class SpecReadSignature extends SpecTagAccess
{
	public byte[] m_respSignature = new byte[32];

	public SpecReadSignature()
	{
		m_AccessCode = 175;
	}

	public static SpecReadSignature Create_2()
	{
		return new SpecReadSignature();
	}
}
