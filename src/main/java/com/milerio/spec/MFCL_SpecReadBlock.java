/*
 * Read-block request under the MIFARE Classic read code: m_reqBlkAddr is the input and
 * m_respBlkData a 16-byte buffer for the result.
 */
package com.milerio.spec;

import com.milerio.def.MIFARE_CLASSIC;
import com.milerio.transport.BufferPack;

//MIFARE Classic: read one 16-byte block
public class MFCL_SpecReadBlock extends SpecTagAccess
{
	public byte m_reqBlkAddr = 0;
	public BufferPack m_respBlkData = new BufferPack(16);

	public MFCL_SpecReadBlock()
	{
		m_AccessCode = MIFARE_CLASSIC.CMD_READ;
	}

	public static MFCL_SpecReadBlock Create_2()
	{
		return new MFCL_SpecReadBlock();
	}
}
