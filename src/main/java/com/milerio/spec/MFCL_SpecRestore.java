/*
 * Restore request whose only input is the block address; the access code set in the constructor
 * selects the operation.
 */
package com.milerio.spec;

import com.milerio.def.MIFARE_CLASSIC;

//MIFARE Classic: restore a value block
public class MFCL_SpecRestore extends SpecTagAccess
{
	public byte m_reqBlkAddr = 0;

	public MFCL_SpecRestore()
	{
		m_AccessCode = MIFARE_CLASSIC.CMD_RESTORE;
	}

	public static MFCL_SpecRestore Create_2()
	{
		return new MFCL_SpecRestore();
	}
}
