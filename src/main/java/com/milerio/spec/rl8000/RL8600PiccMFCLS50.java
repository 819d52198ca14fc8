/*
 * Mifare Classic S50 PICC for the RL8000 reader. Connect and Disconnect forward to
 * RL800MifareClass. Access picks one RL800MifareClass helper from the request's m_AccessCode and
 * returns its result. Inventory does nothing and returns 0. GetHardId reports 2, which
 * picc_connect sends as the PICC id byte.
 */
package com.milerio.spec.rl8000;

import com.milerio.def.MIFARE_CLASSIC;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.L0_PICC_MFCLS50;
import com.milerio.spec.SpecAirProtocInvenParam;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecInvenParamSet;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.TagOperateHandle;

/**
 * picc(ISO14443A)子接口描述信息
 * 
 * 功能：
 * 1.标签盘存请求
 * 2.标签连接
 * 3.标签断开连接
 * 4.标签访问操作
 * 
 */
public class RL8600PiccMFCLS50 extends L0_PICC_MFCLS50 {
	
	public static RL8600PiccMFCLS50 create(){
		return new RL8600PiccMFCLS50();
	}
	
	public RL8600PiccMFCLS50(){
		super();
	}

	/**
	 * It returns 0 without contacting the reader, so a caller cannot tell it apart from a
	 * successful inventory.
	 */
	public int Inventory(byte AIType, int mTimeout, SpecAirProtocInvenParam AIPInvnParm, SpecInvenParamSet otherParams) {
		return 0;//不支持
	}

	@Override
	public int Connect(SpecConnectParams Params, TagOperateHandle hOut) {
		return RL800MifareClass.picc_connect(this, Params, hOut);
	}

	@Override
	public int Disconnect(L0_PICC_HANDLE h) {
		return RL800MifareClass.picc_disconnect(h);
	}

	@Override
	public int Access(L0_PICC_HANDLE h, SpecTagAccess tagAccess) {
		// -3 is returned for any access code that matches none of the seven Mifare Classic
		// commands.
		int iret = -3;
		
		// A null tagAccess throws NullPointerException here rather than returning an error code.
		if(tagAccess.m_AccessCode == MIFARE_CLASSIC.CMD_AUTHEN){
			iret = RL800MifareClass.auth_block(h, tagAccess);
		}else if(tagAccess.m_AccessCode == MIFARE_CLASSIC.CMD_READ){
			iret = RL800MifareClass.read_block(h, tagAccess);
		}else if(tagAccess.m_AccessCode == MIFARE_CLASSIC.CMD_WRITE){
			iret = RL800MifareClass.write_block(h, tagAccess);
		}else if(tagAccess.m_AccessCode == MIFARE_CLASSIC.CMD_FORMATVALUEBLOCK){
			iret = RL800MifareClass.format_value_block(h, tagAccess);
		}else if(tagAccess.m_AccessCode == MIFARE_CLASSIC.CMD_RESTORE){
			iret = RL800MifareClass.restore_block(h, tagAccess);
		}else if(tagAccess.m_AccessCode == MIFARE_CLASSIC.CMD_INCREMENT){
			iret = RL800MifareClass.increment_block(h, tagAccess);
		}else if(tagAccess.m_AccessCode == MIFARE_CLASSIC.CMD_DECREMENT){
			iret = RL800MifareClass.decrement_block(h, tagAccess);
		}

		return iret;
	}

	@Override
	public long GetHardId() {
		// picc_connect narrows this to a byte and puts it in the connect request.
		return 2;
	}
}
