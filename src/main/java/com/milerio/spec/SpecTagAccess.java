/*
 * Holds a tag access code and error code, both zero on creation via the constructor or Create.
 */
package com.milerio.spec;

public class SpecTagAccess extends Spec {
	public long m_AccessCode = 0;
	public int m_ErrorCode = 0;
	public SpecTagAccess(){
		m_AccessCode = 0;
		m_ErrorCode= 0;				// no errors
	}
	public static SpecTagAccess Create(){
		return new SpecTagAccess();
	}
}
