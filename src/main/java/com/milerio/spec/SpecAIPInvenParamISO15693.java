/*
 * ISO 15693 inventory parameters adding AFI and slot-type fields; a new instance has AFI filtering
 * off and all values zero.
 */
package com.milerio.spec;

public class SpecAIPInvenParamISO15693 extends SpecAirProtocInvenParam{
		public boolean	  m_enableAFI ;
		public byte    m_AFI ;
		public byte    m_slotType;       
		public SpecAIPInvenParamISO15693(){
			m_enableAFI = false;
			m_AFI = 0;
			m_slotType = 0;
		}
		public static SpecAIPInvenParamISO15693 create(){
			return new SpecAIPInvenParamISO15693();
		}
};
