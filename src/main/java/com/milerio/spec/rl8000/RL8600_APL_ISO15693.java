/*
 * ISO15693 protocol object for the RL8000 reader. Connect reverses the caller's UID for addressed
 * modes, sends a select first in mode 2, and returns an L0_ISO15693_PICC_HANDLE holding mode and
 * UID. Transceive builds connection parameters from that handle, with the UID added only in mode
 * 1. It calls the driver under its lock with a 500 ms timeout. CmdReset and CmdSelect send access
 * codes 1 and 2 with empty parameters. The class also encodes inventory parameters and decodes
 * 9-byte inventory reports.
 */
package com.milerio.spec.rl8000;

import com.milerio.api.GFunction;
import com.milerio.reader.DriverRL8000;
import com.milerio.spec.ISO15693TagDataReport;
import com.milerio.spec.L0_APL_ISO15693;
import com.milerio.spec.L0_ISO15693_PICC_HANDLE;
import com.milerio.spec.L0_PICC;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.SpecAIPInvenParamISO15693;
import com.milerio.spec.SpecAirProtocInvenParam;
import com.milerio.spec.SpecConnPrmsISO15693;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecInvenParamSet;
import com.milerio.spec.TagDataReport;
import com.milerio.spec.TagOperateHandle;
import com.milerio.transport.BufferPack;

public class RL8600_APL_ISO15693 extends L0_APL_ISO15693
{
	/**
	 * Access codes given to Transceive by CmdReset and CmdSelect.
	 */
	private byte ISO15693_ACC_RESET = 1;
	private byte ISO15693_ACC_SELECT = 2;

	public RL8600_APL_ISO15693() {
		super();
	}

	/**
	 * @see com.milerio.spec.L0_APL_ISO15693#Inventory(byte, int, com.milerio.spec.SpecAirProtocInvenParam, com.milerio.spec.SpecInvenParamSet)
	 */
	@Override
	public int Inventory(byte AIType, int mTimeout, SpecAirProtocInvenParam AIPInvnParm, SpecInvenParamSet otherParams) {
		return -1;
	}

	public static RL8600_APL_ISO15693 create() {
		RL8600_APL_ISO15693 pAPL = new RL8600_APL_ISO15693();
		return pAPL;
	}

	public int CmdReset(L0_PICC_HANDLE h) {

		int iret = 0;
		BufferPack params = new BufferPack(256);
		BufferPack result = new BufferPack(256);

		iret = Transceive(h, ISO15693_ACC_RESET, params, result);
		if(iret != 0)
		{
			return iret;
		}

		return 0;
	}

	public int CmdSelect(L0_PICC picc, byte[] uid)
	{
		int iret = 0;
		BufferPack params = new BufferPack(256);
		BufferPack result = new BufferPack(256);
		L0_ISO15693_PICC_HANDLE iso15693HPICC = new L0_ISO15693_PICC_HANDLE();

		iso15693HPICC.m_picc=picc;
		// Mode 1 makes Transceive send the UID with the select; uid must hold at least 8 bytes.
		iso15693HPICC.m_AddressMode=1;
		System.arraycopy(uid, 0, iso15693HPICC.m_uid, 0, 8);

		iret=Transceive(iso15693HPICC, ISO15693_ACC_SELECT, params, result);
		if(iret != 0)
		{
			return iret;
		}

		return 0;
	}

	public int Connect(L0_PICC picc, SpecConnectParams Params, TagOperateHandle hOut) {
		int iret;
		byte[] uid = new byte[8];

		// A parameter object of another type throws ClassCastException; only null gives -3.
		SpecConnPrmsISO15693 iso15693prm = (SpecConnPrmsISO15693) Params;
		if (iso15693prm == null) {
			iret = -3;
			return iret;
		}

		// the UID is kept in reversed byte order for addressed modes
		byte addr_mode = iso15693prm.m_AddrMode;
		// In mode 0 the UID is not read from the parameters and stays the fresh zeroed array.
		if (addr_mode != 0) {
			System.arraycopy(iso15693prm.m_UID, 0, uid, 0, 8);
			GFunction.BytesReverse(uid, 8);
		}

		// Mode 2 selects the tag first with the reversed UID. The stored handle keeps mode 2, so
		// later Transceive calls send only the mode byte.
		if (addr_mode == (byte) 2) {
			iret = CmdSelect(picc, uid);
			if (iret != 0) {
				return iret;
			}
		}

		L0_ISO15693_PICC_HANDLE h = L0_ISO15693_PICC_HANDLE.Create_2();
		if (h != null) {
			h.m_picc = picc;
			h.m_AddressMode = addr_mode;
			System.arraycopy(uid, 0, h.m_uid, 0, 8);
		}

		hOut.setTagHandle(h);
		return 0;
	}

	@Override
	public int Transceive(L0_PICC_HANDLE h, long accessCode, BufferPack parameters, BufferPack result)
	{
		int iret = 0;
		BufferPack connParam = new BufferPack(256);
		L0_ISO15693_PICC_HANDLE hPICCISO15693 = (L0_ISO15693_PICC_HANDLE) h;
		DriverRL8000 prdr = (DriverRL8000) m_reader;

		// The driver lock ties this exchange to other users of the same lock.
		prdr.m_syncLock.lock();

		// addressed mode also sends the UID
		if (hPICCISO15693.m_AddressMode == 1) {
			connParam.WriteData(hPICCISO15693.m_AddressMode);
			connParam.WriteData(hPICCISO15693.m_uid, 0,
					8);
		}
		else {
			connParam.WriteData(hPICCISO15693.m_AddressMode);
		}

		// Connection id is 0 here, since the tag is addressed by the mode byte and UID in
		// connParam; timeout 500 ms.
		iret = prdr.access_transceive(h, (byte) 0, connParam, accessCode,
				parameters, result, 500L);

		prdr.m_syncLock.unlock();

		return iret;
	}

	@Override
	public int EncodeInvenParam(SpecAirProtocInvenParam pSpec, BufferPack binayData)
	{
		if(pSpec == null)
		{
			return -3;
		}

		SpecAIPInvenParamISO15693 iso15693Spec = (SpecAIPInvenParamISO15693)pSpec;

		// A disabled AFI is replaced by a 0 byte, so the output is always two fields: AFI, then
		// slot type.
		if(iso15693Spec.m_enableAFI)
		{
			binayData.WriteData(iso15693Spec.m_AFI);
		}
		else
		{
			binayData.WriteData((byte)0);
		}
		binayData.WriteData(iso15693Spec.m_slotType);

		return 0;
	}

	@Override
	public TagDataReport DecodeInvenTagReport(long antID, long tagId, byte[] pReprtData, long dLen)
	{
		// report: 8-byte UID followed by DSFID
		if(dLen < 9)
		{
			// Shorter reports yield null, and bytes after the ninth are ignored.
			return null;
		}

		// Reverses the first 8 bytes of the caller's array in place. A report starting 01 02 ...
		// 08 gives the UID 08 07 ... 01 and the identifier 0807060504030201.
		GFunction.BytesReverse(pReprtData, 8);
		String strUID = GFunction.encodeHexStr(pReprtData, 8);

		ISO15693TagDataReport pTDR = ISO15693TagDataReport.create_2();
		if(null != pTDR)
		{
			pTDR.m_PICCType = tagId;
			pTDR.m_AIPType = 1L;
			pTDR.m_AntID = antID;
			pTDR.m_Identifier = strUID;
			// The DSFID is the ninth byte, which the reversal leaves unchanged.
			pTDR.m_dsfid = pReprtData[8];
			System.arraycopy(pReprtData, 0, pTDR.m_uid, 0, 8);
		}

		return pTDR;
	}

	@Override
	public long	GetHardId() {
		// Same value as m_AIPType set in DecodeInvenTagReport.
		return 1L;
	}
}
