/*
 * Mifare Ultralight tag type with Id 1; Identify returns false for every input, so identification
 * by data in the protocol layer never selects it.
 */
package com.milerio.spec;

public abstract class L0_PICC_ULTRALIGHT extends L0_PICC
{
    //标签识别
    //@pIdfData 标签识别数据
    public boolean Identify(L0_IdentifyData pIdfData)
	{
		return false;
	}

	//获得标签硬件Id值(头字节)
	//return 标签硬件Id值(头字节)
	public long GetId()
	{
		return 1;
	}

	//获得标签名称
	public String GetName()
	{
		return "Mifare Ultralight";
	}
	
	public String GetDesc()
	{
		return "Mifare Ultralight";
	}	
}
