/*
 * Adapts ICODE SLIX tags on the RD5100 network reader to the generic picc interface by forwarding
 * connect, disconnect and access to the shared ISO15693 command code, with this object passed to
 * Connect. Unlike the SLI and SLIX2 classes, it reports hard id 7.
 */
package com.milerio.spec.rd5100net;

import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.L0_PICC_ICODESLIX;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.TagOperateHandle;

/**
 * picc(ICODE SLIX)子接口
 * 
 * 1.标签连接
 * 2.标签断开
 * 3.标签访问
 */
public class RD5100NET_PICC_ICODESLIX extends L0_PICC_ICODESLIX {

	public static RD5100NET_PICC_ICODESLIX create(){
		RD5100NET_PICC_ICODESLIX picc = new RD5100NET_PICC_ICODESLIX();
		return picc;
	}
	
	public RD5100NET_PICC_ICODESLIX(){
		super();
	}

	@Override
	public int Connect(SpecConnectParams Params, TagOperateHandle hOut) {
		// Same delegation as the SLI and SLIX2 classes. Only the hard id differs.
		return RD5100NETISO15693TagCommands.Connect(this, Params, hOut);
	}

	@Override
	public int Disconnect(L0_PICC_HANDLE h) {
		return RD5100NETISO15693TagCommands.Disconnect(h);
	}

	@Override
	public int Access(L0_PICC_HANDLE h, SpecTagAccess tagAccess) {
		return RD5100NETISO15693TagCommands.TagAccess(h, tagAccess);
	}

	@Override
	public long GetHardId() {
		// Fixed at 7, against 1 for the SLI class and 10 for SLIX2. This is the one method whose
		// body differs among the three classes.
		return 7;
	}
}
