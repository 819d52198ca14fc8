/*
 * Lock request for a block range given by a start block and a block count, under code 9.
 */
package com.milerio.spec;

//锁定多块
public class SpecLockMultipleBlocks extends SpecTagAccess
{
	public int m_reqStartBlock = 0;
	public int m_reqNumOfBlock = 0;

	public SpecLockMultipleBlocks()
	{
		m_AccessCode = 9;
	}

	public static SpecLockMultipleBlocks Create_2()
	{
		return new SpecLockMultipleBlocks();
	}
}
