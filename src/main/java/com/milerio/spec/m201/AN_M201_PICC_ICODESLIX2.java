/*
 * M201 driver for ICODE SLIX2 tags. After the same reader and layer checks as the other ICODE
 * drivers, Connect makes sure the reader's configuration block 2 holds 0x04 and 0x02 at offsets 2
 * and 3, then delegates to the ISO15693 layer's Connect. Access forwards to
 * AN_M201_ISO15693PICCAccess.TagAccess, and Disconnect sends nothing.
 */
package com.milerio.spec.m201;

import com.milerio.reader.DriverM201;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.L0_PICC_ICODESLIX2;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.TagOperateHandle;

public class AN_M201_PICC_ICODESLIX2 extends L0_PICC_ICODESLIX2
{
    public static AN_M201_PICC_ICODESLIX2 create()
    {
    	return new AN_M201_PICC_ICODESLIX2();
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
		// returns -1.
		AN_M201_APL_ISO15693 apl = (AN_M201_APL_ISO15693)this.m_apl;
		if(apl == null)
		{
			iret = -1;
			return iret;
		}
		//上次连接的不是SLIX2标签时，检查并更新配置块2
		if(pT.m_lastConnectTagTypeStore != 10L)
		{
			// The whole block is read into 14 bytes and written back with only offsets 2 and 3
			// changed, so its other settings are kept; a write happens only when they differ, and
			// any read or write error ends the connect with that code.
			byte[] cfgdata = new byte[14];
			iret = pT.ReadCfgBlock((byte)0x02, cfgdata);
			if(iret != 0)
			{
				return iret;
			}
			if((cfgdata[2] != (byte)0x04) || (cfgdata[3] != (byte)0x02))
			{
				cfgdata[2] = (byte)0x04;
				cfgdata[3] = (byte)0x02;
				iret = pT.WriteCfgBlock((byte)0x02, cfgdata);
				if(iret != 0)
				{
					return iret;
				}
			}
		}
		
		iret = apl.Connect(this, Params, hOut);
		return iret;
	}
	
	//断开标签
	//@h 已打开标签句柄
	public int Disconnect(L0_PICC_HANDLE h)
	{			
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
}
