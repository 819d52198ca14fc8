/*
 * Adds nothing to the base inventory parameters except air-protocol type 2.
 */
package com.milerio.spec;

public class SpecAIPInvenParamISO14443A extends SpecAirProtocInvenParam
{
	public SpecAIPInvenParamISO14443A()
	{
		m_aipType = 2;
	}

	public static SpecAIPInvenParamISO14443A create()
	{
		return new SpecAIPInvenParamISO14443A();
	}
}
