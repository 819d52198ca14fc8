/*
 * Base handle linking a connected tag to its driver and reader.
 */
package com.milerio.spec;

//已连接标签的句柄
public class L0_PICC_HANDLE
{
	//标签驱动(L0_PICC)
	public Object m_picc = null;
	//阅读器驱动
	public Object m_reader = null;

	public L0_PICC_HANDLE()
	{
		m_picc = null;
		m_reader = null;
	}
}
