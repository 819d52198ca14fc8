package com.milerio.reader;

import com.milerio.api.GFunction;
import com.milerio.basetype.UINT16;
import com.milerio.basetype.UINT8;
import com.milerio.spec.ISO15693TagDataReport;
import com.milerio.spec.L0_APL;
import com.milerio.spec.L0_PICC;
import com.milerio.spec.SpecAIPInvenParamISO15693;
import com.milerio.spec.SpecAirProtocInvenParam;
import com.milerio.spec.SpecInvenParamSet;
import com.milerio.spec.rd5100net.RD5100NET_APL_ISO15693;
import com.milerio.spec.rd5100net.RD5100NET_PICC_ICODESLI;
import com.milerio.spec.rd5100net.RD5100NET_PICC_ICODESLIX;
import com.milerio.spec.rd5100net.RD5100NET_PICC_ICODESLIX2;
import com.milerio.transport.BufferPack;
import com.milerio.transport.CommTransport;

/**
 * RD5100 reached over the network (CommType=NET). Frames are CommTransport's; a request payload
 * is [cmd u16 LE][data] and a reply payload [cmd u16 LE][status][data], a non-zero status giving
 * -17. Commands:
 * 0x0001 device info: reply [version 2][product type 3][serial 5].
 * 0x0010 ISO15693 inventory: request [mode][0x01][afi] (AFI part only with mode bit 1); one reply
 *        per tag [tag hard id][dsfid][uid 8, LSB first][antenna], then an end reply without data.
 * 0x0011 tag access: request = the frame the spec/rd5100net commands build.
 */
public class DriverRD5100Net extends ADReader {
	private static final char CMD_GET_DEVICE_INFO = 0x0001;
	private static final char CMD_INVENTORY = 0x0010;
	private static final char CMD_TAG_ACCESS = 0x0011;

	//当前访问天线(1..30)
	private byte m_accessAntenna = 1;
	//盘存的天线位掩码(天线n为第n-1位)，0表示全部天线
	private int m_invenAntennas = 0;

	@Override
	public String GetDeviceName()
	{
		return "RD5100";
	}

	@Override
	public int OpenNet(String remoteIp, int remotePort)
	{
		return m_transport.connectNetClent(remoteIp, remotePort);
	}

	@Override
	public int GetAntennaInterfaceCount()
	{
		return 30;
	}

	@Override
	public int SetAcessAntenna(int AntennaID)
	{
		if(AntennaID < 1 || AntennaID > GetAntennaInterfaceCount())
			return -3;
		m_accessAntenna = (byte)AntennaID;
		return 0;
	}

	//标签访问所用天线，作为一个字节发送
	public byte GetCurrentAccessAntenna()
	{
		return m_accessAntenna;
	}

	/**
	 * Sends one request and waits for the reply to the same command; the reply data is appended to
	 * recv. With recv null it is an inventory: each reply with data is a tag record, the reply
	 * without data ends it, and m_trancQuickExit stops it with -35. Takes m_syncLock itself.
	 */
	private int transceive(char reqCmd, BufferPack snd, BufferPack recv, long timeout)
	{
		int iret = 0;
		UINT16 resp_cmd = new UINT16((char) 0);
		UINT8 resp_sta = new UINT8((byte) 0);
		byte[] buffer = new byte[1024];
		BufferPack pbFrame = new BufferPack(1024);

		m_syncLock.lock();
		try {
			m_LastReaderErrCode = 0;
			pbFrame.WriteData(reqCmd);
			pbFrame.WriteData(snd.GetBuffer(), 0, snd.getBufferLen());
			m_transport.ioctrol(CommTransport.IOCTRL_PURGECOMM);
			iret = m_transport.send(pbFrame.GetBuffer(), pbFrame.getBufferLen(), 0);
			if(iret != 0)
				return iret;

			long curTime = System.currentTimeMillis();
			while(true) {
				if(System.currentTimeMillis() - curTime >= timeout)
					return -5;
				if(recv == null && m_trancQuickExit) {
					m_trancQuickExit = false;
					return -35;
				}
				iret = m_transport.recv(buffer, buffer.length, 0);
				if(iret < 0)
					return iret;
				if(iret < 3)
					continue;
				pbFrame.flush();
				pbFrame.WriteData(buffer, 0, iret);
				pbFrame.ReadData(resp_cmd);
				pbFrame.ReadData(resp_sta);
				if(resp_cmd.getValue() != reqCmd)
					continue;
				if(recv == null && pbFrame.readable_length() > 0) {
					//标签记录：硬件类型Id、DSFID、UID(LSB在前)、天线
					if(pbFrame.readable_length() >= 11)
						OnTagRecord(pbFrame);
					continue;
				}
				if(recv != null)
					recv.WriteData(buffer, 3, iret - 3);
				if(resp_sta.getValue() != 0) {
					SetLastReaderErrCode(resp_sta.getValue());
					return -17;
				}
				return 0;
			}
		} finally {
			m_syncLock.unlock();
		}
	}

	//标签访问：snd为天线、标签类型、操作码、寻址模式、UID等，响应数据写入recv
	public int TagAccessTransceive(BufferPack snd, BufferPack recv)
	{
		return transceive(CMD_TAG_ACCESS, snd, recv, 1000);
	}

	/**
	 * Runs one ISO15693 inventory: snd is the request data after the command code. Each tag reply
	 * becomes a report; the end reply's status decides the result.
	 */
	public int InventoryTransceive(BufferPack snd, int mTimeout)
	{
		return transceive(CMD_INVENTORY, snd, null, mTimeout > 0 ? mTimeout : defaultInventoryTimeout);
	}

	private void OnTagRecord(BufferPack rec)
	{
		byte hardId = rec.ReadData();
		byte dsfid = rec.ReadData();
		byte[] uid = new byte[8];
		rec.ReadData(uid, 8);
		byte antid = rec.ReadData();
		if(m_invenAntennas != 0 && (m_invenAntennas & (1 << (antid - 1))) == 0)
			return;
		GFunction.BytesReverse(uid, 8);

		long picc_type = 0;
		L0_APL apl = m_L0RFID.GetAPL(1L);
		if(apl != null) {
			L0_PICC picc = apl.GetPiccByHardId(hardId & 0xFF);
			if(picc != null)
				picc_type = picc.GetId();
		}

		ISO15693TagDataReport pTDR = ISO15693TagDataReport.create_2();
		pTDR.m_AIPType = 1L;
		pTDR.m_PICCType = picc_type;
		pTDR.m_AntID = antid & 0xFF;
		pTDR.m_Identifier = GFunction.encodeHexStr(uid);
		pTDR.m_dsfid = dsfid;
		System.arraycopy(uid, 0, pTDR.m_uid, 0, 8);
		OnInventoryPICCFound(pTDR);
	}

	@Override
	int CmdGetDeviceInfor(byte[] byVersion, byte[] byProductType, byte[] bySerialnum)
	{
		BufferPack pbSnd = new BufferPack(16);
		BufferPack pbRecv = new BufferPack(1024);

		int iret = transceive(CMD_GET_DEVICE_INFO, pbSnd, pbRecv, 500);
		if(iret != 0)
			return iret;
		if(pbRecv.readable_length() < 10)
			return -12;

		pbRecv.ReadData(byVersion, 2);
		pbRecv.ReadData(byProductType, 3);
		pbRecv.ReadData(bySerialnum, 5);
		return 0;
	}

	@Override
	public int PICC_Inventory(byte AIType, byte[] AntennaIDs, int mTimeout, SpecInvenParamSet InvenParams)
	{
		int iret = 0;
		SpecInvenParamSet pInvenParams = InvenParams;
		if(pInvenParams == null)
			pInvenParams = m_DefInvenParams;
		m_invenAntennas = 0;
		for(int i = 0; AntennaIDs != null && i < AntennaIDs.length; i++)
			m_invenAntennas |= 1 << (AntennaIDs[i] - 1);

		SpecAirProtocInvenParam param = pInvenParams.m_AirProtocolParams;
		while(param != null) {
			L0_APL apl = m_L0RFID.GetAPL(param.m_aipType);
			if(apl == null)
				return -7;
			iret = apl.Inventory(AIType, mTimeout, param, pInvenParams);
			if(iret != 0)
				return iret;
			param = (SpecAirProtocInvenParam) param.m_next;
		}
		OnInventoryFinish();
		return iret;
	}

	@Override
	int AirProtocolLayerInit()
	{
		RD5100NET_APL_ISO15693 aplIso15693 = RD5100NET_APL_ISO15693.create();
		aplIso15693.m_reader = this;

		RD5100NET_PICC_ICODESLI icodesli = RD5100NET_PICC_ICODESLI.create();
		icodesli.m_apl = aplIso15693;
		icodesli.m_reader = this;
		aplIso15693.RegisterPicc(icodesli);

		RD5100NET_PICC_ICODESLIX icodeslix = RD5100NET_PICC_ICODESLIX.create();
		icodeslix.m_apl = aplIso15693;
		icodeslix.m_reader = this;
		aplIso15693.RegisterPicc(icodeslix);

		RD5100NET_PICC_ICODESLIX2 icodeslix2 = RD5100NET_PICC_ICODESLIX2.create();
		icodeslix2.m_apl = aplIso15693;
		icodeslix2.m_reader = this;
		aplIso15693.RegisterPicc(icodeslix2);

		m_L0RFID.RegisterAPL(aplIso15693);
		return 0;
	}

	@Override
	int LowLevelInit()
	{
		SpecAIPInvenParamISO15693 iso15693param = SpecAIPInvenParamISO15693.create();
		iso15693param.m_aipType = 1L;
		m_DefInvenParams.AddAirProtocol(iso15693param);
		return 0;
	}

	@Override
	public int LoadFactoryDefault()
	{
		return -8;
	}
}
