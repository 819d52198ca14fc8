/*
 * ISO14443A protocol object for the RL8000 reader. It turns raw inventory UID bytes into
 * ISO14443ATagDataReport objects and passes tag access requests to the driver under the driver
 * lock. Each request carries the connection id from an RL8600ISO14443aPiccConnHandle. Inventory
 * always returns -1 and EncodeInvenParam writes nothing, so only report decoding and Transceive do
 * work here.
 */
package com.milerio.spec.rl8000;

import com.milerio.api.GFunction;
import com.milerio.reader.DriverRL8000;
import com.milerio.spec.ISO14443ATagDataReport;
import com.milerio.spec.L0_APL_ISO14443A;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.SpecAirProtocInvenParam;
import com.milerio.spec.SpecInvenParamSet;
import com.milerio.spec.TagDataReport;
import com.milerio.transport.BufferPack;

public class RL8600_APL_ISO14443a extends L0_APL_ISO14443A {
	/**
	 * Default constructor
	 */
	public RL8600_APL_ISO14443a() {
		super();
	}

	public static RL8600_APL_ISO14443a create() {
		RL8600_APL_ISO14443a pAPL = new RL8600_APL_ISO14443a();

		return pAPL;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_APL_ISO14443A#Inventory(byte, int, com.milerio.spec.SpecAirProtocInvenParam, com.milerio.spec.SpecInvenParamSet)
	 */
	@Override
	public int Inventory(byte AIType, int mTimeout, SpecAirProtocInvenParam AIPInvnParm, SpecInvenParamSet otherParams) {
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_APL_ISO14443A#DecodeInvenTagReport(long, long, byte[], long)
	 */
	@Override
	public TagDataReport DecodeInvenTagReport(long antID, long tagId, byte[] pReprtData, long dLen) {
		// The identifier covers the whole array, while m_uid and m_uidlen take only the first dLen
		// bytes.
		String strUID = GFunction.encodeHexStr(pReprtData);

		ISO14443ATagDataReport pTDR = ISO14443ATagDataReport.create_2();
		if (null != pTDR) {
			// Same value as GetHardId below.
			pTDR.m_AIPType = 2L;
			pTDR.m_PICCType = tagId;
			pTDR.m_AntID = antID;
			pTDR.m_Identifier = strUID;
			pTDR.m_uidlen = (byte) dLen;
			// Throws IndexOutOfBoundsException if dLen exceeds pReprtData or m_uid.
			System.arraycopy(pReprtData, 0, pTDR.m_uid, 0, (int) dLen);
		}

		return pTDR;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_APL_ISO14443A#EncodeInvenParam(com.milerio.spec.SpecAirProtocInvenParam, com.milerio.transport.BufferPack)
	 */
	@Override
	public int EncodeInvenParam(SpecAirProtocInvenParam pSpec, BufferPack binayData) {
		return 0;
	}

	/**
	 * Overload without a length: the full array length is used for both the identifier and the UID
	 * copy.
	 */
	public TagDataReport DecodeInvenTagReport(long antID, long tagId, byte[] pReprtData) 
	{
		String strUID = GFunction.encodeHexStr(pReprtData);

		ISO14443ATagDataReport pTDR = ISO14443ATagDataReport.create_2();
		if (null != pTDR) {
			pTDR.m_AIPType = 2L;
			pTDR.m_PICCType = tagId;
			pTDR.m_AntID = antID;
			pTDR.m_Identifier = strUID;
			pTDR.m_uidlen = (byte) pReprtData.length;
			System.arraycopy(pReprtData, 0, pTDR.m_uid, 0, pReprtData.length);
		}

		return pTDR;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_APL_ISO14443A#GetHardId()
	 */
	@Override
	public long	GetHardId()
	{
		return 2L;
	}

	 /* (non-Javadoc)
	 * @see com.milerio.spec.L0_APL_ISO14443A#Transceive(com.milerio.spec.L0_PICC_HANDLE, long, com.milerio.transport.BufferPack, com.milerio.transport.BufferPack)
	 */
	@Override
	public int Transceive(L0_PICC_HANDLE h, long accessCode, BufferPack parameters, BufferPack result) {
		// Fixed 1000 ms timeout.
		return Transceive(h, accessCode, parameters, result, 1000L);
	}

	private int Transceive(L0_PICC_HANDLE h, long accessCode, BufferPack parameters, BufferPack result, long timeout)
	{
		int iret = -1;
		// connParam stays empty here; the connection id goes to the driver as a separate argument.
		BufferPack connParam = new BufferPack(128);
		DriverRL8000 prdr = (DriverRL8000) m_reader;
		// The handle must be an RL8600ISO14443aPiccConnHandle, such as the one made by the
		// Ultralight Connect.
		RL8600ISO14443aPiccConnHandle hTagConn = (RL8600ISO14443aPiccConnHandle) h;

		// Holding the driver lock ties this exchange to other users of the same lock, so their
		// requests to the reader do not interleave.
		prdr.m_syncLock.lock();

		iret = prdr.access_transceive(h, hTagConn.m_conn_id, connParam, accessCode, parameters, result, timeout);

		prdr.m_syncLock.unlock();
		return iret;
	}

}
