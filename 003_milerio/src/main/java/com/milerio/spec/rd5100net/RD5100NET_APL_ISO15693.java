package com.milerio.spec.rd5100net;

import com.milerio.spec.L0_APL_ISO15693;
import com.milerio.spec.SpecAirProtocInvenParam;
import com.milerio.spec.SpecInvenParamSet;

public class RD5100NET_APL_ISO15693 extends L0_APL_ISO15693 {
	/**
	 * Returns a new instance on each call. The cast only narrows back to the type just built.
	 */
	public static RD5100NET_APL_ISO15693 create(){
		L0_APL_ISO15693 apl = new RD5100NET_APL_ISO15693();

		return (RD5100NET_APL_ISO15693)apl;
	}
	
	public RD5100NET_APL_ISO15693(){
		super();
	}

	@Override
	public int Inventory(byte AIType, int mTimeout, SpecAirProtocInvenParam AIPInvnParm, SpecInvenParamSet otherParams) {
		return 0;
	}
}
