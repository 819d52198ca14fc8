/*
 * Connects, disconnects and routes operations for ISO15693 tags on the networked reader. Connect
 * reverses the given UID, sends a Select frame in mode 2, and then stores the address mode and UID
 * in a new handle passed back through hOut. Disconnect does nothing, and TagAccess forwards only
 * the four EAS codes to the ICODE SLI command set.
 */
package com.milerio.spec.rd5100net;

import com.milerio.api.GFunction;
import com.milerio.reader.DriverRD5100Net;
import com.milerio.spec.L0_ISO15693_PICC_HANDLE;
import com.milerio.spec.L0_PICC;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.SpecConnPrmsISO15693;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.TagOperateHandle;
import com.milerio.transport.BufferPack;

/**
 * ISO15693标签连接、断开与访问（RD5100 NET）
 * Tag commands go out in RD5100NETTagIcodesliCommands' frame: [antenna][picc id][op u16]
 * [address mode][uid 8][0x00]; Select is op 0x0001.
 */
public class RD5100NETISO15693TagCommands {
	private static final char OP_SELECT = 0x0001;

	//连接标签：寻址模式0(非寻址)、1(UID寻址)、2(Select后选中模式)
	public static int Connect(L0_PICC picc, SpecConnectParams Params, TagOperateHandle hOut)
	{
		byte[] uid = new byte[8];
		// A null Params returns -3. A Params of any other class throws ClassCastException at this
		// cast.
		SpecConnPrmsISO15693 iso15693Prm = (SpecConnPrmsISO15693)Params;
		if(iso15693Prm == null) return -3;

		// Modes 1 and 2 copy the first 8 bytes of m_UID, so that array must hold at least 8 bytes;
		// mode 0 skips the copy.
		if(iso15693Prm.m_AddrMode == 1 || iso15693Prm.m_AddrMode == 2)
		{
			//UID转为LSB在前的发送顺序
			System.arraycopy(iso15693Prm.m_UID, 0, uid, 0, uid.length);
			// Example: m_UID bytes in order 0 to 7 end up in order 7 to 0, so m_UID[7] is sent
			// first.
			GFunction.BytesReverse(uid, uid.length);
		}
		else if(iso15693Prm.m_AddrMode != 0)
		{
			// Any other mode returns -4 before a frame is sent or a handle is made.
			return -4;
		}
		if(iso15693Prm.m_AddrMode == 2)
		{
			// A failed Select returns its error code and leaves hOut unchanged.
			int iret = CmdSelect(picc, uid);
			if(iret != 0)
				return iret;
		}

		L0_ISO15693_PICC_HANDLE h = L0_ISO15693_PICC_HANDLE.Create_2();
		h.m_picc = picc;
		h.m_AddressMode = iso15693Prm.m_AddrMode;
		System.arraycopy(uid, 0, h.m_uid, 0, 8);
		// hOut is written only after every check and the Select have passed.
		hOut.setTagHandle(h);
		return 0;
	}

	//断开标签：不发送命令
	public static int Disconnect(L0_PICC_HANDLE h)
	{
		return 0;
	}

	//标签访问：仅支持EAS命令，其它访问码返回-3
	public static int TagAccess(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		// The long access code is narrowed to int for the switch; any unlisted code returns -3.
		switch((int)tagAccess.m_AccessCode)
		{
		case 160:
			return RD5100NETTagIcodesliCommands.CmdEnableEAS(h, tagAccess);
		case 161:
			return RD5100NETTagIcodesliCommands.CmdDisableEAS(h, tagAccess);
		case 162:
			return RD5100NETTagIcodesliCommands.CmdLockEAS(h, tagAccess);
		case 166:
			return RD5100NETTagIcodesliCommands.CmdEASCheck(h, tagAccess);
		default:
			return -3;
		}
	}

	//ISO15693 Select：选中该UID的标签
	private static int CmdSelect(L0_PICC picc, byte[] uid)
	{
		DriverRD5100Net prdr = (DriverRD5100Net)picc.m_reader;
		// Returns -1 when the driver has no reader attached, without building a frame.
		if(prdr == null) return -1;
		// Both buffers are created fresh on each call, so no state carries over between selects.
		BufferPack snd_packet = new BufferPack(64);
		BufferPack recv_packet = new BufferPack(1024);

		snd_packet.WriteData(prdr.GetCurrentAccessAntenna());
		// The tag type Id is narrowed to one byte in the frame.
		snd_packet.WriteData((byte)picc.GetId());
		snd_packet.WriteData(OP_SELECT);
		// The address-mode byte is always 1 here, whatever mode the caller asked for.
		snd_packet.WriteData((byte)1);
		snd_packet.WriteData(uid, 0, 8);
		snd_packet.WriteData((byte)0);
		// The reply buffer is discarded, and only the transceive status is returned.
		return prdr.TagAccessTransceive(snd_packet, recv_packet);
	}
}
