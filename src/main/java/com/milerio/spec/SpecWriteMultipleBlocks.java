/*
 * Code 2 write request: start block, block count and block data, with the data buffer holding at
 * most 8192 bytes.
 */
package com.milerio.spec;

import com.milerio.transport.BufferPack;

//写多块
public class SpecWriteMultipleBlocks extends SpecTagAccess
{
	public int m_reqStartBlock = 0;
	public int m_reqNumOfBlockToWrite = 0;
	public BufferPack m_reqBlocksData = new BufferPack(8192);

	public SpecWriteMultipleBlocks()
	{
		m_AccessCode = 2;
	}

	public static SpecWriteMultipleBlocks Create_2()
	{
		return new SpecWriteMultipleBlocks();
	}
}
