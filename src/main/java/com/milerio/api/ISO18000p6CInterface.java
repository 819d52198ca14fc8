/*
 * Static helpers that configure ISO 18000-6C inventories and read back their tag reports, with no
 * state of their own. ISO18000p6C_CreateInvenParam adds a new protocol entry to a parameter list
 * and returns it as an Object handle. That handle is then passed to the Set helpers, which enable
 * select, inventory-read or metadata options, and to the CreateTA helpers, which attach write or
 * lock accesses to the entry's access set. After an inventory, ParseTagReport packs the report's
 * flagged fields into a byte buffer, and the Check helpers return the error code of a write or
 * lock access found in the report.
 */
package com.milerio.api;

import com.milerio.spec.ISO180006C_TA_SpecLock;
import com.milerio.spec.ISO180006C_TA_SpecWrite;
import com.milerio.spec.ISO18000p6CTagDataReport;
import com.milerio.spec.RFIDCOM_ISO180006C;
import com.milerio.spec.SpecAIPInvenParamISO180006C;
import com.milerio.spec.SpecInvenParamSet;
import com.milerio.spec.SpecTagAccess;
import com.milerio.transport.BufferPack;

public class ISO18000p6CInterface {
	/**
	 * Returns null when the list is null or the spec cannot be created; otherwise the returned
	 * handle is already added to the list.
	 */
	public static Object ISO18000p6C_CreateInvenParam(Object hInvenParamSpecList, byte AntennaID, byte Sel, byte Session, byte Target, byte Q)
	{
		SpecInvenParamSet pInvenParam = (SpecInvenParamSet)hInvenParamSpecList;
		if(pInvenParam == null)
			return null;
		SpecAIPInvenParamISO180006C iso180006cparam = SpecAIPInvenParamISO180006C.create();
		if(iso180006cparam == null)
			return null;
		iso180006cparam.m_antID = AntennaID;
		// All three options start disabled; ISO18000p6C_SetInvenSelectParam, SetInvenReadParam and
		// SetInvenMetaDataFlags each enable one of them later.
		iso180006cparam.m_enSelectParam = false;
		iso180006cparam.m_enInventoryRead = false;
		iso180006cparam.m_enMetaData = false;				
		iso180006cparam.m_protoParam.m_selType = Sel;
		iso180006cparam.m_protoParam.m_session = Session;
		iso180006cparam.m_protoParam.m_Target = Target;
		iso180006cparam.m_protoParam.m_Q = Q;

		pInvenParam.AddAirProtocol(iso180006cparam);
		
		return iso180006cparam;
	}
	
	
	/**
	 * Returns -3 for a null handle; otherwise it enables and fills the select parameters and
	 * returns 0.
	 */
	public static int ISO18000p6C_SetInvenSelectParam(Object hIso18000p6CInvenParam,
			byte target, byte action, byte memBank, long dwPointer, byte[] maskBits, int maskBitLen, byte truncate)
	{
		SpecAIPInvenParamISO180006C iso18000p6cPrm = (SpecAIPInvenParamISO180006C)hIso18000p6CInvenParam;
		if(iso18000p6cPrm == null)
			return -3;
		
		iso18000p6cPrm.m_enSelectParam = true;
		iso18000p6cPrm.m_selectParam.m_target = target;
		iso18000p6cPrm.m_selectParam.m_action = action;
		iso18000p6cPrm.m_selectParam.m_memBank = memBank;
		iso18000p6cPrm.m_selectParam.m_pointer = dwPointer;
		// Rounds the bit length up to whole bytes: 12 bits copy 2 bytes, 8 bits copy 1, and 0 bits
		// copy none.
		iso18000p6cPrm.m_selectParam.m_maskBits.WriteData(maskBits, 0, (maskBitLen + 7) / 8);
		iso18000p6cPrm.m_selectParam.m_maskBitsLen = maskBitLen;
		iso18000p6cPrm.m_selectParam.m_truncate = truncate;
		
		return 0;
	}
	
	
	/**
	 * Sets the metadata option and enables it; ParseTagReport later decides which fields to output
	 * from the report's own flags.
	 */
	public static int ISO18000p6C_SetInvenMetaDataFlags(Object hIso18000p6CInvenParam, long flags)
	{
		SpecAIPInvenParamISO180006C iso18000p6cPrm = (SpecAIPInvenParamISO180006C)hIso18000p6CInvenParam;
		if(iso18000p6cPrm == null)
			return -3;
		iso18000p6cPrm.m_enMetaData = true;
		iso18000p6cPrm.m_metaDataOption = flags;
		
		return 0;
	}
	
	
	/**
	 * Stores the password only and enables no option flag.
	 */
	public static int ISO18000p6C_SetInvenAccessPassword(Object hIso18000p6CInvenParam, long pwd)
	{
		SpecAIPInvenParamISO180006C iso18000p6cPrm = (SpecAIPInvenParamISO180006C)hIso18000p6CInvenParam;
		if(iso18000p6cPrm == null)
			return -3;
		
		iso18000p6cPrm.m_accessPwd = pwd;

		return 0;
	}
	
	
	/**
	 * Enables inventory reads of WordCount words starting at WordPtr in MemBank.
	 */
	public static int  ISO18000p6C_SetInvenReadParam(Object hIso18000p6CInvenParam, byte MemBank, long WordPtr, byte WordCount)
	{
		SpecAIPInvenParamISO180006C iso18000p6cPrm = (SpecAIPInvenParamISO180006C)hIso18000p6CInvenParam;
		if(iso18000p6cPrm == null)
			return -3;
		
		iso18000p6cPrm.m_enInventoryRead = true;
		iso18000p6cPrm.m_readParam.m_MemBank = MemBank;
		iso18000p6cPrm.m_readParam.m_WordPtr = WordPtr;
		iso18000p6cPrm.m_readParam.m_WordCount = WordCount;
		return 0;
	}
	
	
	/**
	 * Returns -3 for a null report and -4 when its air-protocol type is not 4. tdLen must be
	 * non-null: tdLen[0] is the capacity of tagdata on input and the number of bytes copied on
	 * output. The other output arrays may be null.
	 */
	public static int ISO18000p6C_ParseTagReport(Object hTagReport,  long[] aip_id, long[] tag_id, long[] ant_id, long[] metaFlags, byte[] tagdata, long[] tdLen )
	{
		ISO18000p6CTagDataReport ptdr=(ISO18000p6CTagDataReport)hTagReport;
		if(ptdr == null)
			return -3;
		
		if(ptdr.m_AIPType != 4L)
			return -4;
		
		if(aip_id != null)
			aip_id[0] = ptdr.m_AIPType;
		if(tag_id != null)
			tag_id[0] = ptdr.m_PICCType;
		if(ant_id != null)
			ant_id[0] = ptdr.m_AntID;
		
		BufferPack datas=new BufferPack(1024);
		// without any meta data flag, report at least the EPC
		if(ptdr.m_metaFlags==0)
			ptdr.m_metaFlags|=1;
		// Fields are appended in a fixed order: the EPC bit length and EPC, then timestamp,
		// frequency, RSSI, read count and tag data, each only when its flag bit is set.
		if( (ptdr.m_metaFlags & 1)> 0)
		{
			datas.WriteData((char)ptdr.m_bitsLen);
			datas.WriteData(ptdr.m_epc);
		}
		if( (ptdr.m_metaFlags & 2)>0)
		{
			datas.WriteData((int)ptdr.m_timeStamp);
		}
		if( (ptdr.m_metaFlags & 4)>0)
			datas.WriteData((int)ptdr.m_freq);
		if( (ptdr.m_metaFlags & 8)>0)
			datas.WriteData(ptdr.m_RSSI);
		if( (ptdr.m_metaFlags & 0x10)>0)
			datas.WriteData((byte)ptdr.m_readCnt);
		if( (ptdr.m_metaFlags & 0x20)>0)
			datas.WriteData(ptdr.m_tagData);
		// If the packed data is 30 bytes and tdLen[0] is 20, only 20 bytes are copied and tdLen[0]
		// becomes 20.
		int ncopy = datas.readable_length();
		if(ncopy > tdLen[0])
			ncopy =(int)tdLen[0];
		
		// With a null tagdata nothing is copied, but tdLen[0] still receives the capped length.
		if(tagdata != null)
		datas.ReadData(tagdata, ncopy);
		tdLen[0]=ncopy;
		
		// Reports the flags after the change above, so a report that carried no flags returns 1
		// here.
		if(metaFlags!=null)
			metaFlags[0]=ptdr.m_metaFlags;

		return 0;
	}
	
	
	
	/**
	 * The write covers wordCnt words, that is wordCnt*2 bytes. A null handle leaves the access
	 * unattached, and the spec is returned in either case.
	 */
	public static Object ISO18000p6C_CreateTAWrite( Object hIso18000p6CInvenParam,  byte memBank, long wordPtr, long wordCnt, byte[] pdatas, long nSize )
	{
		ISO180006C_TA_SpecWrite p = ISO180006C_TA_SpecWrite.Create_2();
		if(p != null)
		{
			p.m_MemBank = memBank;
			p.m_WordPtr = wordPtr;
			p.m_WordCount = wordCnt;
			// Too much data is cut down: with wordCnt 4, nSize 10 becomes 8.
			if(nSize > wordCnt*2)
				nSize = wordCnt*2;
			p.m_WordData.WriteData(pdatas, 0, (int)nSize);
			// Too little data gets a second WriteData call with a null source for the missing
			// bytes: with wordCnt 4 and nSize 5, three more bytes are requested so the total is 8.
			if(nSize < wordCnt*2)
				p.m_WordData.WriteData(null, 0, (int)(wordCnt*2 - nSize));
			
			SpecAIPInvenParamISO180006C pAIP = (SpecAIPInvenParamISO180006C)hIso18000p6CInvenParam;
			if(pAIP != null)
				pAIP.m_accessSet.AddTagAccess(p);
		}
		return p;
	}
		
	/**
	 * Returns -3 for a null report and -4 for a non-6C report. It returns -24 when the report
	 * holds no write access, and otherwise that access's own error code.
	 */
	public static int ISO18000p6C_CheckTAWriteResult( Object hTagReport )
	{
	
		ISO18000p6CTagDataReport ptdr=(ISO18000p6CTagDataReport)hTagReport;
		if(ptdr == null)
			return -3;
		
		if(ptdr.m_AIPType != 4L)
			return -4;
		
		// Finds the write access by its operation code, so only the access with CMD_WRITE in the
		// report's access set is checked.
		SpecTagAccess p = ptdr.m_accessSet.GetTagAccessByOprCode(RFIDCOM_ISO180006C.CMD_WRITE);
		if(p == null)
			return -24;
		
		return p.m_ErrorCode;
	}

	
	/**
	 * The mask and action are stored as given; the lock is attached to the handle's access set
	 * only when the handle is non-null.
	 */
	public static Object ISO18000p6C_CreateTALock(Object hIso18000p6CInvenParam, char mask, char action)
	{
		ISO180006C_TA_SpecLock p = ISO180006C_TA_SpecLock.Create_2();
		if(p != null)
		{
			p.m_mask = mask;
			p.m_action = action;
			SpecAIPInvenParamISO180006C pAIP = (SpecAIPInvenParamISO180006C)hIso18000p6CInvenParam;
			if(pAIP != null)
				pAIP.m_accessSet.AddTagAccess(p);
		}
		return p;
	}
	
	public static int ISO18000p6C_CheckTALockResult( Object hTagReport )
	{
		ISO18000p6CTagDataReport ptdr=(ISO18000p6CTagDataReport)hTagReport;
		if(ptdr == null)
			return -3;
		
		if(ptdr.m_AIPType != 4L)
			return -4;
		
		// Uses the same lookup as the write check, keyed by CMD_LOCK, with the same -3, -4 and -24
		// codes.
		SpecTagAccess p = ptdr.m_accessSet.GetTagAccessByOprCode(RFIDCOM_ISO180006C.CMD_LOCK);
		if(p == null)
			return -24;
		
		return p.m_ErrorCode;
	}
}
