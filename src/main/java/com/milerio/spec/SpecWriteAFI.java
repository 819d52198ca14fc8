/*
 * Write-AFI request under code 3, whose only input is m_AFI.
 */
package com.milerio.spec;

//写AFI
public class SpecWriteAFI extends SpecTagAccess
{
	public byte m_AFI = 0;

	public SpecWriteAFI()
	{
		m_AccessCode = 3;
	}

	public static SpecWriteAFI Create_2()
	{
		return new SpecWriteAFI();
	}
}
