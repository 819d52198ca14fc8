/*
 * Base for the ISO18000-6C air protocol with Id 4. Inventory always returns -7, and Connect builds
 * a tag handle from the EPC and access password of the connect parameters.
 */
package com.milerio.spec;

import java.util.Arrays;

public abstract class L0_APL_ISO18000_6C extends L0_APL
{
	@Override
	public long GetId()
	{
		return 4;
	}

	@Override
	public String GetName()
	{
		return "ISO18000-6C";
	}

	@Override
	public String GetDesc()
	{
		return "ISO18000-6C";
	}

	//由阅读器驱动执行盘存
	@Override
	public int Inventory(byte AIType, int mTimeout, SpecAirProtocInvenParam AIPInvnParm, SpecInvenParamSet otherParams)
	{
		return -7;
	}

	//连接标签: 以连接参数中的EPC和访问密码生成句柄
	public int Connect(L0_PICC picc, SpecConnectParams Params, TagOperateHandle hOut)
	{
		// A null Params fails instanceof, so it also returns -3.
		if (!(Params instanceof SpecConnPrmsISO180006C) || hOut == null)
			return -3;
		SpecConnPrmsISO180006C prm = (SpecConnPrmsISO180006C) Params;
		// An EPC length of 13 on a 12-byte array gives -3, and so does a length of 0 or less; the
		// handle copies only m_epcLen bytes.
		if (prm.m_epc == null || prm.m_epcLen <= 0 || prm.m_epcLen > prm.m_epc.length)
			return -3;

		L0_ISO180006C_PICC_HANDLE h = new L0_ISO180006C_PICC_HANDLE();
		h.m_picc = picc;
		h.m_epc = Arrays.copyOf(prm.m_epc, prm.m_epcLen);
		h.m_epc_len = prm.m_epcLen;
		h.m_accessPwb = prm.m_accessPwd;
		hOut.setTagHandle(h);
		return 0;
	}
}
