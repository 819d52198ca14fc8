/*
 * Registry of air protocols kept in insertion order and found by linear scan, either by Id or by
 * the reader's hardware value.
 */
package com.milerio.spec;

import java.util.Vector;

//阅读器支持的空中协议(L0_APL)管理
public class L0_RFID
{
	private Vector<L0_APL> m_aplList = new Vector<L0_APL>();

	public L0_RFID()
	{
	}

	//注册空中协议；同一GetId只保留首次注册的
	public void RegisterAPL(L0_APL apl)
	{
		if(apl == null) return;
		// A second protocol with an Id already present is dropped without error, so each Id maps
		// to one entry.
		if(GetAPL(apl.GetId()) != null) return;
		m_aplList.add(apl);
	}

	//通过空中协议Id获得，无则返回null
	public L0_APL GetAPL(long aipId)
	{
		for(int i=0; i<m_aplList.size(); ++i)
		{
			L0_APL p = m_aplList.get(i);
			if(p.GetId() == aipId) return p;
		}
		return null;
	}

	//通过阅读器上的空中协议值获得，无则返回null
	public L0_APL GetAPLByHardID(long hardId)
	{
		for(int i=0; i<m_aplList.size(); ++i)
		{
			L0_APL p = m_aplList.get(i);
			if(p.GetHardId() == hardId) return p;
		}
		return null;
	}
}
