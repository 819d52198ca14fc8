/*
 * Binds another tag type to the RL8000 reader. Connect goes through the ISO15693 protocol object
 * in m_apl, Access goes to RL8600IcodeClassic.ICODESLI_Access, and Disconnect sends nothing. GetId
 * and GetHardId return the same constant.
 */
package com.milerio.spec.rl8000;

import com.milerio.reader.DriverRL8000;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.L0_PICC_ICODESLIX2;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.TagOperateHandle;

public class RL8600PiccNxpIcodeSLIX2 extends L0_PICC_ICODESLIX2
{
	public RL8600PiccNxpIcodeSLIX2()
	{
		super();
	}

	public static RL8600PiccNxpIcodeSLIX2 create()
	{
		RL8600PiccNxpIcodeSLIX2 pPICC = new RL8600PiccNxpIcodeSLIX2();

		return pPICC;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_PICC_ICODESLIX2#Connect(com.milerio.spec.SpecConnectParams, com.milerio.spec.TagOperateHandle)
	 */
	@Override
	public int Connect(SpecConnectParams Params, TagOperateHandle hOut) {
		// Returns -1 if m_reader is null; otherwise the status of the protocol object's Connect is
		// returned.
		int iret  = -1;

		DriverRL8000 prdr = (DriverRL8000)this.m_reader;
		if(prdr == null) return iret;

		// m_apl must be an RL8600_APL_ISO15693; any other protocol object makes this cast throw
		// ClassCastException.
		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)this.m_apl;

		iret = apl.Connect(this, Params, hOut);
		return iret;
	}


	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_PICC_ICODESLIX2#Disconnect(com.milerio.spec.L0_PICC_HANDLE)
	 */
	@Override
	public int Disconnect(L0_PICC_HANDLE h) {
		// Success is reported without a reader command, because the ISO15693 handle holds no
		// reader-side connection.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_PICC_ICODESLIX2#GetId()
	 */
	@Override
	public long	GetId() {
		// Same constant as GetHardId.
		return 10L;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_PICC_ICODESLIX2#GetHardId()
	 */
	@Override
	public long	GetHardId() {
		return 10L;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_PICC_ICODESLIX2#Access(com.milerio.spec.L0_PICC_HANDLE, com.milerio.spec.SpecTagAccess)
	 */
	@Override
	public int Access(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		return RL8600IcodeClassic.ICODESLI_Access(h, tagAccess);
	}
}
