/*
 * Keeps a list of tag handles, compared by identity and without duplicates, together with a cursor
 * for walking through it. Register, Unregister and Find hold m_listSync while they scan the list.
 * To walk the list, call LC_MoveFirst, then alternate LC_Get and LC_MoveNext until LC_Get returns
 * null.
 */
package com.milerio.spec;

import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectedPICCs {

	private ReentrantLock m_listSync=new ReentrantLock();
	private int m_npCursor=0;
	private Vector<L0_PICC_HANDLE> m_RegPICCs=new Vector<L0_PICC_HANDLE>();
	
	public ConnectedPICCs()
	{
		
	}
	
	public void Register(L0_PICC_HANDLE h)
	{
		if(h==null) return;
		
		m_listSync.lock();
		
		boolean bFind=false;
		for(int i=0;i<m_RegPICCs.size();i++)
		{
			L0_PICC_HANDLE p=m_RegPICCs.get(i);
			if(p==h)
			{
				bFind=true;
				break;
			}
		}
		
		if(!bFind)
		{
			m_RegPICCs.add(h);
		}
		
		m_listSync.unlock();
	}
	
	/**
	 * Returns the removed handle, or null if it was not registered. Later handles shift down one
	 * index, but m_npCursor does not move.
	 */
	public L0_PICC_HANDLE Unregister(L0_PICC_HANDLE h)
	{
		L0_PICC_HANDLE result=null;
		
		m_listSync.lock();
		
		for(int j=0;j<m_RegPICCs.size();j++)
		{
			L0_PICC_HANDLE p=m_RegPICCs.get(j);
			if(p==h)
			{
				result=p;
				m_RegPICCs.remove(j);
				break;
			}
		}
		
		m_listSync.unlock();
		
		return result;
	}
	
	public boolean Find(L0_PICC_HANDLE h)
	{
		boolean result=false;
		
		m_listSync.lock();
		
		for(int i=0;i<m_RegPICCs.size();i++)
		{
			L0_PICC_HANDLE p=m_RegPICCs.get(i);
			if(p==h)
			{
				result=true;
				break;
			}
		}
		
		m_listSync.unlock();
		
		return result;
	}
	
	public void RemoveAll()
	{
		m_npCursor=0;
		m_RegPICCs.clear();
	}
	
	public boolean LC_MoveFirst()
	{
		if(m_RegPICCs.size()>0)
		{
			m_npCursor=0;
			
			return true;
		}
		
		m_npCursor=0;
		return false;
	}
	public boolean LC_MoveNext()
	{
		// This returns true when stepping onto the position just past the end: with two handles
		// and the cursor at 1, it moves to 2, so the loop must end on LC_Get returning null.
		if(m_npCursor>=m_RegPICCs.size()) return false;
		
		m_npCursor++;
		
		return true;
	}
	public L0_PICC_HANDLE LC_Get()
	{
		L0_PICC_HANDLE result=null;
		if(m_npCursor>=m_RegPICCs.size()) return null;
		
		result=m_RegPICCs.get(m_npCursor);
		
		return result;
	}
}
