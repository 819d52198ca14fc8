/*
 * Adds block size and block count queries to the tag driver base.
 */
package com.milerio.spec;

public abstract class L0_ISO15693_PICC extends L0_PICC
{
	//块大小(字节)
	public abstract long GetBlockSize();

	//块数
	public abstract long GetBlocksCapacity();
}
