/*
 * Fixed identity for the single ISO18000-6C tag type: Id 1, and any non-null identify data
 * matches.
 */
package com.milerio.spec;

//ISO18000-6C标签类型
public abstract class L0_ISO18000_6C_PICC extends L0_PICC
{
	@Override
	public long GetId()
	{
		return 1;
	}

	@Override
	public String GetName()
	{
		return "ISO18000-6C";
	}

	@Override
	public String GetDesc()
	{
		return "ISO18000-6C";
	}

	//只有一种标签类型, 任何识别数据均匹配
	@Override
	public boolean Identify(L0_IdentifyData pIdfData)
	{
		return pIdfData != null;
	}
}
