package com.milerio.reader;

import com.milerio.spec.L0_APL;
import com.milerio.spec.L0_PICC;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.SpecAIPInvenParamISO14443A;
import com.milerio.spec.SpecAIPInvenParamISO15693;
import com.milerio.spec.SpecAirProtocInvenParam;
import com.milerio.spec.SpecInvenParamSet;
import com.milerio.spec.TagDataReport;
import com.milerio.spec.rl8000.RL8600PiccMFCLS50;
import com.milerio.spec.rl8000.RL8600PiccNxpIcodeSLI;
import com.milerio.spec.rl8000.RL8600PiccNxpIcodeSLIX;
import com.milerio.spec.rl8000.RL8600PiccNxpIcodeSLIX2;
import com.milerio.spec.rl8000.RL8600PiccUltralight;
import com.milerio.spec.rl8000.RL8600_APL_ISO14443a;
import com.milerio.spec.rl8000.RL8600_APL_ISO15693;
import com.milerio.transport.BufferPack;
import com.milerio.transport.CommTransport;

/**
 * Driver for the RL8000 (ISO15693 with the NXP ICODE commands, MIFARE Classic S50, Ultralight).
 * Requests are [cmd][arguments]; every reply is [cmd][0x00][status][data], status 0 meaning
 * success. Commands:
 *	1 device info: reply ver[2] prodType[3] serial[5].
 *	49 inventory: [antCnt][antIds][aplCnt], then per air protocol [aplHardId][len][its encoded
 *	   params]. The reader answers with packets of tag records
 *	   [aplHardId][antId][piccHardId][len][data], then one packet without data that ends it.
 *	50 connect, 51 disconnect: built by the ISO14443A tag classes.
 *	52 tag access: [connId][connParamLen][connParam][accessCode u16][params].
 */
public class DriverRL8000 extends ADReader {
	static final byte RL8000_CMD_GETDEVINFO = 1;
	static final byte RL8000_CMD_INVENTORY = 49;
	static final byte RL8000_CMD_ACCESS = 52;

	//a frame's length byte counts 4 bytes besides the payload
	static final int MAX_PAYLOAD = 251;

	/**
	 * Key the reader uses for the ICODE password commands: 0 sends the password given in the
	 * request, any other value selects a key kept in the reader.
	 */
	public byte m_AuthKeySelect = 0;

	private byte[] m_recvBuffer = new byte[1024];

	public DriverRL8000()
	{
		defaultInventoryTimeout = 3000;
	}

	@Override
	public String GetDeviceName()
	{
		return "RL8000";
	}

	@Override
	public int OpenBlueTooth(String addr)
	{
		return m_transport.connectBluetoolth(addr);
	}

	@Override
	public int OpenCom(String sPath, int m_baud, String sFrame, byte addr)
	{
		return m_transport.connectCom(sPath, m_baud, sFrame, addr);
	}

	@Override
	public int OpenNet(String remoteIp, int remotePort)
	{
		return m_transport.connectNetClent(remoteIp, remotePort);
	}

	@Override
	public int SelectAuthKey(byte keyType)
	{
		m_AuthKeySelect = keyType;
		return 0;
	}

	/**
	 * Sends snd (which starts with cmd) and waits up to timeout ms for the reply to cmd. Its data
	 * is appended to recv. Returns 0, a negative transport code, -5 on timeout or -17 when the
	 * reader's status is nonzero (kept as the last reader error). Takes m_syncLock itself.
	 */
	public int transceive(byte cmd, BufferPack snd, BufferPack recv, long timeout)
	{
		if (snd.getBufferLen() > MAX_PAYLOAD)
			return -3;

		m_syncLock.lock();
		m_LastReaderErrCode = 0;
		m_transport.ioctrol(CommTransport.IOCTRL_PURGECOMM);
		int iret = m_transport.send(snd.GetBuffer(), snd.getBufferLen(), 0);
		if (iret == 0)
		{
			iret = RecvReply(cmd, recv, System.currentTimeMillis() + timeout);
			if (iret > 0)
			{
				SetLastReaderErrCode((byte) iret);
				iret = -17;
			}
		}
		m_syncLock.unlock();
		return iret;
	}

	/**
	 * One tag access (command 52). The caller holds m_syncLock. result receives the reply data
	 * from its current read position; h is not read (ISO15693 select passes a handle without a
	 * reader).
	 */
	public int access_transceive(L0_PICC_HANDLE h, byte connId, BufferPack connParam, long accessCode,
			BufferPack parameters, BufferPack result, long timeout)
	{
		BufferPack snd = new BufferPack(512);
		snd.WriteData(RL8000_CMD_ACCESS);
		snd.WriteData(connId);
		snd.WriteData((byte) connParam.getBufferLen());
		snd.WriteData(connParam);
		snd.WriteData((char) accessCode);
		snd.WriteData(parameters);
		return transceive(RL8000_CMD_ACCESS, snd, result, timeout);
	}

	/**
	 * Waits until deadline for a reply to cmd and appends its data to data. Replies to other
	 * commands are skipped. Returns the reply's status (0..255) or a negative code.
	 */
	private int RecvReply(byte cmd, BufferPack data, long deadline)
	{
		while (true)
		{
			if (System.currentTimeMillis() > deadline)
				return -5;
			int iret = m_transport.recv(m_recvBuffer, m_recvBuffer.length, 0);
			if (iret < 0)
				return iret;
			if (iret < 3 || m_recvBuffer[0] != cmd || m_recvBuffer[1] != 0)
				continue;
			data.WriteData(m_recvBuffer, 3, iret - 3);
			return m_recvBuffer[2] & 0xFF;
		}
	}

	@Override
	int CmdGetDeviceInfor(byte[] byVersion, byte[] byProductType, byte[] bySerialnum)
	{
		BufferPack snd = new BufferPack(16);
		BufferPack recv = new BufferPack(256);

		snd.WriteData(RL8000_CMD_GETDEVINFO);
		int iret = transceive(RL8000_CMD_GETDEVINFO, snd, recv, 500);
		if (iret != 0)
			return iret;
		if (recv.readable_length() < 10)
			return -12;

		recv.ReadData(byVersion, 2);
		recv.ReadData(byProductType, 3);
		recv.ReadData(bySerialnum, 5);
		return 0;
	}

	@Override
	public int LoadFactoryDefault()
	{
		return -8;
	}

	@Override
	int AirProtocolLayerInit()
	{
		RL8600_APL_ISO15693 apl15693 = RL8600_APL_ISO15693.create();
		apl15693.m_reader = this;
		RegisterPicc(apl15693, RL8600PiccNxpIcodeSLI.create());
		RegisterPicc(apl15693, RL8600PiccNxpIcodeSLIX.create());
		RegisterPicc(apl15693, RL8600PiccNxpIcodeSLIX2.create());
		m_L0RFID.RegisterAPL(apl15693);

		RL8600_APL_ISO14443a apl14443a = RL8600_APL_ISO14443a.create();
		apl14443a.m_reader = this;
		RegisterPicc(apl14443a, RL8600PiccMFCLS50.create());
		RegisterPicc(apl14443a, RL8600PiccUltralight.create());
		m_L0RFID.RegisterAPL(apl14443a);
		return 0;
	}

	private void RegisterPicc(L0_APL apl, L0_PICC picc)
	{
		picc.m_apl = apl;
		picc.m_reader = this;
		apl.RegisterPicc(picc);
	}

	@Override
	int LowLevelInit()
	{
		SpecAIPInvenParamISO15693 iso15693param = SpecAIPInvenParamISO15693.create();
		iso15693param.m_aipType = 1L;
		m_DefInvenParams.AddAirProtocol(iso15693param);

		SpecAIPInvenParamISO14443A iso14443aparam = SpecAIPInvenParamISO14443A.create();
		iso14443aparam.m_aipType = 2L;
		m_DefInvenParams.AddAirProtocol(iso14443aparam);
		return 0;
	}

	/**
	 * Inventories every air protocol of the list (the default list when null) that this reader
	 * has; others are left out. AIType is not sent.
	 */
	@Override
	public int PICC_Inventory(byte AIType, byte[] AntennaIDs, int mTimeout, SpecInvenParamSet InvenParams)
	{
		int iret = 0;
		SpecInvenParamSet pInvenParams = InvenParams;
		if (pInvenParams == null)
			pInvenParams = m_DefInvenParams;
		int timeout = mTimeout;
		if (timeout <= 0)
			timeout = defaultInventoryTimeout;

		BufferPack snd = new BufferPack(512);
		BufferPack aplList = new BufferPack(512);
		BufferPack aplParams = new BufferPack(256);
		byte aplCnt = 0;
		for (SpecAirProtocInvenParam param = pInvenParams.m_AirProtocolParams; param != null;
				param = (SpecAirProtocInvenParam) param.m_next)
		{
			L0_APL apl = m_L0RFID.GetAPL(param.m_aipType);
			if (apl == null)
				continue;
			aplParams.flush();
			iret = apl.EncodeInvenParam(param, aplParams);
			if (iret != 0)
				return iret;
			aplList.WriteData((byte) apl.GetHardId());
			aplList.WriteData((byte) aplParams.getBufferLen());
			aplList.WriteData(aplParams);
			aplCnt++;
		}

		snd.WriteData(RL8000_CMD_INVENTORY);
		int antCnt = (AntennaIDs == null) ? 0 : AntennaIDs.length;
		snd.WriteData((byte) antCnt);
		for (int i = 0; i < antCnt; i++)
			snd.WriteData(AntennaIDs[i]);
		snd.WriteData(aplCnt);
		snd.WriteData(aplList);
		if (snd.getBufferLen() > MAX_PAYLOAD)
			return -3;

		m_syncLock.lock();
		m_LastReaderErrCode = 0;
		m_transport.ioctrol(CommTransport.IOCTRL_PURGECOMM);
		iret = m_transport.send(snd.GetBuffer(), snd.getBufferLen(), 0);
		long deadline = System.currentTimeMillis() + timeout;
		BufferPack report = new BufferPack(512);
		while (iret == 0)
		{
			report.flush();
			int sta = RecvReply(RL8000_CMD_INVENTORY, report, deadline);
			if (sta < 0)
			{
				iret = sta;
				break;
			}
			// the packet without records ends the inventory
			if (report.readable_length() == 0)
			{
				if (sta != 0)
				{
					SetLastReaderErrCode((byte) sta);
					iret = -17;
				}
				break;
			}
			DecodeTagRecords(report);
		}
		OnInventoryFinish();
		m_syncLock.unlock();
		return iret;
	}

	private void DecodeTagRecords(BufferPack report)
	{
		while (report.readable_length() >= 4)
		{
			long aplHardId = report.ReadData() & 0xFF;
			long antId = report.ReadData() & 0xFF;
			long piccHardId = report.ReadData() & 0xFF;
			int len = report.ReadData() & 0xFF;
			if (report.readable_length() < len)
				return;
			byte[] data = new byte[len];
			report.ReadData(data, len);

			L0_APL apl = m_L0RFID.GetAPLByHardID(aplHardId);
			if (apl == null)
				continue;
			long tagId = 0;
			L0_PICC picc = apl.GetPiccByHardId(piccHardId);
			if (picc != null)
				tagId = picc.GetId();
			TagDataReport pTDR = apl.DecodeInvenTagReport(antId, tagId, data, len);
			if (pTDR != null)
				OnInventoryPICCFound(pTDR);
		}
	}
}
