/*
 * Page write request with code 3; the data goes in a 256-byte buffer, which limits one request to
 * 64 pages of 4 bytes.
 */
package com.milerio.spec;

import com.milerio.transport.BufferPack;

//Ultralight: write m_reqPageNum pages of 4 bytes from m_reqPageStart
public class Ultralight_SpecWriteMultiplePages extends SpecTagAccess
{
	public long m_reqPageStart = 0;
	public long m_reqPageNum = 0;
	public BufferPack m_reqPageDataToWrite = new BufferPack(256);

	public Ultralight_SpecWriteMultiplePages()
	{
		m_AccessCode = 3;
	}

	public static Ultralight_SpecWriteMultiplePages Create_2()
	{
		return new Ultralight_SpecWriteMultiplePages();
	}
}
