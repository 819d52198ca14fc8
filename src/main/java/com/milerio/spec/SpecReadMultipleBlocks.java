/*
 * Code 1 read request: a start address, block count and security-status flag go in; the count read
 * and up to 8192 data bytes come out.
 */
package com.milerio.spec;

import com.milerio.transport.BufferPack;

//读多块
public class SpecReadMultipleBlocks extends SpecTagAccess
{
	public boolean m_reqReadSecSta = false;
	public int m_reqStartAddr = 0;
	public int m_reqNumBlkToRead = 0;
	public int m_respNumRead = 0;
	public BufferPack m_respBlocksData = new BufferPack(8192);

	public SpecReadMultipleBlocks()
	{
		m_AccessCode = 1;
	}

	public static SpecReadMultipleBlocks Create_2()
	{
		return new SpecReadMultipleBlocks();
	}
}
