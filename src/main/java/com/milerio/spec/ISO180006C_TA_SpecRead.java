/*
 * Describes one ISO18000-6C memory read. The constructor sets the access code to the Read command,
 * and m_WordData is there to receive the words read back.
 */
package com.milerio.spec;

import com.milerio.transport.BufferPack;

//ISO18000-6C读标签存储区
public class ISO180006C_TA_SpecRead extends SpecTagAccess
{
	//存储区: 0保留区, 1 EPC, 2 TID, 3用户区
	public byte m_MemBank = 0;
	//起始字地址
	public long m_WordPtr = 0;
	//读的字数
	public long m_WordCount = 0;
	//读回的数据
	public BufferPack m_WordData = new BufferPack(512);

	public ISO180006C_TA_SpecRead()
	{
		m_AccessCode = RFIDCOM_ISO180006C.CMD_READ;
	}

	public static ISO180006C_TA_SpecRead Create_2()
	{
		return new ISO180006C_TA_SpecRead();
	}
}
