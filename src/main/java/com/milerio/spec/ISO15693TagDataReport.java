package com.milerio.spec;

/**
 * Inventory report carrying a DSFID and an 8-byte UID.
 */
public class ISO15693TagDataReport extends TagDataReport {
	
	public byte m_dsfid;
	public byte[] m_uid;

	public ISO15693TagDataReport()
	{
		m_dsfid=0;
		m_uid=new byte[8];
	}
	
	public static ISO15693TagDataReport create_2()
	{
		ISO15693TagDataReport result=new ISO15693TagDataReport();
        return result;
	}
	
	public static TagDataReport create()
	{
		TagDataReport result=ISO15693TagDataReport.create_2();
		return result;
	}

}
