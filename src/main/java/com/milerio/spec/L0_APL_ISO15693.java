/*
 * Gives the ISO15693 air protocol the Id 1; subclasses still supply Inventory.
 */
package com.milerio.spec;

public abstract class L0_APL_ISO15693 extends L0_APL
{
	@Override
	public long GetId()
	{
		return 1;
	}

	@Override
	public String GetName()
	{
		return "ISO15693";
	}

	@Override
	public String GetDesc()
	{
		return "ISO15693";
	}
}
