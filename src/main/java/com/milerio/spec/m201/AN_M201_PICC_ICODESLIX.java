/*
 * M201 driver for ICODE SLIX tags. Connect checks that a reader and a protocol layer are attached
 * and delegates to AN_M201_APL_ISO15693.Connect, passing itself as the picc; Access forwards block
 * reads and writes to AN_M201_ISO15693PICCAccess.TagAccess; Disconnect sends nothing. GetHardId
 * reports 7, the value a protocol layer's GetPiccByHardId compares against.
 */
package com.milerio.spec.m201;

import com.milerio.reader.DriverM201;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.L0_PICC_ICODESLIX;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.TagOperateHandle;

public class AN_M201_PICC_ICODESLIX extends L0_PICC_ICODESLIX
{
    public static AN_M201_PICC_ICODESLIX create()
    {
    	return new AN_M201_PICC_ICODESLIX();
    }	
    
	//连接标签
	//@Params 连接参数
	//@hOut 输出参数句柄
	public int Connect(SpecConnectParams Params, TagOperateHandle hOut)
	{
		DriverM201 pT = (DriverM201)this.m_reader;
		int iret;
		if(pT == null)
		{
			iret = -1;
			return iret;
		}	
		// m_apl must be an AN_M201_APL_ISO15693 or this cast throws; a missing reader or layer
		// returns -1 before any exchange.
		AN_M201_APL_ISO15693 apl = (AN_M201_APL_ISO15693)this.m_apl;
		if(apl == null)
		{
			iret = -1;
			return iret;
		}	
		iret = apl.Connect(this, Params, hOut);
		return iret;
	}	
	
	//断开标签
	//@h 已打开标签句柄
	public int Disconnect(L0_PICC_HANDLE h)
	{			
		// No command is sent to the tag; the handle is left as it is and 0 is returned.
		return 0;
	}	
    
    //标签读写操作
    //@h 已打开标签句柄
    //@tagAccess 标签读写命令
    public int Access(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
    {
    	//Block read/write
    	return AN_M201_ISO15693PICCAccess.TagAccess(h, tagAccess);
    }	
	    
    //在加电状态下获得阅读器记录的硬件Id（天线端口器件号）
    //可以通此硬件Id识别阅读器安装的天线类型
    public long GetHardId()
    {
    	return 0x07;
    }
}
