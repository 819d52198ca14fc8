/*
 * Adapts ISO 18000-6C inventory settings and tag reports to the M60 reader's binary layout.
 * EncodeInvenParam writes a fixed basic-parameter block and an extended-option byte, then only the
 * optional sections whose options are enabled, delegating each embedded write or lock access to
 * M60TagAccessTransform. DecodeInvenTagReport reads a meta flag word and then the fields it
 * announces, matches the antenna against the attached DriverM60, and passes embedded results
 * through M60TagAccessTransform. Decoding reads fields in ascending meta-bit order, so the report
 * layout follows the masks declared here.
 */
package com.milerio.spec.m60;

import com.milerio.api.GFunction;
import com.milerio.basetype.UINT16;
import com.milerio.basetype.UINT32;
import com.milerio.reader.DriverM60;
import com.milerio.spec.ISO18000p6CTagDataReport;
import com.milerio.spec.L0_APL_ISO18000_6C;
import com.milerio.spec.SpecAIPInvenParamISO180006C;
import com.milerio.spec.SpecAirProtocInvenParam;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.TagDataReport;
import com.milerio.spec.TypeEBV;
import com.milerio.transport.BufferPack;

public class M60_AIP_ISO180006C  extends L0_APL_ISO18000_6C
{
    public static M60_AIP_ISO180006C create(){return new M60_AIP_ISO180006C();}

    /**
     * Encoding sets only the Sel, Session, Target and Q bits and writes one value for each, in
     * that order. DR, M and TRext are not used here.
     */
    final byte M60_PROTOC_BASIC_PARAM_FLAG_BIT_MASK_DR =0x01;			// bit 0
    final byte M60_PROTOC_BASIC_PARAM_FLAG_BIT_MASK_M=0x02;			// bit 1
    final byte M60_PROTOC_BASIC_PARAM_FLAG_BIT_MASK_TRext=0x04;			// bit 2
    final byte M60_PROTOC_BASIC_PARAM_FLAG_BIT_MASK_Sel=0x08;			// bit 3
    final byte M60_PROTOC_BASIC_PARAM_FLAG_BIT_MASK_Session=0x10;			// bit 4
    final byte M60_PROTOC_BASIC_PARAM_FLAG_BIT_MASK_Target=0x20;		// bit 5
    final byte M60_PROTOC_BASIC_PARAM_FLAG_BIT_MASK_Q=(byte) 0x40;			// bit 6

    /**
     * Extended-option bits, each enabling one optional section after the option byte. The embedded
     * bit depends on the access set, not on a switch.
     */
    final byte M60_PROTOC_EXTEND_PARAM_OPT_BIT_MASK_META =0x01;
    final byte M60_PROTOC_EXTEND_PARAM_OPT_BIT_MASK_SELECT =0x02;
    final byte M60_PROTOC_EXTEND_PARAM_OPT_BIT_MASK_READ =0x04;
    final byte M60_PROTOC_EXTEND_PARAM_OPT_BIT_MASK_EMBEDDED =(byte)0x80;


    /**
     * Meta flag bits shared by the request and the tag report.
     */
    final char M60_I8000p6C_META_BIT_MASK_EPC =0x0001;
    final char M60_I8000p6C_META_BIT_MASK_ANT =0x0002;
    final char M60_I8000P6C_META_BIT_MASK_TIMESTAMP =0x0004;
    final char M60_I8000P6C_META_BIT_MASK_FREQ =0x0008;
    final char M60_I8000p6C_META_BIT_MASK_RSSI=0x0010;
    final char M60_I8000p6C_META_BIT_MASK_READCNT= 0x0020;
    final char M60_I8000p6C_META_BIT_MASK_TAGDATA= 0x0040;
    final char M60_I8000p6C_META_BIT_MASK_EMBEDDED=0x0080;


    @Override
    public long GetHardId()
    {
        return 1L; // 此处本适配器只适用于M60读写器，所以直接返回hardid
    }

    @Override
    public int EncodeInvenParam(SpecAirProtocInvenParam pSpec , BufferPack binaryData)
    {
        byte basicPrmFlags = 0;
        byte extendPrmFlags = 0;
        char metaFlags = 0;
        TypeEBV ebv = new TypeEBV();

        // pSpec must be the ISO 18000-6C parameter type, because any other type fails this cast.
        SpecAIPInvenParamISO180006C iso180006c = (SpecAIPInvenParamISO180006C)pSpec;

        basicPrmFlags |= M60_PROTOC_BASIC_PARAM_FLAG_BIT_MASK_Sel|M60_PROTOC_BASIC_PARAM_FLAG_BIT_MASK_Session|M60_PROTOC_BASIC_PARAM_FLAG_BIT_MASK_Target|M60_PROTOC_BASIC_PARAM_FLAG_BIT_MASK_Q ;
        binaryData.WriteData( basicPrmFlags );

        binaryData.WriteData( iso180006c.m_protoParam.m_selType );
        binaryData.WriteData( iso180006c.m_protoParam.m_session );
        binaryData.WriteData( iso180006c.m_protoParam.m_Target );
        binaryData.WriteData( iso180006c.m_protoParam.m_Q );

        //write extend param options.
        if ( iso180006c.m_enMetaData ) extendPrmFlags |= M60_PROTOC_EXTEND_PARAM_OPT_BIT_MASK_META;
        if ( iso180006c.m_enSelectParam )extendPrmFlags |= M60_PROTOC_EXTEND_PARAM_OPT_BIT_MASK_SELECT;
        if ( iso180006c.m_enInventoryRead )extendPrmFlags |= M60_PROTOC_EXTEND_PARAM_OPT_BIT_MASK_READ;
        // Embedded accesses are signalled by a non-empty access set rather than by a separate
        // enable option.
        if ( iso180006c.m_accessSet.GetCount() > 0)extendPrmFlags |= M60_PROTOC_EXTEND_PARAM_OPT_BIT_MASK_EMBEDDED;

        binaryData.WriteData( extendPrmFlags );

        if ( iso180006c.m_enMetaData )
        {
            // map the metadata option bits to the M60 meta flags; antenna is always requested
            metaFlags |= M60_I8000p6C_META_BIT_MASK_ANT;
            // Option bits map to differently placed flag bits. Option 0x09 requests EPC and RSSI,
            // giving 0x0001 | 0x0002 | 0x0010 = 0x0013 once the antenna bit is included.
            if ((iso180006c.m_metaDataOption & 0x01L )!=0 )
                metaFlags |= M60_I8000p6C_META_BIT_MASK_EPC;

            if ((iso180006c.m_metaDataOption & 0x02L) !=0)
                metaFlags |= M60_I8000P6C_META_BIT_MASK_TIMESTAMP;

            if (( iso180006c.m_metaDataOption & 0x04L )!=0 )
                metaFlags |= M60_I8000P6C_META_BIT_MASK_FREQ;

            if (( iso180006c.m_metaDataOption & 0x08L ) !=0)
                metaFlags |= M60_I8000p6C_META_BIT_MASK_RSSI;

            if (( iso180006c.m_metaDataOption & 0x10L )!=0 )
                metaFlags |= M60_I8000p6C_META_BIT_MASK_READCNT;

            if (( iso180006c.m_metaDataOption & 0x20L )!=0 )
                metaFlags |= M60_I8000p6C_META_BIT_MASK_TAGDATA;
            binaryData.WriteData( metaFlags );
        }
        // write select parameter.
        if ( iso180006c.m_enSelectParam )
        {

            binaryData.WriteData( iso180006c.m_selectParam.m_target );
            binaryData.WriteData( iso180006c.m_selectParam.m_action );
            binaryData.WriteData( iso180006c.m_selectParam.m_memBank );

            // The pointer is written as an EBV, so its byte count varies with its value.
            ebv.FromDWord( iso180006c.m_selectParam.m_pointer );

            binaryData.WriteData( ebv.m_value ,0,(int)ebv.m_len);

            // Only the low eight bits of the mask length are sent.
            binaryData.WriteData( (byte)iso180006c.m_selectParam.m_maskBitsLen );//maskbits length.
            binaryData.WriteData( iso180006c.m_selectParam.m_maskBits );
            binaryData.WriteData( iso180006c.m_selectParam.m_truncate );
        }
        // write access password.
        if ( iso180006c.m_enInventoryRead || iso180006c.m_accessSet.GetCount()>0 )
            binaryData.WriteData( (int)( iso180006c.m_accessPwd));

        if ( iso180006c.m_enInventoryRead)
        {
            binaryData.WriteData( iso180006c.m_readParam.m_MemBank );
            ebv.FromDWord( iso180006c.m_readParam.m_WordPtr );

            binaryData.WriteData( ebv.m_value,0,(int)ebv.m_len);

            binaryData.WriteData( (byte)iso180006c.m_readParam.m_WordCount);
        }
        if ( iso180006c.m_accessSet.GetCount()>0)
        {
            // write access count.
            binaryData.WriteData( (byte)iso180006c.m_accessSet.GetCount());

            SpecTagAccess p = null;
            M60TagAccessTransform M60transform=new M60TagAccessTransform();
            for (p = iso180006c.m_accessSet.m_TagAccessList; p != null; p = (SpecTagAccess)p.m_next)
            {
                // Each access is encoded into its own packet and appended in list order, so the
                // records follow the count byte in sequence.
                BufferPack tagPacket = new BufferPack(256);
                M60transform.Transform( p ,tagPacket);
                binaryData.WriteData( tagPacket );
            }

            // Both paths return 0, and nothing in this method reports a failure.
            return 0;
        }
        return 0;
    }

    @Override
    public TagDataReport DecodeInvenTagReport(BufferPack reportdata, long nSize)
    {
        BufferPack id=new BufferPack(128);
        ISO18000p6CTagDataReport pTagReport = ISO18000p6CTagDataReport.create_2();
        if ( pTagReport == null  ) return null;
        // nSize tracks the bytes left in this report and is checked alongside the buffer. Any
        // shortfall returns null, and the partly filled report is dropped.
        if (nSize < 2 ||reportdata.readable_length()<2  )return null;
        pTagReport.m_metaFlags = 0;
        UINT16 metaFlagsTmp = new UINT16((char)0);
        reportdata.ReadData(metaFlagsTmp);
        char metaflags = metaFlagsTmp.getValue();
        nSize  -= 2;
        // A zero flag word is treated as EPC only.
        if ( metaflags ==0) metaflags|=M60_I8000p6C_META_BIT_MASK_EPC;
        if ((metaflags & M60_I8000p6C_META_BIT_MASK_EPC)!=0 )
        {
            if (reportdata.readable_length()<2 || nSize <2) return null;
            UINT16 epcBitsLenTmp = new UINT16((char)0);
            reportdata.ReadData(epcBitsLenTmp);
            char epcBitsLen = epcBitsLenTmp.getValue();
            nSize  -= 2;
            // The bit length rounds up to whole bytes: 96 bits gives 12 and 100 bits gives 13.
            char epclen = (char)((epcBitsLen + 7) / 8);
            if (reportdata.readable_length()<epclen || nSize <epclen) return null;
            byte[] epcData = new byte[epclen];
            pTagReport.m_bitsLen = epcBitsLen;
            reportdata.ReadData(epcData,epclen);
            pTagReport.m_epc.WriteData(epcData, 0,epclen);
            nSize  -= epclen;
            // id collects the EPC bytes and later the tag data bytes, and becomes the hex
            // Identifier at the end.
            id.WriteData(epcData,0,epclen);
            pTagReport.m_metaFlags |= 0x01;
        }
        if ((metaflags & M60_I8000p6C_META_BIT_MASK_ANT) > 0)
        {
            byte tx=0,rx=0;
            if (reportdata.readable_length() < 2|| nSize < 2) return null;
            tx = reportdata.ReadData();
            rx = reportdata.ReadData();
            pTagReport.m_AntID = 0;
            // m_reader must be a DriverM60 for this cast to succeed.
            DriverM60 pr = (DriverM60)m_reader;

            // The tx/rx pair is matched against the reader's antennas. m_AntID becomes the 1-based
            // index of the first match, or 0 when none matches, and antenna data sets no bit in
            // m_metaFlags.
            for (int i = 0; i < pr.GetAntennaInterfaceCount(); i++)
            {
                if (pr.m_antennas[i].m_tx == tx && pr.m_antennas[i].m_rx == rx)
                {
                    pTagReport.m_AntID = i + 1;
                    break;
                }
            }
            nSize  -= 2;
        }

        if ((metaflags & M60_I8000P6C_META_BIT_MASK_TIMESTAMP) > 0)
        {
            if (reportdata.readable_length() < 4 || nSize < 4) return null;
            UINT32 timeStamp = new UINT32(0L);
            pTagReport.m_timeStamp = 0;
            reportdata.ReadData(timeStamp);
            pTagReport.m_timeStamp=timeStamp.getValue();
            nSize -= 4;
            pTagReport.m_metaFlags |= 0x02;
        }
        if ((metaflags & M60_I8000P6C_META_BIT_MASK_FREQ) > 0)
        {
            if (reportdata.readable_length() < 3 || nSize < 3) return null;
            byte[] tmp = new byte[3];
            pTagReport.m_freq = 0;
            reportdata.ReadData(tmp, 3);
            long ch1 = ((long)tmp[0] & 0x000000FFL);
            long ch2 = ((long)tmp[1] & 0x000000FFL);
            long ch3 = ((long)tmp[2] & 0x000000FFL);
            // The three bytes form a little-endian value: 0x40, 0x0D, 0x03 give 0x030D40 = 200000.
            pTagReport.m_freq = ch1 | (ch2 << 8) | (ch3 << 16);

            nSize -= 3;
            pTagReport.m_metaFlags |= 0x04;
        }
        if ((metaflags & M60_I8000p6C_META_BIT_MASK_RSSI) > 0)
        {
            if (reportdata.readable_length() < 1 || nSize < 1) return null;
            pTagReport.m_RSSI = reportdata.ReadData();
            --nSize;
            pTagReport.m_metaFlags |= 0x08;
        }
        if ((metaflags & M60_I8000p6C_META_BIT_MASK_READCNT) > 0)
        {
            if (reportdata.readable_length() < 1 || nSize < 1) return null;
            pTagReport.m_readCnt = reportdata.ReadData();
            // The read count is an unsigned byte, so -1 becomes 255.
            if (pTagReport.m_readCnt < 0) pTagReport.m_readCnt += 0x100;
            --nSize;
            pTagReport.m_metaFlags |= 0x10;
        }
        if ((metaflags & M60_I8000p6C_META_BIT_MASK_TAGDATA) > 0)
        {
            if (reportdata.readable_length() < 2 || nSize < 2) return null;
            UINT16 tagDataBitsLenTmp = new UINT16((char)0);
            reportdata.ReadData(tagDataBitsLenTmp);
            char tagDataBitsLen = tagDataBitsLenTmp.getValue();
            nSize -= 2;
            // Unlike the EPC length, this truncates: 20 bits gives 2 bytes, and the partial byte
            // is not read.
            char tagDataLen = (char)(tagDataBitsLen / 8);
            if (reportdata.readable_length() < tagDataLen || nSize < tagDataLen) return null;
            byte[] tagData = new byte[tagDataLen];
            reportdata.ReadData(tagData, tagDataLen);
            pTagReport.m_tagData.WriteData(tagData,0,tagDataLen);
            nSize -= tagDataLen;
            id.WriteData(tagData,0,tagDataLen);
            pTagReport.m_metaFlags |= 0x20;

        }
        if ((metaflags & M60_I8000p6C_META_BIT_MASK_EMBEDDED )>0 )
        {
            TypeEBV ebv = new TypeEBV();
            if (!TypeEBV.ParseDWordEBV(reportdata, ebv)) return null;
            // nSize is reduced by the EBV's own size before it is compared with the length the EBV
            // announces.
            nSize -= ebv.m_len;
            long embLen = ebv.ToDWord();

            if (nSize < embLen ||  reportdata.readable_length() < embLen ) return null;

            M60TagAccessTransform transform = new M60TagAccessTransform();
            // The embedded records go into the report's own access set. The transform stops after
            // embLen bytes or at the first incomplete record.
            transform.Transform( reportdata, pTagReport.m_accessSet, (int)embLen);
        }
        // The Identifier is the hex of the EPC bytes followed by any tag data bytes.
        pTagReport.m_Identifier = GFunction.encodeHexStr(id.GetBuffer(),id.getBufferLen());
        return pTagReport;
    }

}
