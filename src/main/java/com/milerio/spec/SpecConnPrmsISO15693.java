/*
 * ISO 15693 connect parameters; the constructor is package-private, so other packages obtain
 * instances through Create.
 */
package com.milerio.spec;

public class SpecConnPrmsISO15693 extends SpecConnectParams {
	SpecConnPrmsISO15693(){
		m_AIPId= 1;
		m_TagId= 0;
		m_AddrMode =0;
	  };
	  public byte     m_AddrMode;
	  public byte[]    m_UID = new byte[8];
	  public static SpecConnPrmsISO15693 Create(){
		  return new SpecConnPrmsISO15693();
	  }
};
