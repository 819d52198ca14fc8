/*
 * ICODE SLIX2 tag type for ISO15693 with Id 10, 4-byte blocks and an 80-block capacity, recognised
 * from its UID bytes. Reader-specific subclasses supply connection and access.
 */
package com.milerio.spec;

public abstract class L0_PICC_ICODESLIX2 extends L0_ISO15693_PICC
{
	//NXP ICODE SLIX2
 
 	//获得标签硬件Id值(头字节)
 	//return 标签硬件Id值(头字节)
 	public long GetId()
 	{	
		return 10;
 	}

 	//获得标签名称
	public String GetName()
	{
		return "NXP ICODE SLIX2";
	}

	//获得标签描述性内容
	public String GetDesc()
	{
		return "NXP ICODE SLIX2";
	}

 	//获得标签数据区块的字(4-bytes)大小
 	//return 标签数据区块的字(4-bytes)大小
 	public long GetBlockSize()
 	{
		return 4;
 	}

 	//获得标签最大容量的字(4-bytes)数量
 	//return 标签最大容量的字(4-bytes)数量
 	public long GetBlocksCapacity()
 	{
		return 80;
 	}

	public boolean Identify(L0_IdentifyData pIdfData)
	{
		// A null argument passes the cast and yields false; identify data of any other class makes
		// the cast throw ClassCastException.
		L0_IdentifyDataIso15693 p = (L0_IdentifyDataIso15693)pIdfData;
		if(p == null) return false;
		// The first three stored UID bytes must be E0, 04, 01, then bits 3 and 4 of the fourth
		// must equal 1: 0x08 gives 1 and passes, 0x10 gives 2 and fails.
		if( (p.m_uid[0] != (byte)0xE0) ||
			(p.m_uid[1] != 0x04) ||
			(p.m_uid[2] != 0x01)
			)
		{
			return false;
		}
		if( (byte)((p.m_uid[3]>>3)&0x0003) != 0x01)
		{
			return false;
		}
		return true;
	}
}
