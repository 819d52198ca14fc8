/*
 * Describes a second ISO 15693 tag type with the same 28 by 4-byte geometry but id 7, recognised
 * by the same UID prefix.
 */
package com.milerio.spec;

public abstract class L0_PICC_ICODESLIX extends L0_ISO15693_PICC{

		@Override
		public long GetBlockSize () {return 4;} 
		@Override
		public long GetBlocksCapacity(){return 28;} //112 B
		@Override
		public long GetId(){return 7;}
		@Override
		public String GetName(){return "NXP ICODE SLIX";}
		@Override
		public String GetDesc(){return "NXP ICODE SLIX";}
		@Override
		public boolean Identify (L0_IdentifyData pIdfData){
			L0_IdentifyDataIso15693 p =(L0_IdentifyDataIso15693)pIdfData;
			if ( p == null)
				return false;
			// Same prefix test as the SLI type, but bits 3–4 of byte 3 must equal 2; e.g. 0x10>>3
			// = 2, then &3 = 2.
			if (p.m_uid[0] == (byte)0xE0 &&  p.m_uid[1] == (byte)0x04 && p.m_uid[2] == (byte)0x01
			&& ( ((p.m_uid[3]>>3) & 3) == (byte)0x02) ) //0x02 for icode-slix
			{
				return true;
			}
			
			return false;
		}

}
