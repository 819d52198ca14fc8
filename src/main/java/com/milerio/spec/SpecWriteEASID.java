package com.milerio.spec;

//NXP ICODE SLIX2: 写EAS ID
public class SpecWriteEASID extends SpecTagAccess
{
	public int m_reqEASID = 0;

	public SpecWriteEASID()
	{
		m_AccessCode = 173;
	}

	public static SpecWriteEASID Create_2()
	{
		return new SpecWriteEASID();
	}
}
