package com.milerio.api;

import com.milerio.reader.ADReader;
import com.milerio.spec.ISO15693TagDataReport;
import com.milerio.spec.SpecAIPInvenParamISO15693;
import com.milerio.spec.SpecConnPrmsISO15693;
import com.milerio.spec.SpecDisableEAS;
import com.milerio.spec.SpecEASCheck;
import com.milerio.spec.SpecEnableEAS;
import com.milerio.spec.SpecGetSysInfor;
import com.milerio.spec.SpecInvenParamSet;
import com.milerio.spec.SpecLockAFI;
import com.milerio.spec.SpecLockDSFID;
import com.milerio.spec.SpecLockEAS;
import com.milerio.spec.SpecLockMultipleBlocks;
import com.milerio.spec.SpecReadMultipleBlocks;
import com.milerio.spec.SpecTagAccessSet;
import com.milerio.spec.SpecWriteAFI;
import com.milerio.spec.SpecWriteDSFID;
import com.milerio.spec.SpecWriteMultipleBlocks;
import com.milerio.spec.TagOperateHandle;
import com.milerio.transport.NdkSupport;

/**
 * Wraps one ISO 15693 tag connection. hTag is filled by PICC_Connect and every access call runs
 * against it, so access methods need a prior successful ISO15693_Connect on the same instance.
 */
public class ISO15693Interface {
	private	TagOperateHandle	hTag = new TagOperateHandle();
	private	ADReader	m_reader = null;
	public static SpecAIPInvenParamISO15693 ISO15693_CreateInvenParam(Object	hInvenParamSpecList,byte AntennaID,Boolean en_afi,byte afi,byte slot_type)
	{
		// The cast throws ClassCastException for a non-null object of another type. Only null gets
		// the null return.
		SpecInvenParamSet	pInvenParam = (SpecInvenParamSet )hInvenParamSpecList;
		if( pInvenParam == null )
			return null;
		SpecAIPInvenParamISO15693 iso15693param = SpecAIPInvenParamISO15693.create();
		if(iso15693param == null)
		 {
			 return null;
		 }
	
		 // AIP type 1 marks ISO 15693. ISO15693_ParseTagDataReport rejects any report whose type
		 // differs, with -4.
		 iso15693param.m_aipType = 1L;
		 iso15693param.m_antID = AntennaID;
		 iso15693param.m_enableAFI = en_afi;
		 iso15693param.m_AFI = afi;
		 iso15693param.m_slotType = slot_type;
		 
		 // The new parameter is returned as well as added to the list, so callers can still adjust
		 // it afterwards.
		 pInvenParam.AddAirProtocol(iso15693param);
		 return iso15693param;
	}
	/**
	 * Output values go back through the wrapper arguments via NdkSupport, so every argument must
	 * be non-null. Returns -3 for null or a foreign report type and -4 for a non-ISO 15693 report.
	 */
	public static int ISO15693_ParseTagDataReport(Object	hTagReport,Long aip_id,Long tag_id,Long ant_id,Byte dsfid,byte[] uid,Integer uidLen)
	{
		ISO15693TagDataReport	ptdr = null;		
		if (hTagReport instanceof ISO15693TagDataReport)
		    ptdr = (ISO15693TagDataReport)hTagReport;
		int	iret = 0;
		if( ptdr == null )
		{
			iret = -3;	  
			return iret;  
		}

		if( ptdr.m_AIPType != 1L )
		{
			iret = -4;
			return iret;
		}
	  
		com.milerio.transport.NdkSupport.SetLongValue(aip_id, ptdr.m_AIPType);
		com.milerio.transport.NdkSupport.SetLongValue(tag_id, ptdr.m_PICCType);
		com.milerio.transport.NdkSupport.SetLongValue(ant_id,ptdr.m_AntID);
		com.milerio.transport.NdkSupport.SetByteValue(dsfid,ptdr.m_dsfid);
		// The UID is at most 8 bytes. A shorter uid array receives only a prefix, for example 4
		// bytes for a 4-byte array, and uidLen reports the count actually copied.
		int copyBytes = 8;
		if( uid.length < copyBytes ) 
		    copyBytes = uid.length;
		System.arraycopy(ptdr.m_uid, 0, uid, 0, copyBytes);
		NdkSupport.SetIntegerValue(uidLen, copyBytes);
		return 0;
	}
	
	public static int ISO15693_ParseTagDataReport(Object	hTagReport,ISO15693Tag tagData)
	{
		ISO15693TagDataReport	ptdr = null;
		if (hTagReport instanceof ISO15693TagDataReport)
	          ptdr = (ISO15693TagDataReport)hTagReport;
		int	iret = 0;
		if( ptdr == null )
		{
			iret = -3;	  
			return iret;  
		}

		if( ptdr.m_AIPType != 1L )
		{
			iret = -4;
			return iret;
		}
		if(tagData == null)
		{
			iret = -26;
			return iret;
		}
		tagData.aip_id = ptdr.m_AIPType;
		tagData.tag_id = ptdr.m_PICCType;
		tagData.ant_id = ptdr.m_AntID;
		tagData.dsfid = ptdr.m_dsfid;
		// All 8 UID bytes are always copied, so tagData.uid must hold at least 8.
		for(int j = 0;j < 8;j++)
		{
			tagData.uid[j] = ptdr.m_uid[j];
		}
		return 0;
	}
	/**
	 * Ids 1 to 9 map to fixed names. Every other id, including 0 and negatives, gives "Unknown
	 * Tag".
	 */
	public static String GetTagNameById(long picc_tid)
	{
		String  tagtype;
		if( picc_tid == 1L )
			tagtype = "NXP ICODE SLI";
		else if( picc_tid == 2L )
			tagtype = "Ti HF-I Plus";
		else if( picc_tid == 3L )
			tagtype = "ST M24LRxx";
		else if( picc_tid == 4L )
			tagtype = "Fujitsu MB89R118C";
		else if( picc_tid == 5L )
			tagtype = "ST M24LR64";
		else if( picc_tid == 6L )
			tagtype = "ST M24LR16E";
		else if( picc_tid == 7L )
			tagtype = "NXP ICODE SLIX";
		else if( picc_tid == 8L )
			tagtype = "Ti HF-I Standard";
		else if( picc_tid == 9L )
			tagtype = "Ti HF-I Pro";
		else
			tagtype = "Unknown Tag";
		return tagtype;

	}
	/**
	 * Returns 4 for a null reader and -6 if the connect parameters cannot be built. Otherwise the
	 * reader's own code is returned.
	 */
	public int ISO15693_Connect(ADReaderInterface	hr,long tagType,byte address_mode,byte[] uid){
	   if( (hr == null) )
		   return 4; 
	   SpecConnPrmsISO15693 conn_params = null;
	   conn_params = ISO15693_CreateConnectParam(tagType,address_mode,uid);
	   if( conn_params  == null)
	   {
		   return -6;
	   }
	   m_reader = hr.GetReader();
	   int	iret = m_reader.PICC_Connect(conn_params,hTag);
	   // The reader is kept only after a successful connect, so a failed connect leaves no reader
	   // held.
	   if( iret != 0 )
	   {
		   m_reader = null;
	   }
	   return iret;
	}
	public int ISO15693_Disconnect(){
		
		// Only local state is cleared here. No request goes to the reader.
		this.hTag.setTagHandle(null);
		m_reader = null;
		
		return 0;
		
	}
	public int ISO15693_GetSystemInfo(byte[] uid,Byte dsfid,Byte afi,Long blkSize,Long numOfBloks,Byte icRef){
	 
	   SpecGetSysInfor tagAccess = ISO15693_CreateTAGetTagInfor(null);
	   if( tagAccess  == null )
	   {
			return -6;  
	   }
	   int	iret = m_reader.PICC_Access(this.hTag.getTagHandle(),tagAccess);
	   if( iret != 0 )
	   {		
		   return iret;  
	   }
	   iret = ISO15693_ParseGetSystemInfoResult(tagAccess,uid,dsfid,afi,blkSize,numOfBloks,icRef);
	   return iret;
	}
	public int ISO15693_ReadMultiBlocks(boolean readSecSta,int blkAddr,int numOfBlksToRead,Integer numOfBlksRead,byte[] bufBlocks,Long bytesBlkDatRead){
	   int	iret = 0;
	   SpecReadMultipleBlocks tagAccess = ISO15693_CreateTAReadMultipleBlocks(null,readSecSta,blkAddr,numOfBlksToRead);
	   if( tagAccess  == null )
	   {
			iret = -6;
			return iret;
	   }
	   iret = m_reader.PICC_Access(this.hTag.getTagHandle(),tagAccess);
	   if( iret != 0 )
	    {		  
		  return iret;
		}
	   // nCopy starts as the buffer capacity and caps the copy. The parse step overwrites it with
	   // the byte count actually read, and that count is what bytesBlkDatRead receives.
	   Long	nCopy = Long.valueOf(bufBlocks.length);
	   iret = ISO15693_ParseReadMultiBlocksResult(tagAccess,numOfBlksRead,bufBlocks,nCopy);
	   if( bytesBlkDatRead != null )
	   {
		   NdkSupport.SetLongValue(	bytesBlkDatRead,nCopy);
	   }
	   return iret;	  
	}
	public int ISO15693_WriteMultipleBlocks(int blkAddr,int numOfBlks,byte[] newBlksData){
   		   
	   int	iret = 0;
	   // The whole newBlksData array is placed in the request. numOfBlks is sent as given, not
	   // derived from the array length.
	   SpecWriteMultipleBlocks tagAccess = ISO15693_CreateTAWriteMultipleBlocks(null,blkAddr,numOfBlks,newBlksData,newBlksData.length);
	   if( tagAccess  == null )
	   {
			iret = -6;
			return iret;
	   }
	   iret = m_reader.PICC_Access(this.hTag.getTagHandle(),tagAccess);
	   if( iret != 0 )
	    {		  
		  return iret;
		}
	   iret = 0;
		return iret;
   		   
	}
	private     static SpecWriteMultipleBlocks  ISO15693_CreateTAWriteMultipleBlocks(SpecTagAccessSet hTagAccessSet,
            int blkAddr,int numOfBlks,byte[] newBlksData,int bytesToWrite)
	{
	   SpecWriteMultipleBlocks p = null;
	   p = SpecWriteMultipleBlocks.Create_2();
	   if( p != null )
	   {
	       	p.m_reqStartBlock = blkAddr;
	       	p.m_reqNumOfBlockToWrite = numOfBlks;
	       	p.m_reqBlocksData.WriteData(newBlksData, 0, bytesToWrite);
	       	SpecTagAccessSet	pSet =  hTagAccessSet;
	       	// Same pattern in every Create helper: the request joins a set only when one is given.
	       	if( pSet != null )
	       		pSet.AddTagAccess(p);
	    }
	    return p;	   
	}
	private     static int  ISO15693_ParseReadMultiBlocksResult(SpecReadMultipleBlocks tagAccess,Integer numOfBlksRead,byte[] bufBlocks,Long nSize)
	{
		SpecReadMultipleBlocks p = (SpecReadMultipleBlocks)tagAccess;
		if( p == null )
		{
		    return -3;
		}   

		if( numOfBlksRead != null )
		{
	    	NdkSupport.SetIntegerValue( numOfBlksRead,p.m_respNumRead );
		}   

		// ReadData copies no more than nSize bytes into bufBlocks and returns the count copied.
		int	byReaded = p.m_respBlocksData.ReadData(bufBlocks, nSize.intValue() );
		NdkSupport.SetLongValue(nSize,byReaded );

		return 0;
	}
	private SpecReadMultipleBlocks ISO15693_CreateTAReadMultipleBlocks(SpecTagAccessSet hTagAccessSet,boolean readSecSta,
            int blkAddr,int numOfBlksToRead)
	{
		SpecReadMultipleBlocks p  = SpecReadMultipleBlocks.Create_2();
		if( p != null )
		{
		    p.m_reqReadSecSta = readSecSta;
		    p.m_reqStartAddr = blkAddr;
		    p.m_reqNumBlkToRead = numOfBlksToRead;
		    SpecTagAccessSet	pSet = hTagAccessSet;
		    if( pSet != null )
		    	pSet.AddTagAccess(p);
		}    
		return p;	    
	}
	private     static int  ISO15693_ParseGetSystemInfoResult(SpecGetSysInfor tagAccess,byte[] uid,Byte dsfid,Byte afi,Long blkSize,Long numOfBloks,Byte icRef)
	{
		int iret = 0;
	    SpecGetSysInfor   p = (SpecGetSysInfor)tagAccess;
	    if( p == null )
	    {
	        return -3;
	    }   
	    // Any exception while filling the outputs is turned into -34 rather than propagated.
	    // Outputs set before the failure keep their new values.
	    try
	    {
	    if( uid != null )
	    {
	    	// At most 8 UID bytes are copied. A shorter array gets only the leading bytes.
	    	int byCpy = 8;
	    	if( uid.length < byCpy )
	    		byCpy = uid.length;
	    	System.arraycopy(p.m_respUID, 0, uid, 0, byCpy);
	    }   

	    if( dsfid != null )
	    {
	        NdkSupport.SetByteValue( dsfid, p.m_respDSFID );
	    }   

	    if( afi != null )
	    {
	       NdkSupport.SetByteValue( afi, p.m_respAFI );
	    }   

	    if( blkSize != null )
	    {
	    	// The block size arrives as a signed byte. Adding 256 restores the unsigned range, for
	    	// example -128 becomes 128 and -1 becomes 255.
	    	long  blkSizeTmp = p.m_respSizeOfBlock;
	        if( blkSizeTmp < 0 )
	            blkSizeTmp += 256;
	    	NdkSupport.SetLongValue(blkSize,blkSizeTmp);
	    }  

	    if( numOfBloks != null )
	    { 
	    	NdkSupport.SetLongValue(numOfBloks, p.m_respTotalBlockNum);
	    }   

	    if( icRef != null )
	    {
	    	NdkSupport.SetByteValue(icRef,p.m_respICRef);
	    }  
	    }
	    catch(Exception e)
	    {
	    	return -34;
	    }
	    return iret;	    
	}
	private     static  SpecConnPrmsISO15693   ISO15693_CreateConnectParam(long tagtype,byte address_mode,byte[] uid)
	{

	    SpecConnPrmsISO15693	pConnParam;
	    pConnParam = SpecConnPrmsISO15693.Create();
	    if( pConnParam == null )
	    {
	        return null;
	    }
	    pConnParam.m_TagId = tagtype;
	    pConnParam.m_AddrMode = address_mode;
	    // A UID is copied only for a non-zero address mode. With mode 0, m_UID keeps its initial
	    // content. The copy takes exactly 8 bytes, so uid must hold at least 8.
	    if( address_mode != 0 )
	    {
	    	if(uid != null)
	    	{
	    		System.arraycopy(uid,0,pConnParam.m_UID,0,8);
	    	}
	    }
	    
	    return pConnParam;
	   
	}
	public static SpecGetSysInfor ISO15693_CreateTAGetTagInfor(SpecTagAccessSet hTagAccessSet)
	{
	    SpecGetSysInfor p = null;
	    p = SpecGetSysInfor.Create_2();
	    if( p != null )
	    {
	        // With a null set, the access object is not queued. The instance methods pass null and
	        // run it directly through PICC_Access.
	        SpecTagAccessSet	pSet = hTagAccessSet;
	        if( pSet != null )
	            pSet.AddTagAccess(p);
	    }    
	    return p;	    
	}
	public 	int	ISO15693_LockMultipleBlocks(int blkAddr,int numOfBlks)
	{
	    int	iret = 0;
	    SpecLockMultipleBlocks tagAccess = null;
	    tagAccess = ISO15693_CreateTALockMultipleBlocks(null,blkAddr,numOfBlks);
	    if( tagAccess  == null )
	    {
	        iret = -6;
	        return iret;
	    }
	    iret = m_reader.PICC_Access(this.hTag.getTagHandle(),tagAccess);
	    if( iret != 0 )
	    {		  
	        return iret;
	    }
	    iret = 0;
	    return iret;
	}
	private  static SpecLockMultipleBlocks ISO15693_CreateTALockMultipleBlocks(SpecTagAccessSet hTagAccessSet,int blkAddr,int numOfBlks)
	{
	    SpecLockMultipleBlocks  p = SpecLockMultipleBlocks.Create_2();
	    if( p != null )
	    {
	        p.m_reqStartBlock = blkAddr;
	        p.m_reqNumOfBlock = numOfBlks;
	        SpecTagAccessSet	pSet = hTagAccessSet;
	        if( pSet != null )
	            pSet.AddTagAccess(p);
	    }    
	    return p;	    
	}
	
	private  static SpecWriteDSFID ISO15693_CreateTAWriteDSFID(SpecTagAccessSet hTagAccessSet,byte dsfid)
	{
	    SpecWriteDSFID p = SpecWriteDSFID.Create_2();
	    if( p != null )
	    {
	        p.m_DSFID = dsfid;
	        SpecTagAccessSet	pSet = hTagAccessSet;
	        if( pSet != null )
	            pSet.AddTagAccess(p);
	    }    
	    return p;	    
	}
    public 	int	ISO15693_WriteDSFID(byte	dsfid)
	{
		
	    int	iret = -1;
	    SpecWriteDSFID tagAccess = ISO15693_CreateTAWriteDSFID(null,dsfid);
	    if( tagAccess  == null )
	    {
	       iret = -6;
	       return iret;
	    }
	    iret = m_reader.PICC_Access(this.hTag.getTagHandle(),tagAccess);
	    return iret;
	}
    private   static SpecLockDSFID ISO15693_CreateTALockDSFID(SpecTagAccessSet hTagAccessSet)
	{
	    SpecLockDSFID p = SpecLockDSFID.Create_2();
	    if( p != null )
	    {
	    	SpecTagAccessSet	pSet = hTagAccessSet;
	        if( pSet != null )
	            pSet.AddTagAccess(p);
	    }    
	    return p;	    
	}
	public 	int	ISO15693_LockDSFID()
	{
		
	    SpecLockDSFID tagAccess = ISO15693_CreateTALockDSFID(null);
	    if( tagAccess  == null )
	    {
	        int	iret = -6;
	        return iret;
	    }
	    int iret = m_reader.PICC_Access(this.hTag.getTagHandle(),tagAccess);
	    return iret;
	}

    private   static SpecWriteAFI ISO15693_CreateTAWriteAFI(SpecTagAccessSet hTagAccessSet,byte afi)
	{
	    SpecWriteAFI p = SpecWriteAFI.Create_2();
	    if( p != null )
	    {
	        p.m_AFI = afi;
	        SpecTagAccessSet	pSet = hTagAccessSet;
	        if( pSet != null )
	            pSet.AddTagAccess(p);
	    }    
	    return p;	    
	}

	public 	int	ISO15693_WriteAFI(byte	afi)
	{
		
	    SpecWriteAFI  tagAccess = ISO15693_CreateTAWriteAFI(null,afi);
	    if( tagAccess  == null )
	    {
	       int iret = -6;
	       return iret;
	    }
	    
	    int iret = m_reader.PICC_Access(this.hTag.getTagHandle(),tagAccess);
	    return iret;
	}
	private   static SpecLockAFI ISO15693_CreateTALockAFI(SpecTagAccessSet hTagAccessSet)
	{
	    SpecLockAFI p = SpecLockAFI.Create_2();
	    if( p != null )
	    {
	        
	    	SpecTagAccessSet	pSet = hTagAccessSet;
	        if( pSet != null )
	            pSet.AddTagAccess(p);
	    }    
	    return p;	    
	}
	public 	int	ISO15693_LockAFI()
	{
	    SpecLockAFI tagAccess = ISO15693_CreateTALockAFI(null);
	    if( tagAccess  == null )
	    {
	        int iret = -6;
	        return iret;
	    }
	    int iret = m_reader.PICC_Access(this.hTag.getTagHandle(),tagAccess);
		
	    return iret;
	}
	private   static SpecEnableEAS NXPICODESLI_CreateTAEableEAS(SpecTagAccessSet hTagAccessSet)
	{
	    SpecEnableEAS  p = SpecEnableEAS.Create_2();
	    if( p != null )
	    {
	        SpecTagAccessSet	pSet = hTagAccessSet;
	        if( pSet != null )
	            pSet.AddTagAccess(p);
	    }    
	    return p;	    
	}
	public 	int	NXPICODESLI_EableEAS()
	{
	    SpecEnableEAS tagAccess = NXPICODESLI_CreateTAEableEAS(null);
	    if( tagAccess  == null )
	    {
	        int	iret = -6;
	        return iret;
	    }
	    
	    int iret = m_reader.PICC_Access(this.hTag.getTagHandle(),tagAccess);
	    return iret;
	}
	private   static SpecDisableEAS NXPICODESLI_CreateTADisableEAS(SpecTagAccessSet hTagAccessSet)
	{
	    SpecDisableEAS  p = SpecDisableEAS.Create_2();
	    if( p != null )
	    {
	        SpecTagAccessSet	pSet = hTagAccessSet;
	        if( pSet != null )
	            pSet.AddTagAccess(p);
	    }    
	    return p;	    
	}
	public 	int	NXPICODESLI_DisableEAS()
	{
	    SpecDisableEAS tagAccess = NXPICODESLI_CreateTADisableEAS(null);
	    if( tagAccess  == null )
	    {
	        int	iret = -6;
	        return iret;
	    }
	    int iret = m_reader.PICC_Access(this.hTag.getTagHandle(),tagAccess);
	    return iret;
	}
	private   static SpecLockEAS NXPICODESLI_CreateTALockEAS(SpecTagAccessSet hTagAccessSet)
	{
	    SpecLockEAS  p = SpecLockEAS.Create_2();
	    if( p != null )
	    {
	        SpecTagAccessSet	pSet = hTagAccessSet;
	        if( pSet != null )
	            pSet.AddTagAccess(p);
	    }    
	    return p;	    
	}
	public 	int	NXPICODESLI_LockEAS()
	{
	    SpecLockEAS tagAccess = NXPICODESLI_CreateTALockEAS(null);
	    if( tagAccess  == null )
	    {
	        int	iret = -6;
	        return iret;
	    }
	    int iret = m_reader.PICC_Access(this.hTag.getTagHandle(),tagAccess);	
        return iret;
	}
	private  static   SpecEASCheck NXPICODESLI_CreateTAEASCheck(SpecTagAccessSet hTagAccessSet)
	{
	    SpecEASCheck  p = SpecEASCheck.Create_2();
	    if( p != null )
	    {
	        SpecTagAccessSet	pSet = hTagAccessSet;
	        if( pSet != null )
	            pSet.AddTagAccess(p);
	    }    
	    return p;	    
	}
	private  int   NXPICODESLI_ParseEASCheckResult(SpecEASCheck tagAccess,Byte EASFlag)
	{
	    SpecEASCheck  p = (SpecEASCheck)tagAccess;
	    if( p == null )
	    {
	        return -3;
	    }   

	    // A null EASFlag skips the output but still returns 0.
	    if( EASFlag != null )
	    {
	        NdkSupport.SetByteValue( EASFlag, p.m_respFlag );
	    }   

	    return 0;	    
	}
	public 	int	NXPICODESLI_EASCheck(Byte EASFlag)
	{
	    SpecEASCheck tagAccess = NXPICODESLI_CreateTAEASCheck(null);
	    if( tagAccess  == null )
	    {
	       int iret = -6;
	       return iret;
	    }
	    int iret = m_reader.PICC_Access(this.hTag.getTagHandle(),tagAccess);
	    if( iret != 0 )
	    {		  
	        return iret;
	    }

	    // The flag is parsed only after a successful PICC_Access. A reader error is returned
	    // unchanged.
	    iret = NXPICODESLI_ParseEASCheckResult(tagAccess,EASFlag);

	    return iret;
	}
}
