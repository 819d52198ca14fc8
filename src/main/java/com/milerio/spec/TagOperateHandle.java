/*
 * Mutable holder through which Connect hands its new tag handle back to the caller.
 */
package com.milerio.spec;

//标签操作句柄，连接成功后保存标签句柄
public class TagOperateHandle
{
	private L0_PICC_HANDLE m_tagHandle = null;

	public TagOperateHandle()
	{
		m_tagHandle = null;
	}

	public L0_PICC_HANDLE getTagHandle()
	{
		return m_tagHandle;
	}

	public void setTagHandle(L0_PICC_HANDLE h)
	{
		m_tagHandle = h;
	}
}
