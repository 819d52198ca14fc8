/*
 * Write-DSFID request under code 5, whose only input is m_DSFID.
 */
package com.milerio.spec;

//写DSFID
public class SpecWriteDSFID extends SpecTagAccess
{
	public byte m_DSFID = 0;

	public SpecWriteDSFID()
	{
		m_AccessCode = 5;
	}

	public static SpecWriteDSFID Create_2()
	{
		return new SpecWriteDSFID();
	}
}
