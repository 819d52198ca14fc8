package com.milerio.spec;

//ISO18000-6C已连接标签的句柄
public class L0_ISO180006C_PICC_HANDLE extends L0_PICC_HANDLE
{
	//EPC(前4字节对应EPC区的位地址0x00~0x1F)
	public byte[] m_epc = null;
	//EPC字节数
	public int m_epc_len = 0;
	//访问密码
	public long m_accessPwb = 0;
}
