/*
 * Write-block request: m_reqBlkAddr names the block and m_reqBlkData, capped at 16 bytes, holds
 * the data.
 */
package com.milerio.spec;

import com.milerio.def.MIFARE_CLASSIC;
import com.milerio.transport.BufferPack;

//MIFARE Classic: write one 16-byte block
public class MFCL_SpecWriteBlock extends SpecTagAccess
{
	public byte m_reqBlkAddr = 0;
	public BufferPack m_reqBlkData = new BufferPack(16);

	public MFCL_SpecWriteBlock()
	{
		m_AccessCode = MIFARE_CLASSIC.CMD_WRITE;
	}

	public static MFCL_SpecWriteBlock Create_2()
	{
		return new MFCL_SpecWriteBlock();
	}
}
