/*
 * Binds one tag type to the RL8000 reader. Connect passes the work to the ISO15693 protocol object
 * held in m_apl. Access goes to the shared RL8600IcodeClassic.ICODESLI_Access routine. Disconnect
 * sends nothing, and GetId and GetHardId return the same constant.
 */
package com.milerio.spec.rl8000;

import com.milerio.reader.DriverRL8000;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.L0_PICC_ICODESLI;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.TagOperateHandle;

public class RL8600PiccNxpIcodeSLI extends L0_PICC_ICODESLI
{
	public RL8600PiccNxpIcodeSLI()
	{
		super();
	}

	public static RL8600PiccNxpIcodeSLI create()
	{
		RL8600PiccNxpIcodeSLI pPICC = new RL8600PiccNxpIcodeSLI();

		return pPICC;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_PICC_ICODESLI#Connect(com.milerio.spec.SpecConnectParams, com.milerio.spec.TagOperateHandle)
	 */
	@Override
	public int Connect(SpecConnectParams Params, TagOperateHandle hOut)
	{
		// Returns -1 without contacting the reader if m_reader or m_apl is null; a reader or
		// protocol object of another class makes the casts throw ClassCastException.
		int iret = -1;

		DriverRL8000 prdr = (DriverRL8000)this.m_reader;
		if(prdr == null) return iret;

		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)this.m_apl;
		if(apl == null) return iret;

		// The protocol object builds the tag handle, stores it in hOut and returns a status, which
		// is passed back unchanged.
		iret = apl.Connect(this, Params, hOut);
		return iret;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_PICC_ICODESLI#Disconnect(com.milerio.spec.L0_PICC_HANDLE)
	 */
	@Override
	public int Disconnect(L0_PICC_HANDLE h)
	{
		// Reports success without a reader command, since the ISO15693 handle made by Connect
		// holds no reader-assigned connection id.
		return 0;
	}


	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_PICC_ICODESLI#GetHardId()
	 */
	@Override
	public long	GetHardId() {
		return 1L;
	}

	@Override
	public long GetId() {
		return 1L;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_PICC_ICODESLI#Access(com.milerio.spec.L0_PICC_HANDLE, com.milerio.spec.SpecTagAccess)
	 */
	@Override
	public int Access(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		return RL8600IcodeClassic.ICODESLI_Access(h, tagAccess);
	}

}
