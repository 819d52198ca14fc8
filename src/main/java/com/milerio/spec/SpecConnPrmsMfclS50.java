/*
 * Connection parameters for a Mifare S50 tag: a 4-byte UID, with the inherited protocol Id set to
 * 2 and tag Id to 0.
 */
package com.milerio.spec;

//MfclS50连接与操作标签时使用的连接参数
public class SpecConnPrmsMfclS50 extends SpecConnectParams
{	
	//UID号
	public byte[] m_UID = new byte[4];
	
	public SpecConnPrmsMfclS50()
	{
		this.m_AIPId = 2;
		this.m_TagId = 0;
	}
	
	public static SpecConnPrmsMfclS50 Create()
	{
		return new SpecConnPrmsMfclS50();
	}		
}
