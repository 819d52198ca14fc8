/*
 * ISO15693 air-protocol layer for the M201 reader that builds command frames in the driver's send
 * buffer and exchanges them through the driver while holding its m_syncLock. Inventory sends
 * command 0x01F0 with a mode byte and optional AFI; Connect turns connection parameters into a tag
 * handle, sending a Select first in mode 2; CmdReset and CmdSelect send 0x26F0 and 0x25F0.
 * m_reader must already hold a DriverM201, since each method casts it without a check.
 */
package com.milerio.spec.m201;

import com.milerio.api.GFunction;
import com.milerio.reader.DriverM201;
import com.milerio.spec.L0_APL_ISO15693;
import com.milerio.spec.L0_ISO15693_PICC_HANDLE;
import com.milerio.spec.L0_PICC;
import com.milerio.spec.SpecAIPInvenParamISO15693;
import com.milerio.spec.SpecAirProtocInvenParam;
import com.milerio.spec.SpecConnPrmsISO15693;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecInvenParamSet;
import com.milerio.spec.TagOperateHandle;

//M201 APL层功能
public class AN_M201_APL_ISO15693 extends L0_APL_ISO15693
{	
	public static AN_M201_APL_ISO15693 create()
	{
		return new AN_M201_APL_ISO15693();
	}
	
    //ISO15693识别
    //@AIType 寻卡类型
    //@mTimeout 操作超时时间
    //@AIPInvnParm 空中协议寻卡参数（含AFI设置）
    //@otherParams 其它寻卡参数
    public int Inventory(byte AIType, int mTimeout, SpecAirProtocInvenParam AIPInvnParm,SpecInvenParamSet otherParams)
    {
    	DriverM201 prdr = (DriverM201)this.m_reader;
    	int iret = 0;
    	// The lock guards the driver's shared send buffer; both return paths below unlock it, so
    	// any new early return must unlock too.
    	prdr.m_syncLock.lock();
    	prdr.pbSnd.flush();
    	
    	if(AIPInvnParm instanceof SpecAIPInvenParamISO15693)
    	{
    		SpecAIPInvenParamISO15693 pInvnParam = (SpecAIPInvenParamISO15693)AIPInvnParm;
        	byte InvenMode = 0x00;
        	// Mode bit 0 is clear for AIType 1 and set for AIType 2, and any other AIType leaves
        	// it clear; bit 1 turns on AFI, so AIType 2 with AFI gives 0x03.
        	if(AIType == 1)
        	{
        		InvenMode |= 0x00;
        	}
        	else if(AIType == 2)
        	{
        		InvenMode |= 0x01;
        	}
        	if(pInvnParam.m_enableAFI == true) InvenMode |= 0x02;
        	
        	// Frame layout: 2-byte command, mode byte, then only with AFI a length byte of 1
        	// followed by the AFI byte.
        	prdr.pbSnd.WriteData((char)0x01F0);	//CMD
        	prdr.pbSnd.WriteData(InvenMode);		//InvenMode;
        	if(pInvnParam.m_enableAFI == true)
        	{
        		prdr.pbSnd.WriteData((byte)0x01);	//启用AFI时，Mask附加数据长度固定为1-bytes（AFI长度）
        		prdr.pbSnd.WriteData(pInvnParam.m_AFI);		//AFI值
        	}
        	iret = prdr.InventoryTransceive(prdr.pbSnd, mTimeout);  	
        	prdr.m_syncLock.unlock();
        	return iret;
    	}
    	else
    	{
        	prdr.m_syncLock.unlock();
			// Parameters of any other class get -3 without a frame being sent.
			return -3;
    	}
    }
	    
	//连接单个ISO15693标签
	//@picc 待连接的PICC类型
	//@Params 连接参数值
	//@hOut 输出连接后的操作句柄
	public int Connect(L0_PICC picc, SpecConnectParams Params, TagOperateHandle hOut)
	{
		byte[] uid = new byte[8];
		SpecConnPrmsISO15693 iso15693Prm = (SpecConnPrmsISO15693)Params;
		// A null Params gives -3; parameters of another class make the cast above throw
		// ClassCastException.
		if(iso15693Prm == null) return -3;		
		
		// Modes 1 and 2 copy the first 8 bytes of m_UID and reverse them; mode 0 leaves an
		// all-zero UID in the handle; any other mode returns -4 without creating a handle.
		if(iso15693Prm.m_AddrMode == 1)
		{//正常连接模式
			//ISO15693 UID 前三byte 在TagID 尾部，以及ISO15693规定发送UID时LSB在前
			//故在进行ISO15693指令交互前，将UID转成前三byte在前，LSB最后标准排列
			System.arraycopy(iso15693Prm.m_UID, 0, uid, 0, uid.length);
			GFunction.BytesReverse(uid, uid.length);
		}
		else if(iso15693Prm.m_AddrMode == 0)
		{//UID=0，此时的标签操作必须明确标签ID（唯一）
		}
		else if(iso15693Prm.m_AddrMode == 2)
		{//Select模式，模块进行Select标签，其它标签进入Quit模式，直到非寻址模式切换
			//ISO15693 UID 前三byte 在TagID 尾部，以及ISO15693规定发送UID时LSB在前
			//故在进行ISO15693指令交互前，将UID转成前三byte在前，LSB最后标准排列
			System.arraycopy(iso15693Prm.m_UID, 0, uid, 0, uid.length);
	    	GFunction.BytesReverse(uid, uid.length);
			// In mode 2 a failed Select returns its error code as is and no handle is created.
			int iret = CmdSelect(uid);
			if(iret != 0)
			{
				return iret;
			}			
		}
		else
		{//不支持的ISO15693寻址模式
			return -4; 
		}
		
		//创建标签操作句柄
		L0_ISO15693_PICC_HANDLE h = L0_ISO15693_PICC_HANDLE.Create_2();
		// The handle keeps the picc, address mode and the reversed 8-byte UID for later access
		// calls; hOut is given the handle even when Create_2 returns null.
		if(h != null)
		{
			h.m_picc = picc;
			h.m_AddressMode = iso15693Prm.m_AddrMode;
			System.arraycopy(uid, 0, h.m_uid, 0, 8);
		}
		hOut.setTagHandle(h);
		return 0;
	}		
	
	//重置操作
	//return 错误号
	public int CmdReset()
	{
		DriverM201 pT = (DriverM201)this.m_reader;
		int iret = 0;
		pT.m_syncLock.lock();
		pT.pbSnd.flush();
		pT.pbRecv.flush();
		
		pT.pbSnd.WriteData((char)0x26f0);
		pT.pbSnd.WriteData((byte)0x00);
		// Reset sends 0x26F0 with one zero parameter byte, with 500 as the timeout argument; the
		// driver's result code is returned unchanged.
		iret = pT.transceive((char)0x26f0, pT.pbSnd, pT.pbRecv, 500, false);
		
		pT.m_syncLock.unlock();
		return iret;		
	}	
	
	//ISO15693标签Select
	private int CmdSelect(byte[] uid)
	{
		int iret = -1;
		DriverM201 pT = (DriverM201)this.m_reader;
		pT.m_syncLock.lock();
		pT.pbSnd.flush();
		pT.pbRecv.flush();
		
		pT.pbSnd.WriteData((char)0x25f0);
		// Select frame: command, a 0x01 byte, then the 8 UID bytes already reversed by Connect.
		pT.pbSnd.WriteData((byte)0x01);
		pT.pbSnd.WriteData(uid, 0, 8);
		iret = pT.transceive((char)0x25f0, pT.pbSnd, pT.pbRecv, 500, false);
		
		pT.m_syncLock.unlock();
		if(iret != 0) return iret;
		
		return 0;
	}
}
