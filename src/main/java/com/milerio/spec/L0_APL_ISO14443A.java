/*
 * Gives the ISO14443A air protocol the Id 2; subclasses still supply Inventory.
 */
package com.milerio.spec;

public abstract class L0_APL_ISO14443A extends L0_APL
{
	@Override
	public long GetId()
	{
		return 2;
	}

	@Override
	public String GetName()
	{
		return "ISO14443A";
	}

	@Override
	public String GetDesc()
	{
		return "ISO14443A";
	}
}
