/*
 * Base inventory parameters holding air-protocol type and antenna ID, both zero when constructed.
 */
package com.milerio.spec;

public class SpecAirProtocInvenParam extends Spec {
	public long 				 m_aipType;
	public long                 m_antID; //Ant ID
	public SpecAirProtocInvenParam(){
		m_aipType = 0;
		m_antID = 0;
}

}
