/*
 * Adapts an ICODE SLIX tag to an M201 reader in the same way as the SLI class. Connect checks that
 * a reader and an ISO15693 APL are attached, then passes the tag to the APL. Access sends each
 * listed numeric access code to one static helper in AN_M201_ISO15693PICCAccess, and that helper's
 * return value becomes the result. The only difference from the SLI class is the final else branch
 * in Access.
 */
package com.milerio.spec;

import com.milerio.reader.DriverM201;
import com.milerio.spec.m201.AN_M201_ISO15693PICCAccess;

/**
 * ICODE SLIX tag. Connect goes through the ISO15693 APL, and Disconnect has nothing to release.
 */
public class AN_M201_PICC_ICODESLIX extends L0_PICC_ICODESLIX {
	/**
	 * Each call returns a new instance.
	 */
	public static AN_M201_PICC_ICODESLIX create()
	{
		return new AN_M201_PICC_ICODESLIX();
	}
	
	@Override
	public int Connect(SpecConnectParams Params, TagOperateHandle hOut)
	{
		// Fails with -1 unless both the reader and the APL are set.
		DriverM201 pT=(DriverM201)m_reader;
		if(pT==null) return -1;
		
		// A null APL is caught by the check below. An APL of another class throws
		// ClassCastException before the check runs.
		AN_M201_APL_ISO15693 apl=(AN_M201_APL_ISO15693)m_apl;
		if(apl==null) return -1;
		
		// The APL's return value, including any error code, is passed straight back.
		return apl.Connect(this, Params, hOut);
	}
	
	@Override
	public int Disconnect(L0_PICC_HANDLE h)
	{
		// Always returns 0 and never reads the handle.
		return 0;
	}
	
	/**
	 * Maps access codes to the shared ISO15693 helpers. Unlike the SLI class, unlisted codes
	 * return -22 here.
	 */
	@Override
	public int Access(L0_PICC_HANDLE h,SpecTagAccess tagAccess)
	{
		// The -3 is always replaced, because the final else assigns -22 to any code not listed.
		int iret = -3;
		
		// The listed codes are the same twelve as in the SLI class, and each is passed to the same
		// helper.
		if(tagAccess.m_AccessCode==7L)
		{
			iret = AN_M201_ISO15693PICCAccess.CmdGetSysinfo(h, tagAccess);
		}
		else if(tagAccess.m_AccessCode==1L)
		{
			iret = AN_M201_ISO15693PICCAccess.ReadMultipleBlocksUnlimited(h, tagAccess);
		}
		else if(tagAccess.m_AccessCode==2L)
		{
			iret = AN_M201_ISO15693PICCAccess.CmdWriteMultipleBlksUnlimited(h, tagAccess);
		}
		else if(tagAccess.m_AccessCode==9L)
		{
			iret = AN_M201_ISO15693PICCAccess.CmdLockMultipleBlocksUnlimited(h, tagAccess);
		}
		else if(tagAccess.m_AccessCode==5L)
		{
			iret = AN_M201_ISO15693PICCAccess.CmdWriteDSFID(h, tagAccess);
		}
		else if(tagAccess.m_AccessCode==6L)
		{
			iret = AN_M201_ISO15693PICCAccess.CmdLockDSFID(h, tagAccess);
		}
		else if(tagAccess.m_AccessCode==3L)
		{
			iret = AN_M201_ISO15693PICCAccess.CmdWriteAFI(h, tagAccess);
		}
		else if(tagAccess.m_AccessCode==4L)
		{
			iret = AN_M201_ISO15693PICCAccess.CmdLockAFI(h, tagAccess);
		}
		else if(tagAccess.m_AccessCode==160L)
		{
			iret = AN_M201_ISO15693PICCAccess.CmdEnableEAS(h, tagAccess);
		}
		else if(tagAccess.m_AccessCode==161L)
		{
			iret = AN_M201_ISO15693PICCAccess.CmdDisableEAS(h, tagAccess);
		}
		else if(tagAccess.m_AccessCode==162L)
		{
			iret = AN_M201_ISO15693PICCAccess.CmdLockEAS(h, tagAccess);
		}
		else if(tagAccess.m_AccessCode==166L)
		{
			iret = AN_M201_ISO15693PICCAccess.CmdEASCheck(h, tagAccess);
		}
		else
		{
			iret = -22;
		}
		
		// For a listed code, this is the helper's own return value.
		return iret;
	}
}
