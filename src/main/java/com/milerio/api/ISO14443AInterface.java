/*
 * Keeps one connection to an ISO 14443A tag, a MIFARE Classic or Ultralight tag, and runs block
 * and page operations on it. Static helpers add an ISO 14443A entry to an inventory parameter set
 * and turn a tag report into an ISO14443ATag. MFCL_Connect or ULTRALIGHT_Connect stores the reader
 * and fills hTag. Each operation then builds one access spec through a private Create helper and
 * sends it with PICC_Access on hTag's handle. Read operations copy the response data into the
 * caller's buffer afterwards. ISO14443A_Disconnect releases the handle and clears the reader.
 */
package com.milerio.api;

import com.milerio.def.MIFARE_CLASSIC;
import com.milerio.reader.ADReader;
import com.milerio.spec.ISO14443ATagDataReport;
import com.milerio.spec.MFCL_SpecAuthenticate;
import com.milerio.spec.MFCL_SpecDecrement;
import com.milerio.spec.MFCL_SpecFormatValueBlock;
import com.milerio.spec.MFCL_SpecIncrement;
import com.milerio.spec.MFCL_SpecReadBlock;
import com.milerio.spec.MFCL_SpecRestore;
import com.milerio.spec.MFCL_SpecWriteBlock;
import com.milerio.spec.SpecAIPInvenParamISO14443A;
import com.milerio.spec.SpecConnPrmsMfclS50;
import com.milerio.spec.SpecConnPrmsMfclUltralight;
import com.milerio.spec.SpecInvenParamSet;
import com.milerio.spec.SpecTagAccessSet;
import com.milerio.spec.TagOperateHandle;
import com.milerio.spec.Ultralight_SpecReadMultiplePages;
import com.milerio.spec.Ultralight_SpecWriteMultiplePages;
import com.milerio.transport.NdkSupport;

/**
 * Holds the handle and the reader of at most one connected tag. Every tag operation returns -1
 * until an MFCL_Connect or ULTRALIGHT_Connect call succeeds, and again after a disconnect.
 */
public class ISO14443AInterface 
{
	/**
	 * PICC_Connect fills this object and every access call reads its handle through getTagHandle.
	 * The same object is reused by every connect; its handle is set to null only by a successful
	 * disconnect.
	 */
	private TagOperateHandle hTag = new TagOperateHandle();
	private ADReader  m_reader = null;  // reader of the currently connected tag

	/**
	 * Returns -3 for a null report and -4 when the report's air-protocol type is not 2, the value
	 * ISO14443A_CreateInvenParam sets. Otherwise it fills tagData and returns 0.
	 */
	public static int ISO14443A_ParseTagDataReport(Object hTagReport, ISO14443ATag tagData) 
	{
		ISO14443ATagDataReport ptdr=(ISO14443ATagDataReport)hTagReport;
		if(ptdr == null)
			return -3;
		
		if(ptdr.m_AIPType != 2L)
			return -4;
		// The uid array is sized to m_uidlen, so a 4-byte report yields a 4-byte uid; m_uid must
		// hold at least m_uidlen bytes or arraycopy throws.
		tagData.uid = new byte[ptdr.m_uidlen];
		tagData.aip_id = ptdr.m_AIPType;
		tagData.tag_id = ptdr.m_PICCType;
		tagData.ant_id = ptdr.m_AntID;
		System.arraycopy(ptdr.m_uid, 0, tagData.uid, 0, ptdr.m_uidlen);
		return 0;
	}
	
	/**
	 * Covers the two ids MFCL_CreateConnectParam can produce (2 and 3) and id 1; any other value
	 * gives "Unknown Tag".
	 */
	public static String GetTagNameById( long picc_tid )
	{
		if( picc_tid == 1L )
			return "Mifare Ultralight";
		else if( picc_tid == 2L )
			return "Mifare S50";
		else if( picc_tid == 3L)
			return "Mifare S70";
		else
			return "Unknown Tag";
	}


	/**
	 * Returns null when the list is null or the spec cannot be created; otherwise the new entry is
	 * already added to the list and is also returned to the caller.
	 */
	public static SpecAIPInvenParamISO14443A ISO14443A_CreateInvenParam(Object hInvenParamSpecList, byte AntennaID)
	{
		SpecInvenParamSet pInvenParam=(SpecInvenParamSet)hInvenParamSpecList;
		if(pInvenParam == null)
			return null;
				
		SpecAIPInvenParamISO14443A iso14443aprm=SpecAIPInvenParamISO14443A.create();
		if(iso14443aprm==null)
			return null;
		
		iso14443aprm.m_aipType=2L;
		iso14443aprm.m_antID = AntennaID;
		pInvenParam.AddAirProtocol(iso14443aprm);
		
		return iso14443aprm;
	}
			
	/*
		PICC Connection
	*/
	private static SpecConnPrmsMfclS50 MFCL_CreateConnectParam( byte tagType, byte[] uid)
	{
		// Returns null only when SpecConnPrmsMfclS50.Create fails, which MFCL_Connect reports as
		// -12.
		SpecConnPrmsMfclS50 p=SpecConnPrmsMfclS50.Create();
		if(p!=null)
		{
			// tagType 0 selects id 2, which GetTagNameById names "Mifare S50"; any other value,
			// such as 1, selects id 3 ("Mifare S70").
			if( tagType== 0 )
			{
				p.m_TagId = 2L;
			}else
			{
				p.m_TagId = 3L;
			}
			// Copies exactly MIFARE_CLASSIC.UID_LEN bytes, so a shorter uid array makes arraycopy
			// throw IndexOutOfBoundsException.
			System.arraycopy(uid, 0, p.m_UID, 0, MIFARE_CLASSIC.UID_LEN);
		}
		return p;		
	}
	
	/**
	 * Returns 0 on success, -12 when the connect parameters cannot be built, or the reader's
	 * PICC_Connect code. After a failure m_reader is null, so every later tag operation returns
	 * -1.
	 */
	public int MFCL_Connect(ADReaderInterface hr, byte tagType, byte[] uid )
	{
		int iret = -1;
		SpecConnPrmsMfclS50 conn_params = null;
		
		conn_params = MFCL_CreateConnectParam( tagType, uid ); 
		if(conn_params == null)
			return -12;
		
		// m_reader must be set before PICC_Connect because the connect is issued through it; it is
		// cleared again below if the connect fails.
		m_reader = hr.GetReader();
		iret = m_reader.PICC_Connect(conn_params, hTag);
		if( iret != 0 )
			m_reader = null;
		
		return iret; 
	}
	
	//==============================================================================
	// Disconnect
	public int ISO14443A_Disconnect()
	{
		// With no connected tag the call returns 0 without touching the reader, so a second
		// disconnect also returns 0.
		if( m_reader == null)
			return 0;
		
		int iret = m_reader.PICC_DisConnect(hTag.getTagHandle());
		// The handle and the reader are kept when the disconnect fails, so a retry uses the same
		// handle.
		if(iret == 0)
		{
			hTag.setTagHandle(null);
			m_reader = null;
		}
		
		return iret; 
	}
	
	/*
		Authenticate
	*/
	private static MFCL_SpecAuthenticate MFCL_CreateTAAuthenticate(SpecTagAccessSet hTagAccessSet, byte blkAddr, byte keyType, byte[] key)
	{
		// A null key leaves m_reqKey unwritten; otherwise KEY_LEN bytes are taken from the start
		// of key. Returns null only when Create_2 fails.
		MFCL_SpecAuthenticate p = MFCL_SpecAuthenticate.Create_2();
		if(p != null)
		{
			p.m_reqBlkAddr = blkAddr;
			p.m_reqKeyType = keyType;
			if( key != null){
				p.m_reqKey.WriteData(key, 0, MIFARE_CLASSIC.KEY_LEN);
			}
			// Every caller in this class passes null, so the spec is not added to any set and is
			// sent on its own through PICC_Access.
			SpecTagAccessSet pSet = hTagAccessSet;
			if( pSet != null )
			pSet.AddTagAccess( p );
		}
		return p;
	}


	/**
	 * Returns -1 when no tag is connected, -12 when the spec cannot be created, and otherwise the
	 * PICC_Access result.
	 */
	public int MFCL_Authenticate(byte blkAddr, byte keyType, byte[] key )
	{
		MFCL_SpecAuthenticate tagAccess = null;
		int iret = -1;

		if(m_reader == null)
			return iret;

		tagAccess = MFCL_CreateTAAuthenticate(null, blkAddr, keyType, key);
		if(tagAccess == null)
			return -12;

		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess);
		return iret;
	}
	
	/*
		ReadBlock
	*/
	private static MFCL_SpecReadBlock MFCL_CreateTAReadBlock(SpecTagAccessSet hTagAccessSet, byte blkAddr)
	{
		MFCL_SpecReadBlock p = MFCL_SpecReadBlock.Create_2();
		if(p != null)
		{
			p.m_reqBlkAddr = blkAddr;
			SpecTagAccessSet pSet = hTagAccessSet;
			if( pSet != null )
			pSet.AddTagAccess( p );
		}
		return p;
	}
	
	
	/**
	 * A null blkData is checked only after the connection check, so it gives -1 when disconnected
	 * and -12 when connected. blkData is filled only when PICC_Access returns 0.
	 */
	public int MFCL_ReadBlock( byte blkAddr, byte[] blkData )
	{
		MFCL_SpecReadBlock tagAccess = null;
		int iret = -1;
		
		if(m_reader == null)
			return iret;
		
		tagAccess = MFCL_CreateTAReadBlock(null, blkAddr);
		if( tagAccess == null || blkData == null)
			return -12; 
		
		iret = m_reader.PICC_Access( hTag.getTagHandle(), tagAccess );
		if( iret != 0 )
			return iret;
		
		iret = MFCL_ParseReadBlockResult( tagAccess, blkData );
		return iret;
	}
	
	/**
	 * Asks for at most 16 bytes: a 20-byte buffer receives 16 and its last 4 bytes are untouched,
	 * while an 8-byte buffer receives 8.
	 */
	private static int MFCL_ParseReadBlockResult(MFCL_SpecReadBlock tagAccess, byte[] blkData)
	{
		int  nSize = blkData.length;
		if( nSize > 16)
			nSize = 16;
		
		MFCL_SpecReadBlock p = tagAccess;
		if(p == null)
			return -12;
		p.m_respBlkData.ReadData(blkData, nSize);

		return 0;
	}
	
	
	
	/*
		WriteBlock
	*/
	private static MFCL_SpecWriteBlock MFCL_CreateTAWriteBlock(SpecTagAccessSet hTagAccessSet, byte blkAddr, byte[] blkData)
	{
		// Takes 16 bytes from the start of blkData whatever its length, so callers supply a full
		// 16-byte block.
		MFCL_SpecWriteBlock p=MFCL_SpecWriteBlock.Create_2();
		if(p != null)
		{
			p.m_reqBlkAddr = blkAddr;
			p.m_reqBlkData.WriteData(blkData, 0, 16);
			SpecTagAccessSet pSet = hTagAccessSet;
			if( pSet != null )
			pSet.AddTagAccess( p );
		}
		return p;
	}
	
	
	/**
	 * Same return codes as MFCL_Authenticate; no response data is read back.
	 */
	public int MFCL_WriteBlock(byte blkAddr, byte[] blkData )
	{
		MFCL_SpecWriteBlock tagAccess = null;
		int iret = -1;
		
		if(m_reader == null)
			return iret;
		
		tagAccess = MFCL_CreateTAWriteBlock(null, blkAddr, blkData);
		if( tagAccess == null)
			return -12; 
		
		iret = m_reader.PICC_Access( hTag.getTagHandle(), tagAccess );
		if( iret != 0 )
			return iret;
		
		return iret;
	}

	
	/*
		FormatValueBlock
	*/
	private static MFCL_SpecFormatValueBlock MFCL_CreateTAFormatValueBlock(SpecTagAccessSet hTagAccessSet,byte blkAddr, long initValue)
	{
		MFCL_SpecFormatValueBlock p = MFCL_SpecFormatValueBlock.Create_2();
		if(p!=null)
		{
			p.m_reqBlkAddr = blkAddr;
			p.m_reqInitValue = initValue;
			SpecTagAccessSet pSet = hTagAccessSet;
			if( pSet != null )
			pSet.AddTagAccess( p );
		}
		return p;
	}
	
	
	/**
	 * initValue is passed unchanged in the spec; the result is -1, -12 or the PICC_Access code.
	 */
	public int MFCL_FormatValueBlock(byte blkAddr, long initValue)
	{
		MFCL_SpecFormatValueBlock tagAccess = null;
		int iret = -1;

		if(m_reader == null)
			return iret;

		tagAccess = MFCL_CreateTAFormatValueBlock(null, blkAddr, initValue);
		if(tagAccess == null)
		return -12;

		iret = m_reader.PICC_Access( hTag.getTagHandle(),tagAccess);
		if( iret != 0 )
			return iret;
		
		return iret;
	}
	
	
	/*
		Restore
	*/
	private static MFCL_SpecRestore MFCL_CreateTARestore(SpecTagAccessSet hTagAccessSet, byte blkAddr)
	{
		MFCL_SpecRestore p = MFCL_SpecRestore.Create_2();
		if(p != null)
		{
			p.m_reqBlkAddr = blkAddr;
			SpecTagAccessSet pSet = hTagAccessSet;
			if( pSet != null )
			pSet.AddTagAccess( p );
		}
		return p;
	}
	
	
	/**
	 * Sends only the block address; returns -1 when not connected, -12 when the spec cannot be
	 * created, or the PICC_Access code.
	 */
	public int MFCL_Restore(byte blkAddr)
	{
		MFCL_SpecRestore tagAccess = null;
		int iret = -1;

		if(m_reader == null)
			return iret;

		tagAccess = MFCL_CreateTARestore(null, blkAddr);
		if(tagAccess == null)
			return -12;

		iret = m_reader.PICC_Access( hTag.getTagHandle(),tagAccess);
		if( iret != 0 )
			return iret;
		
		return iret;
	}
	
	/*
		Increment
	*/
	private static MFCL_SpecIncrement MFCL_CreateTAIncrement(SpecTagAccessSet hTagAccessSet, byte blkAddr, long val)
	{
		MFCL_SpecIncrement p = MFCL_SpecIncrement.Create_2();
		if(p != null)
		{
			p.m_reqBlkAddr = blkAddr;
			p.m_reqVal = val;
			SpecTagAccessSet pSet = hTagAccessSet;
			if( pSet != null )
			pSet.AddTagAccess( p );
		}
		return p;
	}
	
	
	/**
	 * val is passed unchanged; return codes are the same as MFCL_Restore.
	 */
	public int MFCL_Increment(byte blkAddr, long val)
	{
		MFCL_SpecIncrement tagAccess = null;
		int iret = -1;
		
		if(m_reader == null)
			return iret;
		
		tagAccess = MFCL_CreateTAIncrement(null, blkAddr, val);
		if(tagAccess == null)
			return -12;
		
		iret = m_reader.PICC_Access( hTag.getTagHandle(), tagAccess );
		if( iret != 0 )
			return iret;
		
		return iret;
	}
	
	
	
	/*
		Decrement
	*/
	private static MFCL_SpecDecrement MFCL_CreateTADecrement(SpecTagAccessSet hTagAccessSet, byte blkAddr, long val)
	{
		MFCL_SpecDecrement p = MFCL_SpecDecrement.Create_2();
		if(p != null)
		{
			p.m_reqBlkAddr = blkAddr;
			p.m_reqVal = val;
			SpecTagAccessSet pSet = hTagAccessSet;
			if( pSet != null)
			pSet.AddTagAccess( p );
		}
		return p;
	}
	
	
	
	/**
	 * Mirrors MFCL_Increment with a decrement spec and the same return codes.
	 */
	public int MFCL_Decrement(byte blkAddr, long val)
	{
		MFCL_SpecDecrement tagAccess = null;
		int iret = -1;

		if(m_reader == null)
			return iret;

		tagAccess = MFCL_CreateTADecrement(null, blkAddr, val);
		if(tagAccess == null)
			return -12;

		iret = m_reader.PICC_Access( hTag.getTagHandle(), tagAccess );
		if( iret != 0 )
			return iret;
		
		return iret;
	}
	
	
		/*
		 *  connect
		 */
		private static SpecConnPrmsMfclUltralight ULTRALIGHT_CreateConnectParam(byte[] uid)
		{
			// Copies a fixed 7 bytes of uid, so a shorter array makes arraycopy throw
			// IndexOutOfBoundsException.
			SpecConnPrmsMfclUltralight pConnParams = SpecConnPrmsMfclUltralight.Create();
			if (pConnParams != null)
			{
				System.arraycopy(uid, 0, pConnParams.m_uid, 0, 7);
			}
			return pConnParams;
		}
		
		/**
		 * Follows the same steps as MFCL_Connect: m_reader is set before PICC_Connect and cleared
		 * when it returns non-zero.
		 */
		public int ULTRALIGHT_Connect( ADReaderInterface hr, byte[] uid)
		{
			int iret = -1;
			SpecConnPrmsMfclUltralight conn_params = null;

			 conn_params=ULTRALIGHT_CreateConnectParam(uid);
			if( conn_params == null)
				return -12;
			
			m_reader = hr.GetReader();;
			iret = m_reader.PICC_Connect( conn_params, hTag );
			if( iret != 0 )
				m_reader = null;
			
			return iret;
		}
		
		
		/*
		 * ReadMultiplePages
		 */
		private static Ultralight_SpecReadMultiplePages ULTRALIGHT_CreateTAReadMultiplePages(SpecTagAccessSet hTagAccessSet, long pageStart, long pageNum)
		{
			Ultralight_SpecReadMultiplePages p = Ultralight_SpecReadMultiplePages.Create_2();
			if(p != null)
			{
				p.m_reqPageStart = pageStart;
				p.m_reqPageNum = pageNum;
				SpecTagAccessSet pSet = hTagAccessSet;
				if( pSet != null )
				    pSet.AddTagAccess( p );
			}
			return p;
		}
		
		
		/**
		 * Asks the response for up to databuf.length bytes and hands the count ReadData returns to
		 * NdkSupport.SetIntegerValue together with nSize.
		 */
		private static int ULTRALIGHT_ParseReadMultiplePagesResult(Ultralight_SpecReadMultiplePages tagAccess, byte[] databuf, Integer nSize )
		{
			Ultralight_SpecReadMultiplePages p = tagAccess;
			if( p == null )
				return -3;
			int mRead = p.m_respPageData.ReadData( databuf, databuf.length );
			NdkSupport.SetIntegerValue(nSize, mRead);
			return 0;
		}
		
		
		/**
		 * databuf should be large enough for pageNum pages. When PICC_Access fails, the buffer and
		 * nSize are left as they were and its code is returned.
		 */
		public int ULTRALIGHT_ReadMultiplePages(int pageStart, int pageNum, byte[] databuf, Integer nSize)
		{
			if(m_reader == null)
				return -1;
			
			Ultralight_SpecReadMultiplePages tagAccess = null;
			tagAccess = ULTRALIGHT_CreateTAReadMultiplePages(null, pageStart, pageNum);
			if(tagAccess == null) 
				return -12;
			
			int iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess);
			if (iret != 0)
				return iret;
			
			iret = ULTRALIGHT_ParseReadMultiplePagesResult( tagAccess, databuf, nSize );
			
			return iret;
		}
		
		/*
		 * WriteMultiplePages
		 */
		private static Ultralight_SpecWriteMultiplePages  ULTRALIGHT_CreateTAWriteMultiplePages( SpecTagAccessSet hTagAccessSet, long pageStart, long pageNum, byte[] databuf,  int bytesToWrite)
		{
			Ultralight_SpecWriteMultiplePages p = Ultralight_SpecWriteMultiplePages.Create_2();
			if(p != null)
			{
				p.m_reqPageStart = pageStart;
				p.m_reqPageNum = pageNum;
				// Only bytesToWrite bytes from the start of databuf are placed in the request;
				// pageStart and pageNum are passed as given.
				p.m_reqPageDataToWrite.WriteData( databuf, 0, bytesToWrite);
			}
			return p;
		}
		
		
		
		public int ULTRALIGHT_WriteMultiplePages( int pageStart, int pageNum, byte[] databuf, int bytesToWrite)
		{
			// The argument check runs before the connection check, so a null buffer or
			// bytesToWrite larger than databuf gives -3 even when no tag is connected.
			if( (databuf == null) || (databuf.length < bytesToWrite) )
				return -3;
			
			if(m_reader == null)
				return -1;
			
			Ultralight_SpecWriteMultiplePages tagAccess = null;
			tagAccess = ULTRALIGHT_CreateTAWriteMultiplePages( null, pageStart, pageNum, databuf, bytesToWrite);
			if( tagAccess == null )
				return -12;
			
			int iret = m_reader.PICC_Access( hTag.getTagHandle(), tagAccess );
			if( iret != 0 )
				return iret;
			
			return iret;
		}
	}
