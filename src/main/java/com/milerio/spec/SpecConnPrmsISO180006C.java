/*
 * Connect parameters for an ISO18000-6C tag; they fix m_AIPId at 4 and leave the tag type at 0,
 * meaning any type.
 */
package com.milerio.spec;

//ISO18000-6C连接标签时使用的连接参数
public class SpecConnPrmsISO180006C extends SpecConnectParams
{
	//盘存上报的EPC(前4字节对应EPC区的位地址0x00~0x1F)
	public byte[] m_epc = new byte[64];
	//EPC字节数
	public int m_epcLen = 0;
	//访问密码
	public long m_accessPwd = 0;

	public SpecConnPrmsISO180006C()
	{
		this.m_AIPId = 4;
		this.m_TagId = 0;
	}

	public static SpecConnPrmsISO180006C Create()
	{
		return new SpecConnPrmsISO180006C();
	}
}
