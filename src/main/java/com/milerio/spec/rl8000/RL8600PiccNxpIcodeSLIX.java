/*
 * Binds another tag type to the RL8000 reader in the same way as the SLI class. Connect goes
 * through the ISO15693 protocol object in m_apl, and Access uses the same
 * RL8600IcodeClassic.ICODESLI_Access routine. Disconnect is a local no-op.
 */
package com.milerio.spec.rl8000;

import com.milerio.reader.DriverRL8000;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.L0_PICC_ICODESLIX;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.TagOperateHandle;

public class RL8600PiccNxpIcodeSLIX extends L0_PICC_ICODESLIX
{
	public RL8600PiccNxpIcodeSLIX()
	{
		super();
	}

	public static RL8600PiccNxpIcodeSLIX create()
	{
		RL8600PiccNxpIcodeSLIX pPICC = new RL8600PiccNxpIcodeSLIX();

		return pPICC;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_PICC_ICODESLIX#Connect(com.milerio.spec.SpecConnectParams, com.milerio.spec.TagOperateHandle)
	 */
	@Override
	public int Connect(SpecConnectParams Params, TagOperateHandle hOut) {
		// Returns -1 if m_reader or m_apl is null; otherwise the ISO15693 protocol object fills
		// hOut and its status is returned.
		int iret  = -1;

		DriverRL8000 prdr = (DriverRL8000)this.m_reader;
		if(prdr == null) return iret;

		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)this.m_apl;
		if(apl == null) return iret;

		iret = apl.Connect(this, Params, hOut);
		return iret;
	}


	@Override
	public int Disconnect(L0_PICC_HANDLE h) {
		// No reader command is needed, because the handle from the ISO15693 Connect carries only
		// address mode and UID.
		return 0;
	}

	@Override
	public long	GetId() {
		// Same value as GetHardId below.
		return 7L;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_PICC_ICODESLIX#GetHardId()
	 */
	@Override
	public long	GetHardId() {
		return 7L;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_PICC_ICODESLIX#Access(com.milerio.spec.L0_PICC_HANDLE, com.milerio.spec.SpecTagAccess)
	 */
	@Override
	public int Access(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		return RL8600IcodeClassic.ICODESLI_Access(h, tagAccess);
	}
}
