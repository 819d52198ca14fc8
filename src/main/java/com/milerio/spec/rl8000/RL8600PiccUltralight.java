/*
 * Opens and closes a reader connection to a tag with a 7-byte UID and reads or writes its pages.
 * Connect sends a request with the protocol and tag hard ids and the UID. It keeps the connection
 * id the reader returns in an RL8600ISO14443aPiccConnHandle. Disconnect sends that id back, and
 * Access picks page read or write, which encode page start, count and data. Those calls pass the
 * handle to the protocol object's Transceive. Disconnect casts its handle to
 * RL8600ISO14443aPiccConnHandle, so it needs a handle made by Connect.
 */
package com.milerio.spec.rl8000;

import com.milerio.def.TAG_CMD_CODING;
import com.milerio.reader.DriverRL8000;
import com.milerio.spec.L0_APL;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.L0_PICC_ULTRALIGHT;
import com.milerio.spec.SpecConnPrmsMfclUltralight;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.TagOperateHandle;
import com.milerio.spec.Ultralight_SpecReadMultiplePages;
import com.milerio.spec.Ultralight_SpecWriteMultiplePages;
import com.milerio.transport.BufferPack;

public class RL8600PiccUltralight extends L0_PICC_ULTRALIGHT
{
	public RL8600PiccUltralight()
	{
		super();
	}

	public static RL8600PiccUltralight create()
	{
		RL8600PiccUltralight pPICC = new RL8600PiccUltralight();

		return pPICC;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_PICC_ULTRALIGHT#Connect(com.milerio.spec.SpecConnectParams, com.milerio.spec.TagOperateHandle)
	 */
	@Override
	public int Connect(SpecConnectParams Params, TagOperateHandle hOut) {
		BufferPack snd_packet = new BufferPack(256);
		BufferPack recv_packet = new BufferPack(256);

		DriverRL8000 prdr = (DriverRL8000) this.m_reader;
		L0_APL apl = (L0_APL) this.m_apl;

		// If Params is another parameter type this cast throws ClassCastException; only a null
		// Params reaches the -3 return.
		SpecConnPrmsMfclUltralight uldPrms = (SpecConnPrmsMfclUltralight) Params;
		if (uldPrms == null)
		{
			return -3;
		}

		int iret;
		// connect request: command, reserved, APL id, PICC id, UID length, UID
		snd_packet.WriteData((byte) 50);
		snd_packet.WriteData((byte) 0);
		snd_packet.WriteData((byte) apl.GetHardId());
		snd_packet.WriteData((byte) this.GetHardId());
		snd_packet.WriteData((byte) 7);
		snd_packet.WriteData(uldPrms.m_uid, 0, 7);

		// The command code is sent again beside the packet, and the driver waits up to 1000 ms.
		// Any non-zero driver status is returned as is.
		iret = prdr.transceive((byte) 50,
				snd_packet, recv_packet,
				1000L);
		if (iret != 0)
		{
			return iret;
		}
		// An empty reply carries no connection id and is reported as -12.
		if (recv_packet.GetReadtableBuffer().length < 1)
		{
			iret = -12;
			return iret;
		}

		// The first reply byte is the reader-assigned connection id that Disconnect sends back.
		byte connId = recv_packet.ReadData();

		RL8600ISO14443aPiccConnHandle hTag = RL8600ISO14443aPiccConnHandle
				.Create();
		if (hTag != null) {
			hTag.m_picc = this;
			hTag.m_conn_id = connId;
			hTag.m_uidlen = (byte) 7;
			// Copies exactly 7 UID bytes, matching the length byte sent; a shorter m_uid throws
			// IndexOutOfBoundsException.
			System.arraycopy(uldPrms.m_uid, 0, hTag.m_uid, 0,
					7);
		}
		hOut.setTagHandle(hTag);

		return 0;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_PICC_ULTRALIGHT#Disconnect(com.milerio.spec.L0_PICC_HANDLE)
	 */
	@Override
	public int Disconnect(L0_PICC_HANDLE h) {
		BufferPack snd_packet = new BufferPack(256);
		BufferPack recv_packet = new BufferPack(256);
		DriverRL8000 prdr = (DriverRL8000) this.m_reader;
		RL8600ISO14443aPiccConnHandle hTagConn = (RL8600ISO14443aPiccConnHandle) h;

		int iret;

		// Command 51 followed only by the connection id saved by Connect; the reply body is not
		// read.
		snd_packet.WriteData((byte) 51);
		snd_packet.WriteData(hTagConn.m_conn_id);

		iret = prdr.transceive((byte) 51, snd_packet,
				recv_packet, 1000L);
		if (iret != 0) {
			return iret;
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_PICC_ULTRALIGHT#Access(com.milerio.spec.L0_PICC_HANDLE, com.milerio.spec.SpecTagAccess)
	 */
	@Override
	public int Access(L0_PICC_HANDLE h, SpecTagAccess tagAccess) {
		// -3 is the result for any access code other than 2 (page read) or 3 (page write).
		int iret = -3;
		if (tagAccess.m_AccessCode == 2L)
		{
			iret = UltralightReadMultiplePages(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 3L)
		{
			iret = UltralightWriteMultiplePages(h, tagAccess);
		}
		return iret;
	}

	/* (non-Javadoc)
	 * @see com.milerio.spec.L0_PICC_ULTRALIGHT#GetHardId()
	 */
	@Override
	public long	GetHardId() {
		return 1L;
	}


	private int UltralightReadMultiplePages(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		BufferPack params = new BufferPack(256);
		BufferPack result = new BufferPack(256);
		L0_APL apl = (L0_APL) this.m_apl;
		// When the code is 2 the request must be an Ultralight_SpecReadMultiplePages, or this cast
		// throws.
		Ultralight_SpecReadMultiplePages p = (Ultralight_SpecReadMultiplePages) tagAccess;
		EncodeSpecReadMultiplePagesReq(p, params);
		int iret = apl.Transceive(h, TAG_CMD_CODING.MFULTRALIGHT_ACC_READ_MULTIPLE_PAGES, params, result);
		if(iret != 0)
		{
			return iret;
		}

		// Appends the whole readable reply to m_respPageData without checking its length against
		// the requested page count.
		p.m_respPageData.WriteData(result.GetReadtableBuffer(), 0, result.GetReadtableBuffer().length);

		return 0;
	}

	private static void EncodeSpecReadMultiplePagesReq(Ultralight_SpecReadMultiplePages p, BufferPack params)
	{
		// Both values are narrowed to char, so only their low 16 bits are kept.
		params.WriteData((char) p.m_reqPageStart);
		params.WriteData((char) p.m_reqPageNum);
	}

	private int UltralightWriteMultiplePages(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		BufferPack params = new BufferPack(256);
		BufferPack result = new BufferPack(256);
		L0_APL apl = (L0_APL) this.m_apl;
		int iret;

		Ultralight_SpecWriteMultiplePages p = (Ultralight_SpecWriteMultiplePages) tagAccess;
		EncodeSpecWriteMultiplePagesReq(p, params);
		// Only the status is returned; any reply data in result is discarded.
		iret = apl.Transceive(h, TAG_CMD_CODING.MFULTRALIGHT_ACC_WRITE_MULTIPLE_PAGES, params, result);

		return iret;
	}

	private static void EncodeSpecWriteMultiplePagesReq(Ultralight_SpecWriteMultiplePages p, BufferPack params)
	{
		params.WriteData((char) p.m_reqPageStart);
		params.WriteData((char) p.m_reqPageNum);

		// each page holds 4 bytes
		byte[] q = new byte[(int) (p.m_reqPageNum * 4)];
		if(q != null)
		{
			// Takes m_reqPageNum*4 bytes from m_reqPageDataToWrite. For example, count 2 takes 8
			// bytes, which follow the start and count in params.
			p.m_reqPageDataToWrite.ReadData(q, (int) (p.m_reqPageNum * 4));
			params.WriteData(q, 0, (int) (p.m_reqPageNum * 4));
		}
	}
}
