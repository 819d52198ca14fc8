/*
 * Page read request with code 2; the 256-byte response buffer fits at most 64 pages of 4 bytes.
 */
package com.milerio.spec;

import com.milerio.transport.BufferPack;

//Ultralight: read m_reqPageNum pages of 4 bytes from m_reqPageStart
public class Ultralight_SpecReadMultiplePages extends SpecTagAccess
{
	public long m_reqPageStart = 0;
	public long m_reqPageNum = 0;
	public BufferPack m_respPageData = new BufferPack(256);

	public Ultralight_SpecReadMultiplePages()
	{
		m_AccessCode = 2;
	}

	public static Ultralight_SpecReadMultiplePages Create_2()
	{
		return new Ultralight_SpecReadMultiplePages();
	}
}
