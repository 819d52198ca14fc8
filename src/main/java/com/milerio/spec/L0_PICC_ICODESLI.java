/*
 * Describes one ISO 15693 tag type: 28 blocks of 4 bytes, id 1 and a name, plus a UID test that
 * Identify runs on ISO 15693 identify data.
 */
package com.milerio.spec;

import com.milerio.reader.ADReader;

public abstract class L0_PICC_ICODESLI extends L0_ISO15693_PICC{
   public	static int WriteBlock(ADReader hr , L0_PICC_ICODESLI ht , long blkAddr, long numOfBlks,byte[] newBlksData , long bytesToWrite)
		 {
			 int iret = -1;
 			return iret;

		}

		@Override
		public long GetBlockSize () {return 4;} 
		@Override
		public long GetBlocksCapacity(){return 28;} //112 B
		@Override
		public long GetId(){return 1;}
		@Override
		public String GetName(){return "NXP ICODE SLI";}
		@Override
		public String GetDesc(){return "NXP ICODE SLI";}
		@Override
		public boolean Identify (L0_IdentifyData pIdfData){
			L0_IdentifyDataIso15693 p =(L0_IdentifyDataIso15693)pIdfData;
			if ( p == null)
				return false;
			// Matches UID prefix E0 04 01, then bits 3–4 of byte 3 must be 0; e.g. byte 0x06 gives
			// (0x06>>3)&3 = 0.
			if (p.m_uid[0] == (byte)0xE0 &&  p.m_uid[1] == (byte)0x04 && p.m_uid[2] == (byte)0x01
			&& ( ((p.m_uid[3]>>3) & 3) == (byte)0x00) ) //0x00 for icode-sli
			{
				return true;
			}
			
			return false;
		}

}
