/*
 * Static helpers that send one ISO15693 EAS command each to a tag held by an RD5100Net handle.
 * Every method builds the same request frame: antenna id, PICC id, command code, address mode, the
 * 8-byte UID and a zero byte. It then sends the frame through the driver's TagAccessTransceive.
 * The methods share no state and allocate their own buffers per call. Each returns -3 when the
 * handle or access object is null, the driver's code on failure, or 0. CmdEASCheck also turns the
 * outcome into a flag stored on the access object.
 */
package com.milerio.spec.rd5100net;

import com.milerio.reader.DriverRD5100Net;
import com.milerio.spec.L0_ISO15693_PICC;
import com.milerio.spec.L0_ISO15693_PICC_HANDLE;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.SpecEASCheck;
import com.milerio.spec.SpecTagAccess;
import com.milerio.transport.BufferPack;

/**
 * ICODESLI系列标签访问类
 */
public class RD5100NETTagIcodesliCommands {

	//ISO15693 Enable EAS 命令(0x0D)
	public static int CmdEnableEAS(L0_PICC_HANDLE h, SpecTagAccess tagAccess){
		// Starts at -1 but is overwritten before every return.
		int iret = -1;
		if((h == null)
				||(tagAccess == null)){
			iret = -3;
			return iret;
		}
		// The handle must be an L0_ISO15693_PICC_HANDLE whose reader is a DriverRD5100Net and
		// whose picc is an L0_ISO15693_PICC; anything else throws ClassCastException.
		DriverRD5100Net prdr = (DriverRD5100Net)(h.m_reader);
		L0_ISO15693_PICC_HANDLE hPICC = (L0_ISO15693_PICC_HANDLE)h;
		L0_ISO15693_PICC picc = (L0_ISO15693_PICC)(h.m_picc);
		
		BufferPack snd_packet = new BufferPack(1024 * 50);
		BufferPack recv_packet = new BufferPack(1024 * 50);
		
		snd_packet.WriteData(prdr.GetCurrentAccessAntenna());//antenna ID
		snd_packet.WriteData((byte)picc.GetId());
		snd_packet.WriteData((char)0x0D);
		snd_packet.WriteData(hPICC.m_AddressMode);
		// Exactly 8 UID bytes are copied from offset 0, whatever the address mode.
		snd_packet.WriteData(hPICC.m_uid, 0, 8);
		snd_packet.WriteData((byte)0);
		
		// Only the status is used; recv_packet is never read.
		iret = prdr.TagAccessTransceive(snd_packet, recv_packet);
		if(iret != 0){
			return iret;
		}
		
		iret = 0;
		return iret;
	}
	
	//ISO15693 Disable EAS 命令(0x0E)
	public static int CmdDisableEAS(L0_PICC_HANDLE h, SpecTagAccess tagAccess){
		int iret = -1;
		if((h == null)
				||(tagAccess == null)){
			iret = -3;
			return iret;
		}
		DriverRD5100Net prdr = (DriverRD5100Net)(h.m_reader);
		L0_ISO15693_PICC_HANDLE hPICC = (L0_ISO15693_PICC_HANDLE)h;
		L0_ISO15693_PICC picc = (L0_ISO15693_PICC)(h.m_picc);
		
		BufferPack snd_packet = new BufferPack(1024 * 50);
		BufferPack recv_packet = new BufferPack(1024 * 50);
		
		snd_packet.WriteData(prdr.GetCurrentAccessAntenna());//antenna ID
		snd_packet.WriteData((byte)picc.GetId());
		snd_packet.WriteData((char)0x0E);
		snd_packet.WriteData(hPICC.m_AddressMode);
		snd_packet.WriteData(hPICC.m_uid, 0, 8);
		snd_packet.WriteData((byte)0);
		
		iret = prdr.TagAccessTransceive(snd_packet, recv_packet);
		if(iret != 0){
			return iret;
		}
		
		iret = 0;
		return iret;
	}
	
	//ISO15693 Lock EAS 命令(0x0F)
	public static int CmdLockEAS(L0_PICC_HANDLE h, SpecTagAccess tagAccess){
		int iret = -1;
		if((h == null)
				||(tagAccess == null)){
			iret = -3;
			return iret;
		}
		DriverRD5100Net prdr = (DriverRD5100Net)(h.m_reader);
		L0_ISO15693_PICC_HANDLE hPICC = (L0_ISO15693_PICC_HANDLE)h;
		L0_ISO15693_PICC picc = (L0_ISO15693_PICC)(h.m_picc);
		
		BufferPack snd_packet = new BufferPack(1024 * 50);
		BufferPack recv_packet = new BufferPack(1024 * 50);
		
		snd_packet.WriteData(prdr.GetCurrentAccessAntenna());//antenna ID
		snd_packet.WriteData((byte)picc.GetId());
		snd_packet.WriteData((char)0x0F);
		snd_packet.WriteData(hPICC.m_AddressMode);
		snd_packet.WriteData(hPICC.m_uid, 0, 8);
		snd_packet.WriteData((byte)0);
		
		iret = prdr.TagAccessTransceive(snd_packet, recv_packet);
		if(iret != 0){
			return iret;
		}
		
		iret = 0;
		return iret;
	}
	
	//ISO15693 EAS 检测命令(0x10)
	public static int CmdEASCheck(L0_PICC_HANDLE h, SpecTagAccess tagAccess){
		int iret = -1;
		if((h == null)
				||(tagAccess == null)){
			iret = -3;
			return iret;
		}
		DriverRD5100Net prdr = (DriverRD5100Net)(h.m_reader);
		L0_ISO15693_PICC_HANDLE hPICC = (L0_ISO15693_PICC_HANDLE)h;
		L0_ISO15693_PICC picc = (L0_ISO15693_PICC)(h.m_picc);
		
		byte EASFlag = 0;
		// tagAccess must be a SpecEASCheck, because the result is written back into it.
		SpecEASCheck pAccess = (SpecEASCheck)tagAccess;
		BufferPack snd_packet = new BufferPack(1024 * 50);
		BufferPack recv_packet = new BufferPack(1024 * 50);
		
		snd_packet.WriteData(prdr.GetCurrentAccessAntenna());//antenna ID
		snd_packet.WriteData((byte)picc.GetId());
		snd_packet.WriteData((char)0x10);
		snd_packet.WriteData(hPICC.m_AddressMode);
		snd_packet.WriteData(hPICC.m_uid, 0, 8);
		snd_packet.WriteData((byte)0);
		
		iret = prdr.TagAccessTransceive(snd_packet, recv_packet);
		if(iret != 0){
			// Any code other than 0 and -17 returns at once and leaves m_respFlag untouched.
			if(iret == -17){//-17 视为EAS标志未置位
				EASFlag = 0;
			}else{
				return iret;
			}
		}else{
			EASFlag = 1;
		}
		// Reached only for driver code 0 (flag 1) or -17 (flag 0), so the method then reports 0 in
		// both cases.
		pAccess.m_respFlag = EASFlag;
		
		iret = 0;
		return iret;
	}
}
