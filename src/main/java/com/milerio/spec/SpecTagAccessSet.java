/*
 * Collects the tag accesses of one compound operation as a singly linked list through each
 * access's m_next, with a running count kept by AddTagAccess; lookups walk the list by access
 * code.
 */
package com.milerio.spec;

//标签复合操作
public class SpecTagAccessSet extends Spec
{
	public long m_AIP = 0;
	public long m_TID = 0;
	public SpecTagAccess m_TagAccessList = null;
	public long m_nCount = 0;

	public SpecTagAccessSet()
	{
		m_AIP = 0;
		m_TID = 0;
		m_TagAccessList = null;
	}
	
	//添加标签操作
	//return 错误号
	public int AddTagAccess(SpecTagAccess tagAccess)
	{
		// A null access is rejected with -3 and leaves the list and count unchanged.
		if(tagAccess == null) return -3;
		// New accesses are pushed at the head, so the list runs newest first and
		// GetTagAccessByOprCode returns the most recently added access with a given code.
		tagAccess.m_next = m_TagAccessList;
		m_TagAccessList = tagAccess;
		m_nCount++;
		
		return 0;
	}		
	
	//创建标签操作
	public static SpecTagAccessSet Create()
	{
		return new SpecTagAccessSet();
	}
	
	//获得此次复合操作共有多少个标签操作组成
	public long GetCount()
	{
		return m_nCount;
	}
	
	//通过操作Code获得其对应的操作对象
	public SpecTagAccess GetTagAccessByOprCode(long oprCode)
	{
		for(SpecTagAccess p=m_TagAccessList; p!=null; p=(SpecTagAccess)p.m_next)
		{
			if(p.m_AccessCode == oprCode)
			{
				return p;
			}
		}
		return null;
	}
}
