/*
 * Tag report holding an ISO 15693 DSFID byte and an 8-byte UID, both zeroed on creation; create
 * returns it typed as TagDataReport.
 */
package com.milerio.spec;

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
		return new ISO15693TagDataReport();
	}
	
	public static TagDataReport create()
	{
		return ISO15693TagDataReport.create_2();
	}

}
