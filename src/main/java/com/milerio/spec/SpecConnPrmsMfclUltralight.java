/*
 * Connection parameters for a Mifare Ultralight tag: a 10-byte UID buffer, with the inherited
 * protocol Id set to 2 and tag Id to 1.
 */
package com.milerio.spec;

//MfclUltraLight连接与操作标签时使用的连接参数
public class SpecConnPrmsMfclUltralight extends SpecConnectParams
{	
	public byte[] m_uid = new byte[10];		//UID值
	
	public SpecConnPrmsMfclUltralight()
	{
		this.m_AIPId = 2;
		this.m_TagId = 1;
	}
	
	public static SpecConnPrmsMfclUltralight Create()
	{
		return new SpecConnPrmsMfclUltralight();
	}		
}
