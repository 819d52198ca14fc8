/*
 * Runs ISO 18000-6C tag accesses through the M60 reader driver. Connect hands off to the
 * M60_AIP_ISO180006C held in m_apl, and Access picks one of two inventory routines by access code.
 * Each routine holds driver.m_syncLock from just after its null checks until it returns. It builds
 * a SpecInvenParamSet whose Select masks bank 1 with the handle's EPC after its first four bytes,
 * and runs CmdInventory once per access antenna, or once with no antenna list. It then passes
 * every report through ParseTagReport to find the tag whose EPC matches. The read routine copies
 * that tag's data into the access; the embedded routine checks the access's answer. Both return 0
 * on a match and -1 otherwise.
 */
package com.milerio.spec.m60;

import com.milerio.spec.ISO180006C_TA_SpecRead;
import com.milerio.spec.L0_ISO180006C_PICC_HANDLE;
import com.milerio.spec.L0_ISO18000_6C_PICC;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.reader.DriverM60;
import com.milerio.spec.ISO18000p6CTagDataReport;
import com.milerio.spec.SpecAIPInvenParamISO180006C;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecInvenParamSet;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.TagDataReport;
import com.milerio.spec.TagOperateHandle;

import java.util.Vector;

public class M60_PICC_ISO18000_6C extends L0_ISO18000_6C_PICC {
    /**
     * 15 * 1000 = 15000, used as the stop-trigger timeout of every inventory that either routine
     * starts.
     */
    private final int MAX_ACCESS_TIME = (15 * 1000);

    public M60_PICC_ISO18000_6C() {
    }

    /**
     * Plain factory; the instance gets its m_apl from the base class, and Connect needs it.
     */
    public static M60_PICC_ISO18000_6C create() {
        return new M60_PICC_ISO18000_6C();
    }

    /**
     * Returns -1 when m_apl is null; any other value must be an M60_AIP_ISO180006C or the cast
     * throws ClassCastException.
     */
    @Override
    public int Connect(SpecConnectParams Params, TagOperateHandle hOut) {
        int iret = 0;
        M60_AIP_ISO180006C apl = (M60_AIP_ISO180006C) m_apl;
        if (apl == null) {
            iret = -1;
            return iret;
        }

        iret = apl.Connect(this, Params, hOut);
        return iret;
    }

    /**
     * Returns 0 without using h; this class keeps no per-connection state, and each access takes
     * and releases the driver lock itself.
     */
    @Override
    public int Disconnect(L0_PICC_HANDLE h) {
        return 0;
    }

    /**
     * Code 20 runs a read through InventoryReadCmd, codes 21, 22 and 23 run
     * InventoryWithEmbeddedCmd, and any other code returns -22 without touching the reader.
     */
    @Override
    public int Access(L0_PICC_HANDLE h, SpecTagAccess tagAccess) {
        int iret = 0;
        switch ((int) tagAccess.m_AccessCode) {
            case 20:
                iret = InventoryReadCmd(h, tagAccess);
                break;
            case 21:
            case 22:
                iret = InventoryWithEmbeddedCmd(h, tagAccess);
                break;
            case 23:
                iret = InventoryWithEmbeddedCmd(h, tagAccess);
                break;
            default:
                return -22;
        }
        return iret;
    }

    /**
     * epcLen and tadataLen are in/out: on entry each holds the capacity of its buffer, and on exit
     * the number of bytes copied. Returns false for a null report or an m_AIPType other than 4,
     * and then leaves both buffers alone.
     */
    private boolean ParseTagReport(TagDataReport p, byte[] epc, int[] epcLen, byte[] tagdata, int[] tadataLen) {
        ISO18000p6CTagDataReport ptdr = (ISO18000p6CTagDataReport) p;
        if (ptdr == null)
            return false;


        if (ptdr.m_AIPType != 4L) {
            return false;
        }

        // A report with no flags is treated as EPC-only, and that flag is written back into the
        // report object itself.
        if (ptdr.m_metaFlags == 0x00) {
            ptdr.m_metaFlags |= 1;
        }

        if ((ptdr.m_metaFlags & 1) != 0) {
            // Rounds the bit length up to whole bytes, clamped to capacity: 96 bits give 12 bytes,
            // and 100 bits give 13. If flag 0x01 is clear, epcLen keeps the caller's capacity.
            int epcBytes = (ptdr.m_bitsLen + 7) / 8;
            if (epcBytes > epcLen[0])
                epcBytes = epcLen[0];
            ptdr.m_epc.ReadData(epc, epcBytes);
            epcLen[0] = epcBytes;
        }

        // Tag data is copied only under flag 0x20. If that flag is clear, neither tagdata nor
        // tadataLen is changed. When the buffer is empty, ncopy is 0 and tadataLen becomes 0.
        if ((ptdr.m_metaFlags & 0x20) != 0) {
            int ncopy = ptdr.m_tagData.getBufferLen();
            if (ncopy > tadataLen[0])
                ncopy = tadataLen[0];
            if (ncopy > 0)
                ptdr.m_tagData.ReadData(tagdata, ncopy);
            tadataLen[0] = ncopy;
        }

        return true;
    }

    /**
     * Finds the tag named by the handle's EPC with a Select plus an inventory read, and stores the
     * first non-empty tag data from a matching report in readAccess.m_WordData.
     */
    private int InventoryReadCmd(L0_PICC_HANDLE h, SpecTagAccess tagAccess) {
        int iret = -1;

        DriverM60 driver = null;
        ISO180006C_TA_SpecRead readAccess = null;
        SpecInvenParamSet mInvenParam = new SpecInvenParamSet();
        SpecAIPInvenParamISO180006C iso180006cparam = null;
        L0_ISO180006C_PICC_HANDLE piccHandle = null;
        byte[] maskBits = new byte[251];
        int maskBitsLen = 0;
        int maskByteLen = 0;


        byte[] mAntennasId = new byte[64];
        byte mAntennasCnt = 0;
        boolean isSuccess = false;


        int idx = 0;
        byte[] pCurrentAntID = null;

        // These early returns come before the lock is taken, so they need no unlock.
        if ((h == null) || (tagAccess == null)) {
            iret = -3;
            return iret;
        }

        readAccess = (ISO180006C_TA_SpecRead) tagAccess;
        piccHandle = (L0_ISO180006C_PICC_HANDLE) h;
        driver = (DriverM60) (h.m_reader);

        if (driver == null) {
            iret = -3;
            return iret;
        }

        // From here on, every return path unlocks first; the routine has three early exits plus
        // the final one.
        driver.m_syncLock.lock();

        //////////////////////////////////////////////////////////////////////////////////////////
        // Step 1 Build Inventory param
        mInvenParam.m_StopTrigger.m_enable = true;
        mInvenParam.m_StopTrigger.m_triggerType = 3;
        mInvenParam.m_StopTrigger.m_timeout = MAX_ACCESS_TIME;
        mInvenParam.m_StopTrigger.m_triggerValue = 0x00;

        iso180006cparam = SpecAIPInvenParamISO180006C.create();
        if (iso180006cparam == null) {
            iret = -6;
            driver.m_syncLock.unlock();
            return iret;
        }

        // An EPC of 4 bytes or fewer leaves nothing to mask, so the routine fails with -6 here.
        if (piccHandle.m_epc_len <= 4) {
            iret = -6;
            driver.m_syncLock.unlock();
            return iret;
        }

        maskByteLen = piccHandle.m_epc_len - 4;
        // Byte 4 of m_epc lines up with the select pointer 0x20 (32 bits = 4 bytes), so the mask
        // covers bank 1 from that bit on; e.g. m_epc_len 16 gives a 12-byte, 96-bit mask.
        // m_epc_len above 255 would overflow the 251-byte maskBits and throw.
        System.arraycopy(piccHandle.m_epc, 4, maskBits, 0, maskByteLen);
        maskBitsLen = maskByteLen * 8;

        //only Target A and Selected Sessions
        iso180006cparam.m_enSelectParam = false;
        iso180006cparam.m_enInventoryRead = false;
        iso180006cparam.m_enMetaData = false;
        // Session, target, Q and select type are all zeroed before the Select is enabled below.
        iso180006cparam.m_protoParam.m_selType = 0;
        iso180006cparam.m_protoParam.m_session = 0;
        iso180006cparam.m_protoParam.m_Target = 0;
        iso180006cparam.m_protoParam.m_Q = 0;

        //bank select
        iso180006cparam.m_enSelectParam = true;
        // The Select filters on bank 1 starting at bit 0x20, using the mask built above, with no
        // truncation.
        iso180006cparam.m_selectParam.m_target = 4;
        iso180006cparam.m_selectParam.m_action = 0;
        iso180006cparam.m_selectParam.m_memBank = 1;
        iso180006cparam.m_selectParam.m_pointer = 0x20;
        iso180006cparam.m_selectParam.m_maskBits.WriteData(maskBits, 0, maskByteLen);
        iso180006cparam.m_selectParam.m_maskBitsLen = maskBitsLen;
        iso180006cparam.m_selectParam.m_truncate = 0;


        //ReadAccess
        //1 Config Read Param
        iso180006cparam.m_enInventoryRead = true;
        // Bank, word pointer and word count come straight from the caller's read access.
        iso180006cparam.m_readParam.m_MemBank = readAccess.m_MemBank;
        iso180006cparam.m_readParam.m_WordPtr = readAccess.m_WordPtr;
        iso180006cparam.m_readParam.m_WordCount = readAccess.m_WordCount;

        //2 Config Option Param
        iso180006cparam.m_enMetaData = true;
        // 33 is 0x21: bit 0x01 asks for the EPC and bit 0x20 for tag data, the two flags
        // ParseTagReport reads back.
        iso180006cparam.m_metaDataOption = 33L;
        // The handle's access password goes with the inventory.
        iso180006cparam.m_accessPwd = piccHandle.m_accessPwb;

        //3 Add to SpecInvenparamSet
        mInvenParam.AddAirProtocol(iso180006cparam);


        //////////////////////////////////////////////////////////////////////////////////////////
        // Step 2 .Select Inventory Antenna
        for (idx = 0; (idx < driver.mAccessAntennas.size()) && (idx < mAntennasId.length); idx++) {
            mAntennasId[idx] = driver.mAccessAntennas.get(idx).byteValue();
            mAntennasCnt++;
        }

        //////////////////////////////////////////////////////////////////////////////////////////
        // Step 3 . Do Inventory
        idx = 0;
        pCurrentAntID = null;

        // One pass per antenna. With 3 antennas, idx runs 0, 1, 2 and the loop stops once idx
        // reaches 3. With none, pCurrentAntID stays null, the count argument is 0, and a single
        // pass runs, because idx 1 >= 0 ends the loop.
        do {
            Vector<TagDataReport> report = new Vector<TagDataReport>();
            // The inner break only leaves the report loop, so this check stops the next antenna
            // from being inventoried after a success.
            if (isSuccess)
                break;

            if (mAntennasCnt > 0) {
                if (pCurrentAntID == null)
                    pCurrentAntID = new byte[1];
                pCurrentAntID[0] = mAntennasId[idx];
            }

            iret = driver.CmdInventory(1, (byte) ((pCurrentAntID == null) ? 0 : 1), pCurrentAntID, mInvenParam, report);
            // Any result other than 0 or -21 returns at once, and results from earlier passes are
            // discarded; -21 still lets this pass's reports be examined.
            if ((iret != 0) && (iret != -21)) {
                driver.m_syncLock.unlock();
                return iret;
            }

            for (int i = 0; i < report.size(); i++) {
                boolean isMatch = true;

                // Fresh 255-byte buffers for each report, with lengths set to their capacity
                // because ParseTagReport clamps to these values.
                byte[] epc = new byte[255];
                int[] epcLen = new int[1];
                byte[] tagdata = new byte[255];
                int[] tadataLen = new int[1];
                epcLen[0] = epc.length;
                tadataLen[0] = tagdata.length;

                //check match tag
                if (ParseTagReport(report.get(i), epc, epcLen, tagdata, tadataLen) == false)
                    continue;

                if (epcLen[0] <= 4)
                    continue;

                // The EPC must reach past byte 4 + maskByteLen before it can be compared; with
                // m_epc_len 16, a report needs at least 16 EPC bytes.
                if (epcLen[0] < maskByteLen + 4)
                    continue;

                isMatch = true;
                // Every mask byte is compared with no early exit; one difference rejects the
                // report.
                for (int k = 0; k < maskByteLen; k++) {
                    if (epc[4 + k] != maskBits[k])
                        isMatch = false;
                }
                if (!isMatch)
                    continue;

                //if cmd has data , copy data
                if ((isMatch == true) && (tadataLen[0] > 0)) {
                    readAccess.m_WordData.WriteData(tagdata, 0, tadataLen[0]);
                    isSuccess = true;
                    break;
                }

            }

            idx++;
            if (idx >= mAntennasCnt)
                break;
        } while (true);


        // -1 covers no reports, no EPC match, and matches that returned no data.
        if (isSuccess)
            iret = 0;
        else
            iret = -1;


        driver.m_syncLock.unlock();

        return iret;
    }


    /**
     * Like InventoryReadCmd, but it sets no read parameters. Instead, the caller's access is
     * attached to the inventory's access set, and success depends on the reader's answer for that
     * access.
     */
    private int InventoryWithEmbeddedCmd(L0_PICC_HANDLE h, SpecTagAccess tagAccess) {
        int iret = -1;

        DriverM60 driver = null;
        SpecInvenParamSet mInvenParam = new SpecInvenParamSet();
        SpecAIPInvenParamISO180006C iso180006cparam = null;
        L0_ISO180006C_PICC_HANDLE piccHandle = null;
        byte[] maskBits = new byte[251];
        int maskBitsLen = 0;
        int maskByteLen = 0;

        byte[] mAntennasId = new byte[64];
        byte mAntennasCnt = 0;
        boolean isSuccess = false;

        int idx = 0;
        byte[] pCurrentAntID = null;

        if ((h == null) || (tagAccess == null)) {
            iret = -3;
            return iret;
        }

        piccHandle = (L0_ISO180006C_PICC_HANDLE) h;
        driver = (DriverM60) (h.m_reader);

        if (driver == null) {
            iret = -3;
            return iret;
        }
        driver.m_syncLock.lock();

        //////////////////////////////////////////////////////////////////////////////////////////
        // Step 1 Build Inventory param
        mInvenParam.m_StopTrigger.m_enable = true;
        mInvenParam.m_StopTrigger.m_triggerType = 3;
        mInvenParam.m_StopTrigger.m_timeout = MAX_ACCESS_TIME;
        mInvenParam.m_StopTrigger.m_triggerValue = 0x00;

        iso180006cparam = SpecAIPInvenParamISO180006C.create();
        if (iso180006cparam == null) {
            iret = -6;
            driver.m_syncLock.unlock();
            return iret;
        }

        // An EPC that is too short gives -3 here, where the read routine gives -6.
        if (piccHandle.m_epc_len <= 4) {
            iret = -3;
            driver.m_syncLock.unlock();
            return iret;
        }

        // Same mask as the read routine: the handle's EPC from byte 4 on, with m_epc_len - 4 bytes
        // and eight times as many bits.
        maskByteLen = piccHandle.m_epc_len - 4;
        maskBitsLen = maskByteLen * 8;
        System.arraycopy(piccHandle.m_epc, 4, maskBits, 0, maskByteLen);

        //only Target A and Selected Sessions
        iso180006cparam.m_enSelectParam = false;
        iso180006cparam.m_enInventoryRead = false;
        iso180006cparam.m_enMetaData = false;
        iso180006cparam.m_protoParam.m_selType = 0;
        iso180006cparam.m_protoParam.m_session = 0;
        iso180006cparam.m_protoParam.m_Target = 0;
        iso180006cparam.m_protoParam.m_Q = 0;

        //bank select
        iso180006cparam.m_enSelectParam = true;
        iso180006cparam.m_selectParam.m_target = 4;
        iso180006cparam.m_selectParam.m_action = 0;
        iso180006cparam.m_selectParam.m_memBank = 1;
        iso180006cparam.m_selectParam.m_pointer = 0x20;
        iso180006cparam.m_selectParam.m_maskBits.WriteData(maskBits, 0, maskByteLen);
        iso180006cparam.m_selectParam.m_maskBitsLen = maskBitsLen;
        iso180006cparam.m_selectParam.m_truncate = 0;

        //2 Config Option Param
        iso180006cparam.m_enMetaData = true;
        // Only the EPC flag (0x01) is requested; the result of the embedded access is read from
        // the report's access set, not from tag data.
        iso180006cparam.m_metaDataOption = 1L;
        iso180006cparam.m_accessPwd = piccHandle.m_accessPwb;

        //3 Add Access Cmd to Inventory
        iso180006cparam.m_accessSet.AddTagAccess(tagAccess);

        //4 Add to SpecInvenparamSet
        mInvenParam.AddAirProtocol(iso180006cparam);

        //////////////////////////////////////////////////////////////////////////////////////////
        // Step 2 .Select Inventory Antenna
        for (idx = 0; (idx < driver.mAccessAntennas.size()) && (idx < mAntennasId.length); idx++) {
            mAntennasId[idx] = driver.mAccessAntennas.get(idx).byteValue();
            mAntennasCnt++;
        }

        //////////////////////////////////////////////////////////////////////////////////////////
        // Step 3 . Do Inventory
        idx = 0;
        pCurrentAntID = null;


        // Same antenna stepping as the read routine, but the success check sits at the end of the
        // pass.
        do {
            Vector<TagDataReport> report = new Vector<TagDataReport>();
            if (mAntennasCnt > 0) {
                if (pCurrentAntID == null)
                    pCurrentAntID = new byte[1];
                pCurrentAntID[0] = mAntennasId[idx];
            }

            // Each pass reuses the same mInvenParam, so every antenna gets the same Select and
            // embedded access.
            iret = driver.CmdInventory(1, (byte) ((pCurrentAntID == null) ? 0 : 1), pCurrentAntID, mInvenParam, report);
            if ((iret != 0) && (iret != -21)) {
                driver.m_syncLock.unlock();
                return iret;
            }

            for (int i = 0; i < report.size(); i++) {
                boolean isMatch = false;
                // tagdata has 256 bytes, but it is only filled under flag 0x20, which this
                // inventory does not request.
                byte[] epc = new byte[255];
                int[] epcLen = {255};
                byte[] tagdata = new byte[256];
                int[] tadataLen = {tagdata.length};
                //check match tag
                if (ParseTagReport(report.get(i), epc, epcLen, tagdata, tadataLen) == false)
                    continue;
                // Same length and byte-by-byte EPC checks as the read routine, against bytes 4
                // onward of the reported EPC.
                if (epcLen[0] <= 4)
                    continue;
                if (epcLen[0] < maskByteLen + 4)
                    continue;

                isMatch = true;
                for (int k = 0; k < maskByteLen; k++) {
                    if (epc[4 + k] != maskBits[k])
                        isMatch = false;
                }
                if (!isMatch)
                    continue;
                // A matching tag counts only if the reader's answer for the embedded access, in the
                // report's access set, has m_ErrorCode 0. The remaining antennas are then skipped.
                SpecTagAccess answer = ((ISO18000p6CTagDataReport) report.get(i)).m_accessSet.GetTagAccessByOprCode(tagAccess.m_AccessCode);
                if (isMatch && answer != null && answer.m_ErrorCode == 0) {
                    isSuccess = true;
                    break;
                }

            }

            idx++;
            // A success or the last antenna ends the loop. With 2 antennas and a match on the
            // first, idx becomes 1 and isSuccess stops the loop there.
            if (isSuccess || idx >= mAntennasCnt)
                break;
        } while (true);


        // -1 means no matching tag answered the embedded access with error code 0 on any antenna.
        if (isSuccess)
            iret = 0;
        else
            iret = -1;


        driver.m_syncLock.unlock();

        return iret;
    }
}
