/*
 * Report of one detected tag: air-protocol type, PICC type, antenna and an identifier string that
 * starts null.
 */
package com.milerio.spec;

public class TagDataReport {
	    public long                 m_AIPType = 0;
		public long                 m_PICCType = 0;
		public long                 m_AntID = 0;
		public String           m_Identifier;
		public TagDataReport() {
			m_AIPType = 0;
			m_PICCType = 0;			
			m_AntID = 0;
			// Object initialized as null by default.
		}
		public static TagDataReport create(){
			return new TagDataReport();
		}
		/**
		 * Equal when all three numbers match and identifiers are both null or equal by value; a
		 * null argument throws NullPointerException.
		 */
		boolean IsEqual(TagDataReport cmpTDR){
			if (cmpTDR.m_AIPType == m_AIPType 
					&& cmpTDR.m_PICCType == m_PICCType 
					&& cmpTDR.m_AntID == m_AntID
					&& (m_Identifier == null ? cmpTDR.m_Identifier == null : m_Identifier.equals(cmpTDR.m_Identifier)))
			return true;
			else return false;
		}
}
