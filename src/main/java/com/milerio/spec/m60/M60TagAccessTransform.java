/*
 * Converts between tag access requests and the M60 embedded-command byte format, in both
 * directions. Encoding writes one command byte for a write or lock access, then hands off to
 * EncodeCmdWriteReq or EncodeCmdLockReq, which append an EBV length followed by the parameters.
 * Decoding walks a run of code/status records, consumes any data a record returns, and adds one
 * write or lock result per recognised code to a SpecTagAccessSet. Both directions use the same
 * command byte constants, so a code written on encode is the code matched on decode.
 */
package com.milerio.spec.m60;

import com.milerio.spec.ISO180006C_TA_SpecLock;
import com.milerio.spec.ISO180006C_TA_SpecWrite;
import com.milerio.spec.RFIDCOM_ISO180006C;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.SpecTagAccessSet;
import com.milerio.spec.TypeEBV;
import com.milerio.transport.BufferPack;

public class M60TagAccessTransform {
    /**
     * Command bytes written ahead of each encoded access and compared with the code of each
     * decoded record.
     */
    private byte M60_EMBEDDED_CMD_WRITE = (byte)0x11;
    private byte M60_EMBEDDED_CMD_LOCK =(byte) 0x12;
    public void Transform( SpecTagAccess access ,BufferPack cmdPck )
    {
        // An access code other than write or lock matches neither branch and leaves cmdPck
        // untouched.
        if ( access == null ) return;
        /// encode to m60 tag access data.
        /// do not encode result and data here.
        if ( access.m_AccessCode == RFIDCOM_ISO180006C.CMD_WRITE)
        {
            cmdPck.WriteData( M60_EMBEDDED_CMD_WRITE );
            EncodeCmdWriteReq( access,cmdPck );
        }
        else if ( access.m_AccessCode == RFIDCOM_ISO180006C.CMD_LOCK)
        {
            cmdPck.WriteData( M60_EMBEDDED_CMD_LOCK );
            EncodeCmdLockReq( access,cmdPck );
        }

    }
    /**
     * Decoding sets an error only for FAIL, and every other status yields ErrorCode 0. Only
     * READ_SUCCESS is followed by a length byte and data.
     */
    private  byte M60_TAG_ACCESS_STA_FAIL = (byte)0X00;// Access fail.
    byte M60_TAG_ACCESS_STA_WRITE_SUCCESS = (byte)0x01; 	// write success , no data return
    private byte M60_TAG_ACCESS_STA_READ_SUCCESS = (byte)0x02; 	// read success, tag data return 。
    /// <summary>
    /// transform m60 embeddeds commands data to the SpecTagAccessSet
    /// </summary>
    public void Transform(BufferPack pck , SpecTagAccessSet set , int embCmdsLen  )
    {
        BufferPack datas=null; byte code=0; byte status = 0; int dlen = 0;
        // embCmdsLen bounds the bytes this call may consume, and each guard checks it together
        // with the buffer. A short or truncated record stops the loop, and results already added
        // stay in the set.
        while (pck.readable_length() > 0 &&  embCmdsLen>0)
        {
            if ( pck.readable_length() <2 || embCmdsLen<2  ) break;
            datas=new BufferPack(256);
            code = pck.ReadData();status = pck.ReadData();
            embCmdsLen -= 2;
            if (status == M60_TAG_ACCESS_STA_READ_SUCCESS )
            {
                if ( pck.readable_length() < 1 || embCmdsLen < 1  ) break;
                dlen = pck.ReadData();
                // The length byte is signed in Java, so 0xC8 reads as -56 and becomes 200.
                if (dlen < 0 ) dlen += 0x100;
                --embCmdsLen;
                if ( pck.readable_length() < dlen || embCmdsLen < dlen) break;
                byte[] raw = new byte[dlen];
                pck.ReadData(raw, dlen);
                datas.WriteData(raw, 0,dlen);
                embCmdsLen -= dlen;
            }

            // A record with an unrecognised code is consumed but adds nothing to the set.
            if (code == M60_EMBEDDED_CMD_WRITE)
            {
                ISO180006C_TA_SpecWrite pCmdWrite = ISO180006C_TA_SpecWrite.Create_2();
                if (pCmdWrite != null)
                {
                    if ( status == M60_TAG_ACCESS_STA_FAIL)
                    {
                        pCmdWrite.m_ErrorCode = -1;
                    }
                    else
                    {
                        pCmdWrite.m_ErrorCode = 0;
                    }
                    set.AddTagAccess(pCmdWrite);
                }

            }
            else if (code == M60_EMBEDDED_CMD_LOCK)
            {
                ISO180006C_TA_SpecLock pCmdLock = ISO180006C_TA_SpecLock.Create_2();
                if (pCmdLock != null)
                {
                    if ( status == M60_TAG_ACCESS_STA_FAIL)
                    {
                        pCmdLock.m_ErrorCode  = -1;
                    }
                    else
                    {
                        pCmdLock.m_ErrorCode = 0;
                    }
                    set.AddTagAccess(pCmdLock);
                }
            }

        }

    }
    /// <summary>
    /// encode write command request.
    /// </summary>
    /// <param name="access"></param>
    /// <param name="data"></param>
    public   void EncodeCmdWriteReq(SpecTagAccess access, BufferPack data)
    {
        TypeEBV ebv = new TypeEBV();
        TypeEBV ebv2 = new TypeEBV();
        ISO180006C_TA_SpecWrite pCmdWrite = (ISO180006C_TA_SpecWrite)access;
        if (pCmdWrite == null) return;
        ebv.FromDWord(pCmdWrite.m_WordPtr);
        // The length covers the bank byte, the pointer EBV, the count byte and two bytes per word.
        // With a one-byte pointer EBV and WordCount 2 it is 1 + 1 + 1 + 4 = 7.
        long prmLen = 1L + ebv.m_len + 1L + pCmdWrite.m_WordCount * 2L;
        ebv2.FromDWord(prmLen);
        // The length goes first as an EBV, followed by the fields in the same order they were
        // counted.
        data.WriteData(ebv2.m_value, 0,(int)ebv2.m_len);
        data.WriteData(pCmdWrite.m_MemBank);
        data.WriteData(ebv.m_value,0,(int)ebv.m_len);
        // Only the low eight bits of WordCount are sent.
        data.WriteData((byte)pCmdWrite.m_WordCount);
        data.WriteData(pCmdWrite.m_WordData);

    }

    /// <summary>
    /// encode lock command request.
    /// </summary>
    /// <param name="access"></param>
    /// <param name="data"></param>
    public void EncodeCmdLockReq(SpecTagAccess access, BufferPack data)
    {
        ISO180006C_TA_SpecLock pCmdLock = (ISO180006C_TA_SpecLock)access;
        if (pCmdLock == null) return;
        TypeEBV ebv = new TypeEBV();
        // The announced parameter length is fixed at 4 whatever the mask and action values are.
        ebv.FromDWord(4L);
        data.WriteData(ebv.m_value,0,(int)ebv.m_len);
        data.WriteData(pCmdLock.m_mask);
        data.WriteData(pCmdLock.m_action);

    }
}
