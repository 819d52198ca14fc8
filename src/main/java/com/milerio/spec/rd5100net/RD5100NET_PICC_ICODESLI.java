/*
 * ICODE SLI PICC for the RD5100Net reader. Connect, Disconnect and Access all forward unchanged to
 * the shared ISO15693 commands in RD5100NETISO15693TagCommands. GetHardId reports the fixed id 1.
 */
package com.milerio.spec.rd5100net;

import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.L0_PICC_ICODESLI;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.TagOperateHandle;

/**
 * picc(ICODE SLI)子接口
 * 
 * 1.标签连接
 * 2.标签断开
 * 3.标签访问
 */
public class RD5100NET_PICC_ICODESLI extends L0_PICC_ICODESLI {

	public static RD5100NET_PICC_ICODESLI create(){
		RD5100NET_PICC_ICODESLI picc = new RD5100NET_PICC_ICODESLI();
		return picc;
	}
	
	public RD5100NET_PICC_ICODESLI(){
		super();
	}

	@Override
	public int Connect(SpecConnectParams Params, TagOperateHandle hOut) {
		return RD5100NETISO15693TagCommands.Connect(this, Params, hOut);
	}

	@Override
	public int Disconnect(L0_PICC_HANDLE h) {
		return RD5100NETISO15693TagCommands.Disconnect(h);
	}

	@Override
	public int Access(L0_PICC_HANDLE h, SpecTagAccess tagAccess) {
		// The handle and access object pass through unchecked, so validation is left to the shared
		// ISO15693 code.
		return RD5100NETISO15693TagCommands.TagAccess(h, tagAccess);
	}

	@Override
	public long GetHardId() {
		return 1;
	}
}
