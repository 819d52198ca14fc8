/*
 * Mifare S50 tag type with Id 2; Identify returns false for every input, so IdentifyTag in the
 * protocol layer never matches this class.
 */
package com.milerio.spec;

public abstract class L0_PICC_MFCLS50 extends L0_PICC
{	
	public long GetId()
	{
		return 2;
	}	
	
	public String GetName()
	{
		return "Mifare S50";
	}
	
	public String GetDesc()
	{
		return "Mifare S50";
	}
	
    //标签识别
    //@pIdfData 标签识别数据
    public boolean Identify(L0_IdentifyData pIdfData)
	{
		return false;
	}		
}
