package com.milerio.api;

import android.annotation.SuppressLint;

import com.milerio.reader.ADReader;
import com.milerio.spec.ISO15693TagDataReport;
import com.milerio.spec.SpecAIPInvenParamISO15693;
import com.milerio.spec.SpecConnPrmsISO15693;
import com.milerio.spec.SpecDestroy;
import com.milerio.spec.SpecDisableEAS;
import com.milerio.spec.SpecEASCheck;
import com.milerio.spec.SpecEnable64BitsPwd;
import com.milerio.spec.SpecEnableEAS;
import com.milerio.spec.SpecEnablePrivacy;
import com.milerio.spec.SpecGetNxpSysInfo;
import com.milerio.spec.SpecGetRandom;
import com.milerio.spec.SpecGetRandomAndSetPwd;
import com.milerio.spec.SpecGetSysInfor;
import com.milerio.spec.SpecIncrementCounter;
import com.milerio.spec.SpecInvenParamSet;
import com.milerio.spec.SpecLockAFI;
import com.milerio.spec.SpecLockDSFID;
import com.milerio.spec.SpecLockEAS;
import com.milerio.spec.SpecLockMultipleBlocks;
import com.milerio.spec.SpecLockPageProtection;
import com.milerio.spec.SpecLockPassword;
import com.milerio.spec.SpecPasswordProtect;
import com.milerio.spec.SpecPresetCounter;
import com.milerio.spec.SpecProtectPage;
import com.milerio.spec.SpecReadMultipleBlocks;
import com.milerio.spec.SpecReadSignature;
import com.milerio.spec.SpecReset;
import com.milerio.spec.SpecSetPassword;
import com.milerio.spec.SpecTagAccessSet;
import com.milerio.spec.SpecWriteAFI;
import com.milerio.spec.SpecWriteDSFID;
import com.milerio.spec.SpecWriteEASID;
import com.milerio.spec.SpecWriteMultipleBlocks;
import com.milerio.spec.SpecWritePassword;
import com.milerio.spec.TagOperateHandle;
import com.milerio.transport.NdkSupport;

/**
 * Wraps one ISO15693 tag connection. ISO15693_Connect stores the reader and fills hTag, and each
 * command method then builds one access object and sends it to that tag with PICC_Access. Return
 * codes are 0 on success, and otherwise either a reader error or a local negative code (-1 no
 * reader, -3 bad argument or handle, -6 object creation failed).
 */
public class ISO15693Interface
{
	private TagOperateHandle hTag = new TagOperateHandle();
	/**
	 * This is non-null only after a successful ISO15693_Connect, and methods that test it return
	 * -1 while it is null. Disconnect does not reset it.
	 */
	private ADReader m_reader = null;
	
	/*
	 * Create a ISO15693 inventory parameters.
	 * Param:
	 * [hInvenParamSpecList] Input, the handle of protocol inventory parameter specification list.
	 * [AntennaID] Input, indicate which antenna to be inventory, bit1 of this byte
	 *             mean antenna 1, bit2 mean antenna 2 etc.. bit value 1 means that the
	 *             antenna will be selected. If set it to 0xFF, all antennas will be
	 *             selected.
	 * [en_afi] Input, flag, enable or disable afi.
	 * [afi] Input, afi of tag will be inventoried, only tag which tag's afi 
	 *             value equ to afi parameter will be inventoried, This parameter 
	 *             is valid while en_afi is 1.
	 * [slot_type] Input, indicate the slot number of inventory.
	//    1 - use 1 slot.
	//  other value - use 16 slots.
	 * Return:
	 *      if Success return SpecAIPInvenParamISO15693 object handle,failure return NULL.
	 */
	static public SpecAIPInvenParamISO15693 ISO15693_CreateInvenParam(
			Object hInvenParamSpecList, 
	        byte AntennaID,
	        Boolean en_afi,
	        byte afi,
	        byte slot_type)
	{
		// The cast throws ClassCastException for an object of another type. Only a null list is
		// turned into a null return.
		SpecInvenParamSet pInvenParam = (SpecInvenParamSet)hInvenParamSpecList ;
		if(pInvenParam == null)
			return null;
	    
		
		SpecAIPInvenParamISO15693 iso15693param = SpecAIPInvenParamISO15693.create() ;
		if(iso15693param == null)
			return null ;
		
		//set protocol id
		iso15693param.m_aipType = 1L ;
		iso15693param.m_antID = AntennaID ;
		iso15693param.m_enableAFI = en_afi ;
		iso15693param.m_AFI = afi ;
		iso15693param.m_slotType = slot_type ;
		
		// The parameters are registered in the caller's list before being returned, so the caller
		// does not add them again.
		pInvenParam.AddAirProtocol(iso15693param) ;
		
		return iso15693param ;
	}
	
	
	/*
	 * Parse a tag data report object which related ISO15693 protocol
	 * Param:
	 * [hTagReport] Input, handle of tag data report to be parsed.
	 * [aip_id] Output, return command type
	 * [tag_id] Output, return tag type
	 * [ant_id] Output, return antenna id, indicate witch antenna 
	 *                       that read out the specify tag
	 * [dsfid] Output, the dsfid of the tag
	 * [uid] Output, the uid of the tag
	 * [uidLen] Output, the length of uid.
	 * Return:
	 *      If Success return 0, 
	 *   Otherwise return a nagtive value.
	 */
	static public int ISO15693_ParseTagDataReport(
			Object hTagReport,
	        Long aip_id, 
	        Long tag_id, 
	        Long ant_id,
	        Byte dsfid,
	        byte[] uid,
	        Integer uidLen)
	{
		ISO15693TagDataReport ptdr = null ;
		
		// instanceof is false both for null and for other report types, so both cases end in -3.
		if(hTagReport instanceof  ISO15693TagDataReport)
			ptdr = (ISO15693TagDataReport)hTagReport ;
		
		if(ptdr == null)
			return -3 ;
	    
		if(ptdr.m_AIPType != 1L)
			return -4;
	        
		// Outputs are boxed objects filled through NdkSupport, because assigning to a Java
		// parameter would never reach the caller. The callers must pass non-null holders for these
		// four.
		NdkSupport.SetLongValue(aip_id, ptdr.m_AIPType) ;
	    NdkSupport.SetLongValue(tag_id, ptdr.m_PICCType) ;
	    NdkSupport.SetLongValue(ant_id, ptdr.m_AntID) ;
	    NdkSupport.SetByteValue(dsfid, ptdr.m_dsfid) ;
	    
	    // At most 8 UID bytes are copied. A shorter uid array takes only its own length, so a
	    // 4-byte buffer gets the first 4 bytes and uidLen becomes 4. A null uid throws here, after
	    // the other outputs are already set.
	    int copyBytes = 8 ;
	    if(uid.length < copyBytes)
	        copyBytes = uid.length ;
	    
	    System.arraycopy(ptdr.m_uid, 0, uid, 0, copyBytes);
	    NdkSupport.SetIntegerValue(uidLen, copyBytes);
	    
	    
	    return 0;
	}
	
	
	/*
	 * Parse a tag data report object which related ISO15693 protocol
	 * Param:
	 * [hTagReport] Input, handle of tag data report to be parsed.
	 * [tagData] Output, if function success, it will save tag data.
	 * Return:
	 *      If Success return 0, 
	 *   Otherwise return a nagtive value.
	 */
	static public int ISO15693_ParseTagDataReport(Object hTagReport, ISO15693Tag tagData)
	{
		ISO15693TagDataReport ptdr = null ;
		ISO15693Tag ptd = tagData ;
		
		if(hTagReport instanceof  ISO15693TagDataReport)
			ptdr = (ISO15693TagDataReport)hTagReport ;
		
		if(ptdr == null)
			return -3;
	    
		if(ptdr.m_AIPType != 1L)
			return -4;

		// A null target is checked only after the report itself passes. A bad report therefore
		// gives -3 or -4 even when tagData is also null.
		if(ptd == null)
			return -26;

		ptd.aip_id = ptdr.m_AIPType ;
	 	ptd.tag_id = ptdr.m_PICCType ;
	    ptd.ant_id = ptdr.m_AntID ;
	    ptd.dsfid = ptdr.m_dsfid ;

		// Exactly 8 bytes are copied, so tagData.uid must have at least 8 elements or the loop
		// throws partway through.
		for(int i = 0 ; i < 8 ; i++)
			ptd.uid[i] = ptdr.m_uid[i] ;
	        
	    return 0;
	}
	
	/*
	 * Get tag type from tag id.
	 * Param:
	 * [picc_tid] Input, tag type.
	 * Return:
	 *   Return tag type name.
	 */
	static public String GetTagNameById(long picc_tid)
	{
		String tagtype ;
		// Ids 1 to 10 each map to one name, and the order of the tests does not matter because the
		// values are distinct. Any other id, including 0 and negative values, returns "Unknown
		// Tag", so the result is never null.
		if(picc_tid == 1L)
			tagtype = "NXP ICODE SLI" ;
		else if(picc_tid == 2L)
			tagtype = "Ti HF-I Plus" ;
		else if(picc_tid == 3L)
			tagtype = "ST M24LRxx" ;
		else if(picc_tid == 4L)
			tagtype = "Fujitsu MB89R118C" ;
		else if(picc_tid == 5L)
			tagtype = "ST M24LR64" ;
		else if(picc_tid == 6L)
			tagtype = "ST M24LR16E" ;
		else if(picc_tid == 7L)
			tagtype = "NXP ICODE SLIX" ;
		else if(picc_tid == 10L)
			tagtype = "NXP ICODE SLIX2" ;
		else if(picc_tid == 8L)
			tagtype = "Ti HF-I Standard" ;
		else if(picc_tid == 9L)
			tagtype = "Ti HF-I Pro" ;
		else
		{
			tagtype = "Unknown Tag";
		}

		return tagtype ;
	}
	

	/*------------------------------------------------------------------------
	 * Function: ISO15693_Connect 
	 * Description: 
	 * This interface uses for connecting with an ISO15693 tag.
	 * Parameters: 
	 * hr : ADReader instance handle.
	 * tagType : tag type which is connected.
	 * address_mode : 1: UID mode ;0: no uid mode.
	 * uid :  the data size is 8 bytes.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int ISO15693_Connect(
			ADReaderInterface hr, 
			long tagType,
			byte address_mode,
			byte[] uid)
	{
		// A null reader gives 4, a positive code. Callers that look only for negative results will
		// not see this failure.
		if(hr == null)
			return 4;
		
		SpecConnPrmsISO15693 conn_params = null ;
		// The uid is read only when address_mode is nonzero, and then it must hold at least 8
		// bytes.
		conn_params = ISO15693_CreateConnectParam(tagType, address_mode, uid) ;
		if (conn_params == null)
			return -6;
		
		// The reader is stored before connecting so that PICC_Connect runs on it. It is cleared on
		// failure, so the methods that test m_reader return -1 instead of using a connection that
		// never opened.
		m_reader = hr.GetReader() ;
		// hTag is the handle object that every later access call reads through getTagHandle(). It
		// belongs to this instance and is reused on each connect.
		int iret = m_reader.PICC_Connect(conn_params, hTag) ;
		if (iret != 0)
			m_reader = null ;
		
		return iret ;
	}
	
    
	/*------------------------------------------------------------------------
	 * Function: ISO15693_Disconnect 
	 * Description: 
	 * This interface uses for disconnecting with an ISO15693 tag.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int ISO15693_Disconnect()
	{		
		// Calling this without a prior successful connect counts as success and sends nothing.
		if(m_reader == null)
			return 0 ;
		
		int iret = m_reader.PICC_DisConnect(hTag.getTagHandle()) ;
		// The tag handle is cleared only when the reader reports success, so on failure the old
		// handle is kept for another attempt. m_reader is left set either way.
		if(iret == 0)
			hTag.setTagHandle(null);
		
		return iret ;
	}
	
	/*------------------------------------------------------------------------
	 * Function: ISO15693_GetSystemInfo 
	 * Description: 
	 * This interface uses for getting ISO15693 tag infomation.
	 * Parameters: 
	 * uid : tag UID
	 * dsfid : tag info
	 * afi : tag info
	 * blkSize : tag info
	 * numOfBloks : tag info
	 * icRef : tag info
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	@SuppressLint("UseValueOf")
	public int ISO15693_GetSystemInfo(
			byte[] uid, 
			byte[] dsfid,
			byte[] afi,
			long[] blkSize,
			long[] numOfBloks,
			byte[] icRef) 
	{
		int iret = 0 ;
		
		// new is used here instead of valueOf so that each holder is a distinct object and not a
		// shared cached instance. That is also why the lint warning is suppressed. The boxed
		// overload fills these holders, and the results are then moved into the caller's arrays.
		Byte dsfidHolder = new Byte((byte)0) ;
		Byte afiHolder = new Byte((byte)0) ;
		Long blkSizeHolder = new Long(0) ;
		Long numOfBloksHolder = new Long(0) ;
		Byte icRefHolder = new Byte((byte)0) ;
		
		iret = ISO15693_GetSystemInfo(
				uid,
				dsfidHolder,
				afiHolder,
				blkSizeHolder,
				numOfBloksHolder,
				icRefHolder) ;
		
		// The caller's arrays are written only on success, and each must then be non-null with at
		// least one element. On failure they keep their previous contents.
		if(iret == 0)
		{
			dsfid[0] = dsfidHolder ;
			afi[0] = afiHolder ;
			blkSize[0] = blkSizeHolder ;
			numOfBloks[0] = numOfBloksHolder ;
			icRef[0] = icRefHolder ;
		}
		
		return iret ;
	}

    /**
     * Any output may be null to skip it. The uid takes up to 8 bytes, and a shorter array receives
     * only the leading bytes.
     */
    public int ISO15693_GetSystemInfo(
        byte[] uid,      //8 bytes
        Byte dsfid,
        Byte afi,
        Long blkSize,
        Long numOfBloks,
        Byte icRef)
    {
    	if(m_reader == null)
    		return -1 ;
    	
        SpecGetSysInfor tagAccess = null;

        // Passing null for the set means the access object is not queued anywhere and is sent on
        // its own below.
        tagAccess = ISO15693_CreateTAGetTagInfor(null) ;
        if(tagAccess == null)
            return -6 ;

        int iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
        // The reader's own error code is passed through unchanged. The response is parsed only
        // after the access succeeds.
        if(iret != 0)
            return iret ;

        iret = ISO15693_ParseGetSystemInfoResult(tagAccess, uid, dsfid, afi, blkSize, numOfBloks, icRef) ;

        return iret ;
    }
	
    
	/*------------------------------------------------------------------------
	 * Function: ISO15693_ReadMultiBlocks 
	 * Description: 
	 * This interface uses for reading multi blocks of an ISO15693 tag.
	 * Parameters: 
	 * readSecSta : 1 is read security status ; 0 is read nonsecurity status
	 * blkAddr : first block address
	 * numOfBlksToRead : how many blocks to read
	 * numOfBlksRead : return how many blocks were read
	 * bufBlocks : store blocks info
	 * bytesBlkDatRead : store bytes read from the tag
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
    public int ISO15693_ReadMultiBlocks(
        boolean readSecSta, int blkAddr, int numOfBlksToRead,
        Integer numOfBlksRead,
        byte[] bufBlocks,
        Long bytesBlkDatRead)
    {
    	if(m_reader == null)
    		return -1 ;
    	
        SpecReadMultipleBlocks tagAccess = null ;
        int iret = 0 ;

        tagAccess = ISO15693_CreateTAReadMultipleBlocks(null, readSecSta, blkAddr, numOfBlksToRead) ;
        if(tagAccess == null)
            return -6 ;

        iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
        if(iret != 0)
            return iret ;

        // nCopy goes in as the buffer's capacity and comes back as the byte count the parse step
        // actually read, which is what bytesBlkDatRead receives. For example, a 64-byte buffer and
        // 16 bytes returned by the tag go in as 64 and come out as 16.
        Long nCopy = new Long(bufBlocks.length) ;
        iret = ISO15693_ParseReadMultiBlocksResult(tagAccess, numOfBlksRead, bufBlocks, nCopy) ;

        // numOfBlksRead and bytesBlkDatRead may be null. bufBlocks may not, since its length sets
        // the read limit.
        if(bytesBlkDatRead != null)
            NdkSupport.SetLongValue(bytesBlkDatRead, nCopy) ;

        return iret ;
    }
	
    
	/*------------------------------------------------------------------------
	 * Function: ISO15693_WriteMultipleBlocks 
	 * Description: 
	 * This interface uses for writing multi blocks of an ISO15693 tag.
	 * Parameters: 
	 * blkAddr : first block address
	 * numOfBlks : blocks number to write
	 * newBlksData : write data
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
    public int ISO15693_WriteMultipleBlocks(
        int blkAddr, int numOfBlks, byte[] newBlksData)
    {
    	if(m_reader == null)
    		return -1 ;
    	
        SpecWriteMultipleBlocks tagAccess = null ;

        // The whole array is sent as block data. numOfBlks is passed as given and is not checked
        // against the array length.
        tagAccess = ISO15693_CreateTAWriteMultipleBlocks(null, blkAddr, numOfBlks, newBlksData, newBlksData.length) ;
        if(tagAccess == null)
            return -6 ;

        int iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
        if(iret != 0)
            return iret ;

        // Reaching this line means the access returned 0, so this equals returning iret.
        return 0 ;
    }
    
    
    /**
     * Every CreateTA helper follows one pattern. It creates the access object, fills its request
     * fields, and adds it to hTagAccessSet only when a set is given. The public methods pass null
     * so that each command is sent alone, and a null return means creation failed, which callers
     * report as -6.
     */
    private static SpecWriteMultipleBlocks ISO15693_CreateTAWriteMultipleBlocks(
        SpecTagAccessSet hTagAccessSet,
        int blkAddr, int numOfBlks, byte[] newBlksData, int bytesToWrite)
    {
        SpecWriteMultipleBlocks p = null ;

        p = SpecWriteMultipleBlocks.Create_2() ;
        if(p != null)
        {
            p.m_reqStartBlock = blkAddr ;
            p.m_reqNumOfBlockToWrite = numOfBlks ;
            p.m_reqBlocksData.WriteData(newBlksData, 0, bytesToWrite) ;
            SpecTagAccessSet pSet = hTagAccessSet;
            if(pSet != null)
                pSet.AddTagAccess(p) ;
        }

        return p ;
    }
    
    private static int ISO15693_ParseReadMultiBlocksResult(
        SpecReadMultipleBlocks tagAccess,
        Integer numOfBlksRead,
        byte[] bufBlocks,
        Long nSize)
    {
    	SpecReadMultipleBlocks p = tagAccess ;
        if(p == null)
            return -3;

        // The block count is optional. The data copy below runs whether or not it is requested.
        if(numOfBlksRead != null)
            NdkSupport.SetIntegerValue(numOfBlksRead, p.m_respNumRead) ;

        // ReadData is limited to the capacity passed in nSize, and its return value then
        // overwrites nSize. The same Long carries the limit in and the result out.
        NdkSupport.SetLongValue(nSize, p.m_respBlocksData.ReadData(bufBlocks, nSize.intValue())) ;

        return 0 ;
    }


    private static SpecReadMultipleBlocks ISO15693_CreateTAReadMultipleBlocks(
        SpecTagAccessSet hTagAccessSet, 
        boolean readSecSta, int blkAddr, int numOfBlksToRead)
    {
        SpecReadMultipleBlocks p = SpecReadMultipleBlocks.Create_2();
        if(p != null)
        {
            p.m_reqReadSecSta = readSecSta ;
            p.m_reqStartAddr = blkAddr ;
            p.m_reqNumBlkToRead = numOfBlksToRead ;
            SpecTagAccessSet pSet = hTagAccessSet ;
            if(pSet != null)
                pSet.AddTagAccess(p) ;
        }

        return p ;
    }
    
    private static int ISO15693_ParseGetSystemInfoResult(
        SpecGetSysInfor tagAccess,
        byte[] uid,
        Byte dsfid,
        Byte afi,
        Long blkSize,
        Long numOfBloks,
        Byte icRef)
    {
        SpecGetSysInfor p = tagAccess;

        if(p == null)
            return -3;

        // Any exception while copying the response is reported as -34. Outputs written before the
        // exception keep their new values, so on -34 some outputs may already be filled.
        try
        {
            if(uid != null)
            {
                // The copy is capped at 8 bytes, so a longer uid array keeps its extra elements
                // unchanged.
                int byCpy = 8;
                if(uid.length < byCpy)
                    byCpy = uid.length;

                System.arraycopy(p.m_respUID, 0, uid, 0, byCpy);
            }
            if(dsfid != null)
                NdkSupport.SetByteValue(dsfid, p.m_respDSFID) ;

            if(afi != null)
                NdkSupport.SetByteValue(afi, p.m_respAFI) ;

            if(blkSize != null)
            {
            	// The block size is stored as a signed value, so a negative reading is moved into
            	// 0..255 by adding 256. For example, -1 becomes 255, -128 becomes 128, and 0..127
            	// stay as they are.
            	long blksize_tmp = p.m_respSizeOfBlock ;
            	if(blksize_tmp < 0)
            		blksize_tmp += 256 ;
                NdkSupport.SetLongValue(blkSize, blksize_tmp) ;
            }
            if(numOfBloks != null)
                NdkSupport.SetLongValue(numOfBloks, p.m_respTotalBlockNum) ;

            if(icRef != null)
                NdkSupport.SetByteValue(icRef, p.m_respICRef) ;
        }
        catch(Exception e)
        {
            return -34 ;
        }


        return 0;
    }
	
    private static SpecConnPrmsISO15693 ISO15693_CreateConnectParam(long tagtype, 
			byte address_mode,
			byte[] uid)
    {
    	SpecConnPrmsISO15693 pConnParam = SpecConnPrmsISO15693.Create() ;
    	if(pConnParam == null)
    		return null ;
    	
    	pConnParam.m_TagId = tagtype ;
    	pConnParam.m_AddrMode = address_mode ;
    	// The UID is used only in addressed mode (address_mode nonzero). Exactly 8 bytes are
    	// copied, so a non-null uid shorter than 8 throws. With mode 0, or with a null uid, m_UID
    	// is left as created.
    	if(address_mode != 0 && uid != null )
    		System.arraycopy(uid, 0, pConnParam.m_UID, 0, 8);
		
		return pConnParam ;
    }
    
    /**
     * Unlike the other builders this one is public, so it can be used to queue a system-info
     * request in an access set built outside this class.
     */
    public static SpecGetSysInfor ISO15693_CreateTAGetTagInfor(SpecTagAccessSet hTagAccessSet)
    {
        SpecGetSysInfor p = null;

        p = SpecGetSysInfor.Create_2();
        if(p != null)
        {
            SpecTagAccessSet pSet = hTagAccessSet ;
            if(pSet != null)
                pSet.AddTagAccess(p);
        }

        return p;
    }
    
    
    
    /*------------------------------------------------------------------------
	 * Function: ISO15693_LockMultipleBlocks 
	 * Description: 
	 * This interface uses for locking multi blocks of an ISO15693 tag.
	 * Parameters: 
	 * blkAddr : first block address
	 * numOfBlks : blocks number to lock
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int ISO15693_LockMultipleBlocks(int blkAddr, int numOfBlks)
	{
		if(m_reader == null)
    		return -1 ;
    	
		SpecLockMultipleBlocks tagAccess = null ;
		int iret = 0 ;
		
		// Block address and count are passed as given. No range check is made on this side.
		tagAccess = ISO15693_CreateTALockMultipleBlocks(null, blkAddr, numOfBlks) ;
		if(tagAccess == null)
			return -6 ;
		
		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
		if(iret != 0)
			return iret ;
		
		return 0 ;
	}
	    
    private static SpecLockMultipleBlocks ISO15693_CreateTALockMultipleBlocks(
    	SpecTagAccessSet hTagAccessSet,
    	int blkAddr,
    	int numOfBlks)
    {
    	SpecLockMultipleBlocks p = SpecLockMultipleBlocks.Create_2() ;
    	if(p != null)
    	{
    		p.m_reqStartBlock = blkAddr ;
    		p.m_reqNumOfBlock = numOfBlks ;
    		SpecTagAccessSet pSet = hTagAccessSet ;
    		if(pSet != null)
    			pSet.AddTagAccess(p) ;
    	}
    	
    	return p ;
    }
    
    
    /*------------------------------------------------------------------------
	 * Function: ISO15693_WriteDSFID 
	 * Description: 
	 * This interface uses for writing DSFID of an ISO15693 tag.
	 * Parameters: 
	 * dsfid : write DSFID
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
    public int ISO15693_WriteDSFID(byte dsfid)
    {
    	if(m_reader == null)
    		return -1 ;
    	
    	int iret = -1 ;
    	SpecWriteDSFID tagAccess = null ;
    	
    	// The DSFID byte is sent as given. All 256 values go through unchanged.
    	tagAccess = ISO15693_CreateTAWriteDSFID(null, dsfid) ;
    	if(tagAccess == null)
    		return -6 ;
    	
    	iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
    	return iret;
    }
    
    private static SpecWriteDSFID ISO15693_CreateTAWriteDSFID(
    	SpecTagAccessSet hTagAccessSet, 
    	byte dsfid)
    {
    	SpecWriteDSFID p = SpecWriteDSFID.Create_2() ;
    	if(p != null)
    	{
    		p.m_DSFID = dsfid ;
    		SpecTagAccessSet pSet = hTagAccessSet ;
    		if(pSet != null)
    			pSet.AddTagAccess(p) ;
    	}
    	
    	return p ;
    }
	
    
    
    /*------------------------------------------------------------------------
	 * Function: ISO15693_LockDSFID 
	 * Description: 
	 * This interface uses for locking DSFID of an ISO15693 tag.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
    public int ISO15693_LockDSFID()
    {
    	if(m_reader == null)
    		return -1 ;
    	
    	SpecLockDSFID tagAccess = null ;
    	tagAccess = ISO15693_CreateTALockDSFID(null) ;
    	if(tagAccess == null)
    		return -6 ;
    	
    	int iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
    	return iret;
    }

    private static SpecLockDSFID ISO15693_CreateTALockDSFID(
    	SpecTagAccessSet hTagAccessSet)
    {
    	SpecLockDSFID p = SpecLockDSFID.Create_2() ;
    	if(p != null)
    	{
    		SpecTagAccessSet pSet = hTagAccessSet ;
    		if(pSet != null)
    			pSet.AddTagAccess(p) ;
    	}
    	
    	return p ;
    }
    
    
    /*------------------------------------------------------------------------
	 * Function: ISO15693_WriteAFI 
	 * Description: 
	 * This interface uses for writing AFI of an ISO15693 tag.
	 * Parameters: 
	 * afi : write AFI
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
    public int ISO15693_WriteAFI(byte afi)
    {
    	if(m_reader == null)
    		return -1 ;
    	
    	SpecWriteAFI tagAccess = null ;
    	tagAccess = ISO15693_CreateTAWriteAFI(null, afi) ;
    	if(tagAccess == null)
    		return -6 ;
    	
    	int iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
    	return iret ;
    }
    
    private static SpecWriteAFI ISO15693_CreateTAWriteAFI(
    	SpecTagAccessSet hTagAccessSet, 
    	byte afi)
    {
    	SpecWriteAFI p = SpecWriteAFI.Create_2() ;
    	if(p != null)
    	{
    		p.m_AFI = afi ;
    		SpecTagAccessSet pSet = hTagAccessSet ;
    		if(pSet != null)
    			pSet.AddTagAccess(p) ;
    	}
    	
    	return p ;
    }
    
    
    /*------------------------------------------------------------------------
	 * Function: ISO15693_LockAFI 
	 * Description: 
	 * This interface uses for locking AFI of an ISO15693 tag.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
    public int ISO15693_LockAFI()
    {
    	if(m_reader == null)
    		return -1 ;
    	
    	SpecLockAFI tagAccess = null ;
    	tagAccess = ISO15693_CreateTALockAFI(null) ;
    	if(tagAccess == null)
    		return -6;
    	
    	int iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
    	return iret ;
    }
    
    private static SpecLockAFI ISO15693_CreateTALockAFI(
    	SpecTagAccessSet hTagAccessSet)
    {
    	SpecLockAFI p = SpecLockAFI.Create_2() ;
    	if(p != null)
    	{
    		SpecTagAccessSet pSet = hTagAccessSet ;
    		if(pSet != null)
    			pSet.AddTagAccess(p) ;
    	}
    	
    	return p ;
    }

    
    
    
	/*-----------------------------
	 * NXP ICODE SLI Commands
	 */
	 
	 /*------------------------------------------------------------------------
	 * Function: NXPICODESLI_EableEAS 
	 * Description: 
	 * This interface uses for enabling EAS(Electronic Article Surveillance) of 
	 * an ISO15693 tag.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
    public int NXPICODESLI_EableEAS()
    {
    	if(m_reader == null)
    		return -1 ;
    	
    	SpecEnableEAS tagAccess = null ;
    	tagAccess = NXPICODESLI_CreateTAEableEAS(null) ;
    	if(tagAccess == null)
    		return -6 ;
    	
    	int iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
    	return iret ;
    }
    
    private static SpecEnableEAS NXPICODESLI_CreateTAEableEAS(
    	SpecTagAccessSet hTagAccessSet)
    {
    	SpecEnableEAS p = SpecEnableEAS.Create_2() ;
    	if(p != null)
    	{
    		SpecTagAccessSet pSet = hTagAccessSet ;
    		if(pSet != null)
    			pSet.AddTagAccess(p) ;
    	}
    	
    	return p ;
    }
    
    
    
    /*------------------------------------------------------------------------
	 * Function: NXPICODESLI_DisableEAS 
	 * Description: 
	 * This interface uses for disabling EAS(Electronic Article Surveillance) of 
	 * an ISO15693 tag.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
    public int NXPICODESLI_DisableEAS()
    {
    	if(m_reader == null)
    		return -1 ;
    	
    	SpecDisableEAS tagAccess = null ;
    	tagAccess = NXPICODESLI_CreateTADisableEAS(null) ;
    	if(tagAccess == null)
    		return -6 ;
    	
    	int iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
    	return iret ;
    }
    
    private static SpecDisableEAS NXPICODESLI_CreateTADisableEAS(
    	SpecTagAccessSet hTagAccessSet)
    {
    	SpecDisableEAS p = SpecDisableEAS.Create_2() ;
    	if(p != null)
    	{
    		SpecTagAccessSet pSet = hTagAccessSet ;
    		if(pSet != null)
    			pSet.AddTagAccess(p) ;
    	}
    	
    	return p ;
    }
    
    
    
    /*------------------------------------------------------------------------
	 * Function: NXPICODESLI_LockEAS 
	 * Description: 
	 * This interface uses for Locking EAS(Electronic Article Surveillance) 
	 * Configuration.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
    public int NXPICODESLI_LockEAS()
    {
    	if(m_reader == null)
    		return -1 ;
    	
    	SpecLockEAS tagAccess = null ;
    	tagAccess = NXPICODESLI_CreateTALockEAS(null) ;
    	if(tagAccess == null)
    		return -6 ;
    	
    	int iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
    	return iret ;
    }
    
    private static SpecLockEAS NXPICODESLI_CreateTALockEAS(
    	SpecTagAccessSet hTagAccessSet)
    {
    	SpecLockEAS p = SpecLockEAS.Create_2() ;
    	if(p != null)
    	{
    		SpecTagAccessSet pSet = hTagAccessSet ;
    		if(pSet != null)
    			pSet.AddTagAccess(p) ;
    	}
    	
    	return p ;
    }
    
    
    
    /*------------------------------------------------------------------------
	 * Function: NXPICODESLI_EASCheck 
	 * Description: 
	 * This interface uses for checking EAS(Electronic Article Surveillance) 
	 * Configuration.
	 * Parameters: 
	 * EASFlag : EAS check result
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
    public int NXPICODESLI_EASCheck(Byte EASFlag)
    {
    	if(m_reader == null)
    		return -1 ;
    	
    	SpecEASCheck tagAccess = null ;
    	int iret = 0 ;
    	
    	tagAccess = NXPICODESLI_CreateTAEASCheck(null) ;
    	if(tagAccess == null)
    		return -6;
    	
    	iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
    	if(iret != 0)
    		return iret ;
    	
    	// The response is parsed only after a successful access. EASFlag may be null, in which
    	// case the command still runs but nothing is reported.
    	iret = NXPICODESLI_ParseEASCheckResult(tagAccess, EASFlag) ;
    	return iret ;
    }
    
    private static SpecEASCheck NXPICODESLI_CreateTAEASCheck(
    	SpecTagAccessSet hTagAccessSet)
    {
    	SpecEASCheck p = SpecEASCheck.Create_2() ;
    	if(p != null)
    	{
    		SpecTagAccessSet pSet = hTagAccessSet ;
    		if(pSet != null)
    			pSet.AddTagAccess(p) ;
    	}
    	
    	return p ;
    }
    
    private static int NXPICODESLI_ParseEASCheckResult(
    	SpecEASCheck tagAccess,
    	Byte EASFlag)
    {
    	
    	SpecEASCheck p = tagAccess ;
    	if(p == null)
    		return -3;
    	
    	// The flag is optional. With null, the check still returns 0.
    	if(EASFlag != null)
    		NdkSupport.SetByteValue(EASFlag, p.m_respFlag) ;
    	
    	return 0;
    }
    
    
    
    /*------------------------------------------------------------------------
	 * Function: NXPICODESLI_GetRandomNum 
	 * Description: 
	 * This interface uses for getting random number.
	 * Returns:
	 * [random] return random number.
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
    public int NXPICODESLI_GetRandomNum(int[] random)
    {
    	if(m_reader == null)
    		return -1 ;
    	
    	int iret = -1 ;
    	SpecGetRandom tagAccess = null ;
    	
    	tagAccess = NXPICODESLI_CreateTAGetRandaom(null) ;
    	if(tagAccess == null)
    		return -6;
    	
    	iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
    	if(iret != 0)
    		return iret ;
    	
    	// The random value is read from the response only when the access returned 0.
    	iret = NXPICODESLI_ParseGetRandomResult(tagAccess, random) ;
    	return iret ;
    }
    
    private static SpecGetRandom NXPICODESLI_CreateTAGetRandaom(
    	SpecTagAccessSet hTagAccessSet)
    {
    	SpecGetRandom p = SpecGetRandom.Create_2() ;
    	if(p != null)
    	{
    		SpecTagAccessSet pSet = hTagAccessSet ;
    		if(pSet != null)
    			pSet.AddTagAccess(p) ;
    	}
    	
    	return p ;
    }
    
    private static int NXPICODESLI_ParseGetRandomResult(
    	SpecGetRandom tagAccess,
    	int[] random)
    {
    	SpecGetRandom p = tagAccess ;
    	if(p == null)
    		return -3;
    	
    	// random must have at least one element or the call returns -34. That check happens after
    	// the command has already run on the tag, so the random value is lost.
    	if(random != null && random.length >= 1)
    		random[0] = p.m_respRandom ;
    	else
    		return -34 ;
    	
    	return 0;
    }
    
    
    
    /*------------------------------------------------------------------------
	 * Function: NXPICODESLI_SetPassword 
	 * Description: 
	 * This interface uses for setting password if the password has been randomly
	 * generated.
	 * Parameters: 
	 * pwdNo : which password to be set
	 * random : random generated by NXPICODESLI_GetRandomNum function
	 * pwd : password to be set
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int NXPICODESLI_SetPassword(byte pwdNo, int random, long pwd)
	{
		if(m_reader == null)
			return -1 ;
		
		int iret = -1 ;
		SpecSetPassword tagAccess = null ;
		
		// Only password number 0x10 is accepted. Any other value returns -3 before anything is
		// built or sent.
		if(pwdNo != 0x10)
			return -3 ;
		
		// random is expected to come from NXPICODESLI_GetRandomNum and is passed through as given.
		tagAccess = NXPICODESLI_CreateTASetPassword(null, pwdNo, random, pwd) ;
		if(tagAccess == null)
			return -6;
		
		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
		return iret ;
	}
	
	private static SpecSetPassword NXPICODESLI_CreateTASetPassword(
		SpecTagAccessSet hTagAccessSet, 
		byte pwdNo,
		int random,
		long pwd)
	{
		SpecSetPassword p = SpecSetPassword.Create_2() ;
		if(p != null)
		{
			p.m_reqPwd = pwd ;
			p.m_reqPwdNo = pwdNo ;
			p.m_reqRandom = random ;
			SpecTagAccessSet pSet = hTagAccessSet ;
			if(pSet != null)
				pSet.AddTagAccess(p) ;
		}
		
		return p ;
	}
	
	
	
	/*------------------------------------------------------------------------
	 * Function: NXPICODESLI_WritePassword 
	 * Description: 
	 * This interface uses for writing new password.
	 * Parameters: 
	 * pwdNo : which password to be write.
	 * pwd : password to be write.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int NXPICODESLI_WritePassword(byte pwdNo, long pwd)
	{
		if(m_reader == null)
			return -1 ;
		
		int iret = -1 ;
		SpecWritePassword tagAccess = null ;
		
		// pwdNo is not checked here and goes to the tag as given, unlike in
		// NXPICODESLI_SetPassword.
		tagAccess = NXPICODESLI_CreateTAWritePassword(null, pwdNo, pwd) ;
		if(tagAccess == null)
			return -6;
		
		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
		return iret ;
	}
	
	private static SpecWritePassword NXPICODESLI_CreateTAWritePassword(
		SpecTagAccessSet hTagAccessSet,
		byte pwdNo,
		long pwd)
	{
		SpecWritePassword p = SpecWritePassword.Create_2() ;
		if(p != null)
		{
			p.m_reqPwd = pwd ;
			p.m_reqPwdNo = pwdNo ;
			SpecTagAccessSet pSet = hTagAccessSet ;
			if(pSet != null)
				pSet.AddTagAccess(p) ;
		}
		
		return p ;
	}
	
	
	
	/*------------------------------------------------------------------------
	 * Function: NXPICODESLI_LockPassword 
	 * Description: 
	 * Protect a password from further modifications
	 * Parameters: 
	 * pwdNo : which password to be locked.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int NXPICODESLI_LockPassword(byte pwdNo)
	{
		if(m_reader == null)
			return -1 ;
		
		int iret = -1 ;
		SpecLockPassword tagAccess = null ;
		
		tagAccess = NXPICODESLI_CreateTALockPassword(null, pwdNo) ;
		if(tagAccess == null)
			return -6;
		
		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
		return iret ;
	}
	
	private static SpecLockPassword NXPICODESLI_CreateTALockPassword(
		SpecTagAccessSet hTagAccessSet ,
		byte pwdNo)
	{
		SpecLockPassword p = SpecLockPassword.Create_2() ;
		if(p != null)
		{
			p.m_reqPwdNo = pwdNo ;
			SpecTagAccessSet pSet = hTagAccessSet ;
			if(pSet != null)
				pSet.AddTagAccess(p) ;
		}
		
		return p ;
	}
	
	
	
	/*------------------------------------------------------------------------
	 * Function: NXPICODESLI_PasswordProtect 
	 * Description: 
	 * The command changes the configuration of password protection mode of 
	 * the tag addressed
	 * Parameters: 
	 * bandType : 0 - the writeEAS command is password protected
	 *            1 - the EAS alarm command and the ReadEAS command are password protected
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int NXPICODESLI_PasswordProtect(byte bandType)
	{
		if(m_reader == null)
			return -1 ;
		
		int iret = -1 ;
		SpecPasswordProtect tagAccess = null ;
		
		// Only 0 and 1 are valid. Other values return -3 without contacting the tag.
		if(bandType != 0 && bandType != 1)
			return -3 ;
		
		tagAccess = NXPICODESLI_CreateTAPasswordProtect(null, bandType) ;
		if(tagAccess == null)
			return -6 ;
		
		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
		return iret ;
	}
	
	private static SpecPasswordProtect NXPICODESLI_CreateTAPasswordProtect(
		SpecTagAccessSet hTagAccessSet,
		byte bandType)
	{
		SpecPasswordProtect p = SpecPasswordProtect.Create_2() ;
		if(p != null)
		{
			p.m_reqBandType = bandType ;
			SpecTagAccessSet pSet = hTagAccessSet ;
			if(pSet != null)
				pSet.AddTagAccess(p) ;
		}
		
		return p ;
	}
	
	
	
	/*------------------------------------------------------------------------
	 * Function: NXPICODESLI_GetRandomAndSetPassword 
	 * Description: 
	 * This interface uses for directly setting password to randomly generated
	 * value.
	 * Parameters: 
	 * pwdNo : which password to be set
	 * pwd : password to be set
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int NXPICODESLI_GetRandomAndSetPassword(byte pwdNo, long pwd)
	{
		if(m_reader == null)
			return -1 ;
		
		int iret = -1 ;
		SpecGetRandomAndSetPwd tagAccess = null ;
		
		tagAccess = NXPICODESLI_CreateTAGetRandomAndSetPassword(null, pwdNo, pwd) ;
		if(tagAccess == null)
			return -6 ;
		
		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
		return iret ;
	}
	
	private static SpecGetRandomAndSetPwd NXPICODESLI_CreateTAGetRandomAndSetPassword(
		SpecTagAccessSet hTagAccessSet,
		byte pwdNo,
		long pwd)
	{
		SpecGetRandomAndSetPwd p = SpecGetRandomAndSetPwd.Create_2() ;
		if(p != null)
		{
			p.m_reqPwd = pwd ;
			p.m_reqPwdNo = pwdNo ;
			SpecTagAccessSet pSet = hTagAccessSet ;
			if(pSet != null)
				pSet.AddTagAccess(p) ;
		}
		
		return p ;
	}
	
	
	
	/*------------------------------------------------------------------------
	 * Function: NXPICODESLI_WriteEASID 
	 * Description: 
	 * This interface uses for writing EASID of an ISO15693 tag.
	 * Parameters: 
	 * EASID : EASID to be write.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int NXPICODESLI_WriteEASID(int EASID)
	{
		if(m_reader == null)
			return -1 ;
		
		int iret = -1 ;
		SpecWriteEASID tagAccess = null ;
		
		tagAccess = NXPICODESLI_CreateTAWriteEASID(null, EASID) ;
		if(tagAccess == null)
			return -6 ;
		
		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
		return iret ;
	}
	
	private static SpecWriteEASID NXPICODESLI_CreateTAWriteEASID(
		SpecTagAccessSet hTagAccessSet ,
		int EASID)
	{
		SpecWriteEASID p = SpecWriteEASID.Create_2() ;
		if(p != null)
		{
			p.m_reqEASID = EASID ;
			SpecTagAccessSet pSet = hTagAccessSet ;
			if(pSet != null)
				pSet.AddTagAccess(p) ;
		}
		
		return p ;
	}
	
	
	
	
	/*-----------------------------
	 * NXP ICODE SLIX Commands
	 */
	 
	 
	 /*------------------------------------------------------------------------
	 * Function: NXPICODESLI_GetNxpSysInfo 
	 * Description: 
	 * This interface uses for getting ISO15693 tag infomation.
	 * Parameters: 
	 * PPPointer : 
	 * PPConditions : 
	 * lockBits :
	 * featureFlags :
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int NXPICODESLI_GetNxpSysInfo(
		byte[] PPPointer,
		byte[] PPConditions,
		byte[] lockBits,
		long[] featureFlags)
	{
		if(m_reader == null)
			return -1 ;
		
		int iret = -1 ;
		
		SpecGetNxpSysInfo tagAccess = null ;
		tagAccess = NXPICODESLI_CreateTAGetNxpSysInfo(null) ;
		if(tagAccess == null)
			return -6;
		
		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
		if(iret != 0)
			return iret ;
		
		// The outputs are filled only after a successful access. Each of them may be null to skip
		// it.
		iret = NXPICODESLI_ParseGetNxpSysInfoResult(tagAccess, PPPointer, PPConditions, lockBits, featureFlags) ;
		return iret ;
	}
	
	private static SpecGetNxpSysInfo NXPICODESLI_CreateTAGetNxpSysInfo(
		SpecTagAccessSet hTagAccessSet)
	{
		SpecGetNxpSysInfo p = SpecGetNxpSysInfo.Create_2() ;
		if(p != null)
		{
			SpecTagAccessSet pSet = hTagAccessSet ;
			if(pSet != null)
				pSet.AddTagAccess(p) ;
		}
		
		return p ;
	}
	
	private static int NXPICODESLI_ParseGetNxpSysInfoResult(
		SpecGetNxpSysInfo tagAccess,
		byte[] PPPointer,
		byte[] PPConditions,
		byte[] lockBits,
		long[] featureFlags)
	{
		SpecGetNxpSysInfo p = tagAccess ;
		if(p == null)
			return -3;
		
		// Each byte output is written only when it is non-null with at least one element.
		// Otherwise it is skipped silently, and 0 is still returned.
		if(PPPointer != null && PPPointer.length >= 1)
			PPPointer[0] = p.m_respPPPointer ;
		
		if(PPConditions != null && PPConditions.length >= 1)
			PPConditions[0] = p.m_respPPConditions ;
		
		if(lockBits != null && lockBits.length >= 1)
			lockBits[0] = p.m_respLockBits ;
		
		// Unlike the byte outputs above, featureFlags is checked only for null. A non-null array
		// must therefore have at least one element.
		if(featureFlags != null)
			featureFlags[0] = p.m_respFeatureFlags ;
		
		return 0;
	}
	
	
	
	/*------------------------------------------------------------------------
	 * Function: NXPICODESLI_ReadSignature 
	 * Description: 
	 * This interface uses for reading signature.
	 * Parameters: 
	 * signature : to store signature.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int NXPICODESLI_ReadSignature(byte[] signature)
	{
		if(m_reader == null)
			return -1 ;
		
		int iret = -1 ;
		SpecReadSignature tagAccess = null ;
		
		tagAccess = NXPICODESLI_CreateTAReadSignature(null) ;
		if(tagAccess == null)
			return -6;
		
		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
		if(iret != 0)
			return iret ;
		
		iret = NXPICODESLI_ParseReadSignatureResult(tagAccess, signature) ;
		return iret ;
	}
	
	private static SpecReadSignature NXPICODESLI_CreateTAReadSignature(
		SpecTagAccessSet hTagAccessSet)
	{
		SpecReadSignature p = SpecReadSignature.Create_2() ;
		if(p != null)
		{
			SpecTagAccessSet pSet = hTagAccessSet ;
			if(pSet != null)
				pSet.AddTagAccess(p) ;
		}
		
		return p ;
	}
	
	private static int NXPICODESLI_ParseReadSignatureResult(
		SpecReadSignature tagAccess,
		byte[] signature)
	{
		SpecReadSignature p = tagAccess ;
		if(p == null)
			return -3;
		
		// Exactly 32 signature bytes are copied into the front of the buffer, and any extra
		// elements stay untouched. A null or shorter buffer gives -12, but only after the tag has
		// already been read.
		if(signature != null && signature.length >= 32)
			System.arraycopy(p.m_respSignature, 0, signature, 0, 32);
		else
			return -12 ;
		
		return 0;
	}
	
	
	
	/*------------------------------------------------------------------------
	 * Function: NXPICODESLI_Enable64BitPwd 
	 * Description: 
	 * This interface uses for enable 64 bit password before
	 * using 64 bit password operations.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int NXPICODESLI_Enable64BitPwd()
	{
		if(m_reader == null)
			return -1 ;
		
		int iret = -1 ;
		SpecEnable64BitsPwd tagAccess = null ;
		
		tagAccess = NXPICODESLI_CreateTAEnable64BitPwd(null) ;
		if(tagAccess == null)
			return -6 ;
		
		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
		return iret ;
	}
	
	private static SpecEnable64BitsPwd NXPICODESLI_CreateTAEnable64BitPwd(
		SpecTagAccessSet hTagAccessSet)
	{
		SpecEnable64BitsPwd p = SpecEnable64BitsPwd.Create_2() ;
		if(p != null)
		{
			SpecTagAccessSet pSet = hTagAccessSet ;
			if(pSet != null)
				pSet.AddTagAccess(p) ;
		}
		
		return p ;
	}
	
	
	
	/*------------------------------------------------------------------------
	 * Function: NXPICODESLI_ProtectPage 
	 * Description: 
	 * This interface uses for protecting a memory page.
	 * Parameters: 
	 * PPPointer : header of the protected area.
	 * protSta : write protection status of the protection area,
	 *           0x00 = public read/public write,
	 *           0x01 = public read/private write,
	 *           0x02 = private read/private write,
	 *           0x03 = unspecified.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int NXPICODESLI_ProtectPage(byte PPPointer, byte protSta)
	{
		if(m_reader == null)
			return -1 ;
		
		int iret = -1 ;
		SpecProtectPage tagAccess = null ;
		
		// PPPointer and protSta are sent unchecked, so values outside the documented 0x00 to 0x03
		// also reach the tag.
		tagAccess = NXPICODESLI_CreateTAProtectPage(null, PPPointer, protSta) ;
		if(tagAccess == null)
			return -6;
		
		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
		return iret ;
	}
	
	private static SpecProtectPage NXPICODESLI_CreateTAProtectPage(
		SpecTagAccessSet hTagAccessSet,
		byte PPPointer,
		byte protSta)
	{
		SpecProtectPage p = SpecProtectPage.Create_2() ;
		if(p != null)
		{
			p.m_reqPPPointer = PPPointer ;
			p.m_reqPPCondition = protSta ;
			SpecTagAccessSet pSet = hTagAccessSet ;
			if(pSet != null)
				pSet.AddTagAccess(p) ;
		}
		
		return p ;
	}
	
	
	
	/*------------------------------------------------------------------------
	 * Function: NXPICODESLI_LockPageProtection 
	 * Description: 
	 * This interface uses for locking page protection.
	 * Parameters: 
	 * pageAddr : block address to be locked.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int NXPICODESLI_LockPageProtection(byte pageAddr)
	{
		if(m_reader == null)
			return -1 ;
		
		int iret = -1 ;
		SpecLockPageProtection tagAccess = null ;
		
		tagAccess = NXPICODESLI_CreateTALockPageProtection(null, pageAddr) ;
		if(tagAccess == null)
			return -6;
		
		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
		return iret ;
	}
	
	private static SpecLockPageProtection NXPICODESLI_CreateTALockPageProtection(
		SpecTagAccessSet hTagAccessSet,
		byte pageAddr)
	{
		SpecLockPageProtection p = SpecLockPageProtection.Create_2() ;
		if(p != null)
		{
			p.m_reqPageAddr = pageAddr ;
			SpecTagAccessSet pSet = hTagAccessSet ;
			if(pSet != null)
				pSet.AddTagAccess(p) ;
		}
		
		return p ;
	}
	
	
	
	/*------------------------------------------------------------------------
	 * Function: NXPICODESLI_Destroy 
	 * Description: 
	 * This interface uses for Destroying a tag.
	 * Parameters: 
	 * pwd : password for 64 bit password.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int NXPICODESLI_Destroy(long pwd)
	{
		if(m_reader == null)
			return -1 ;
		
		int iret = -1 ;
		SpecDestroy tagAccess = null ;
		
		tagAccess = NXPICODESLI_CreateTADestroy(null, pwd) ;
		if(tagAccess == null)
			return -6;
		
		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
		return iret ;
	}
	
	private static SpecDestroy NXPICODESLI_CreateTADestroy(
		SpecTagAccessSet hTagAccessSet,
		long pwd)
	{
		SpecDestroy p = SpecDestroy.Create_2() ;
		if(p != null)
		{
			p.m_reqPwd = pwd ;
			SpecTagAccessSet pSet = hTagAccessSet ;
			if(pSet != null)
				pSet.AddTagAccess(p) ;
		}
		
		return p ;
	}
	
	
	
	/*------------------------------------------------------------------------
	 * Function: NXPICODESLI_EnblePrivacy 
	 * Description: 
	 * This interface uses for Enabling Privacy.
	 * Parameters: 
	 * pwd : password for 64 bit password.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int NXPICODESLI_EnblePrivacy(long pwd)
	{
		if(m_reader == null)
			return -1 ;
		
		int iret = -1 ;
		SpecEnablePrivacy tagAccess = null ;
		
		tagAccess = NXPICODESLI_CreateTAEnblePrivacy(null, pwd) ;
		if(tagAccess == null)
			return -6;
		
		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
		return iret ;
	}
	
	private static SpecEnablePrivacy NXPICODESLI_CreateTAEnblePrivacy(
		SpecTagAccessSet hTagAccessSet,
		long pwd)
	{
		SpecEnablePrivacy p = SpecEnablePrivacy.Create_2() ;
		if(p != null)
		{
			p.m_reqPwd = pwd ;
			SpecTagAccessSet pSet = hTagAccessSet ;
			if(pSet != null)
				pSet.AddTagAccess(p) ;
		}
		
		return p ;
	}
	
	
	
	/*------------------------------------------------------------------------
	 * Function: NXPICODESLI_PresetCounter 
	 * Description: 
	 * The Command sets the counter value to a specified value. The command
	 * can be protected by Read Password.
	 * Parameters: 
	 * initCnt : Initial Counter Value
	 * enReadPwdProtect : Enable/disable Read Password Protection.
	 *                    true - enable; false- disable.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int NXPICODESLI_PresetCounter(int initCnt, boolean enReadPwdProtect)
	{
		if(m_reader == null)
			return -1 ;
		
		int iret = -1 ;
		SpecPresetCounter tagAccess = null ;
		
		// initCnt and the protection flag are copied into the request as given.
		tagAccess = NXPICODESLI_CreateTAPresetCounter(null, initCnt, enReadPwdProtect) ;
		if(tagAccess == null)
			return -6 ;
		
		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
		return iret ;
	}
	
	/**
	 * This builder is an instance method, unlike its siblings, but it reads no instance state.
	 */
	private SpecPresetCounter NXPICODESLI_CreateTAPresetCounter(
		SpecTagAccessSet hTagAccessSet,
		int initCnt,
		boolean enReadPwdProtect)
	{
		SpecPresetCounter p = SpecPresetCounter.Create_2() ;
		if(p != null)
		{
			p.m_reqInitCnt = initCnt ;
			p.m_reqReadPwdProtect = enReadPwdProtect ;
			SpecTagAccessSet pSet = hTagAccessSet ;
			if(pSet != null)
				pSet.AddTagAccess(p) ;
		}
		
		return p ;
	}
	
	
	
	/*------------------------------------------------------------------------
	 * Function: NXPICODESLI_IncrementCounter 
	 * Description: 
	 * This command increments the counter value.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int NXPICODESLI_IncrementCounter()
	{
		if(m_reader == null)
			return -1 ;
		
		int iret = -1 ;
		SpecIncrementCounter tagAccess = null ;
		
		tagAccess = NXPICODESLI_CreateTAIncrementCounter(null) ;
		if(tagAccess == null)
			return -6 ;
		
		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
		return iret ;
	}
	
	private static SpecIncrementCounter NXPICODESLI_CreateTAIncrementCounter(
		SpecTagAccessSet hTagAccessSet)
	{
		SpecIncrementCounter p = SpecIncrementCounter.Create_2() ;
		if(p != null)
		{
			SpecTagAccessSet pSet = hTagAccessSet ;
			if(pSet != null)
				pSet.AddTagAccess(p) ;
		}
		
		return p ;
	}
	
	
	
	/*------------------------------------------------------------------------
	 * Function: ISO15693_Reset 
	 * Description: 
	 * This command reset the tag in iso15693 protocol.
	 * Returns:
	 * Returns 0 success, otherwise return an error code. 
	 *-----------------------------------------------------------------------*/
	public int ISO15693_Reset()
	{
		int iret = -1 ;
		SpecReset tagAccess = null ;
		
		// The access object is built before the reader check. If creation fails the result is -6
		// even when not connected, so -6 takes precedence over -1 here.
		tagAccess = ISO15693_CreateTAReset(null) ;
		if(tagAccess == null)
			return -6 ;
		
		if(m_reader == null)
			return -1 ;
		
		iret = m_reader.PICC_Access(hTag.getTagHandle(), tagAccess) ;
		return iret ;
	}
	
	private static SpecReset ISO15693_CreateTAReset(
		SpecTagAccessSet hTagAccessSet)
	{
		SpecReset p = SpecReset.Create_2() ;
		if(p != null)
		{
			SpecTagAccessSet pSet = hTagAccessSet ;
			if(pSet != null)
				pSet.AddTagAccess(p) ;
		}
		
		return p ;
	}
}
