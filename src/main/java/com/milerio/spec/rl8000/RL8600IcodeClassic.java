/*
 * Routes tag-access requests for ISO 15693 tags on an RL8000-family reader. ICODESLI_Access picks
 * one private command routine based on the request's m_AccessCode and returns -3 when no code
 * matches. Each routine casts the request to its Spec subtype and packs the request fields into a
 * params BufferPack. It then sends them with a TAG_CMD_CODING command through the application
 * layer held by the handle's PICC (h.m_picc.m_apl). Where the reply carries data, the routine
 * checks the reply length and decodes it into the request's m_resp fields. Several password
 * commands also read m_AuthKeySelect from the reader driver and append the password only when that
 * selector is zero.
 */
package com.milerio.spec.rl8000;

import com.milerio.api.GFunction;
import com.milerio.basetype.UINT16;
import com.milerio.basetype.UINT32;
import com.milerio.def.TAG_CMD_CODING;
import com.milerio.reader.DriverRL8000;
import com.milerio.spec.L0_APL;
import com.milerio.spec.L0_PICC;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.SpecDestroy;
import com.milerio.spec.SpecEASCheck;
import com.milerio.spec.SpecEnablePrivacy;
import com.milerio.spec.SpecGetNxpSysInfo;
import com.milerio.spec.SpecGetRandom;
import com.milerio.spec.SpecGetRandomAndSetPwd;
import com.milerio.spec.SpecGetSysInfor;
import com.milerio.spec.SpecLockMultipleBlocks;
import com.milerio.spec.SpecLockPageProtection;
import com.milerio.spec.SpecLockPassword;
import com.milerio.spec.SpecPasswordProtect;
import com.milerio.spec.SpecPresetCounter;
import com.milerio.spec.SpecProtectPage;
import com.milerio.spec.SpecReadMultipleBlocks;
import com.milerio.spec.SpecReadSignature;
import com.milerio.spec.SpecSetPassword;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.SpecWriteAFI;
import com.milerio.spec.SpecWriteDSFID;
import com.milerio.spec.SpecWriteEASID;
import com.milerio.spec.SpecWriteMultipleBlocks;
import com.milerio.spec.SpecWritePassword;
import com.milerio.transport.BufferPack;

public class RL8600IcodeClassic  {
	
	/**
	 * Bytes per tag block, used to size block reads and writes; block reads add one byte per block
	 * when security status is requested.
	 */
	public static int BLOCK_SIZE  = 4;
	public static int EAS_DATA_SIZE  = 32;
	public static int BLOCK_CAPACITY  = 28;

	/**
	 * The request object must be the Spec subtype that its access code implies, or the cast inside
	 * the chosen routine throws ClassCastException. Each routine's status is returned unchanged,
	 * so 0 means the command and any reply decoding succeeded.
	 */
	public static int ICODESLI_Access(L0_PICC_HANDLE h, SpecTagAccess tagAccess) {
		// Kept as the result for any access code not matched below, for example 8 or 165.
		int iret = -3;
		if (tagAccess.m_AccessCode == 0L)
		{
			// Code 0 does not go through a routine here; it calls CmdReset on the handle's ISO
			// 15693 application layer, which must be an RL8600_APL_ISO15693.
			L0_PICC picc = (L0_PICC) (h.m_picc);
			RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693) (picc.m_apl);
			iret = apl.CmdReset(h);
		}
		else if (tagAccess.m_AccessCode == 7L)
		{
			iret = CmdGetSysinfo(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 1L)
		{
			iret = CmdReadMultipleBlocks(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 2L)
		{
			iret = CmdWriteMultipleBlocks(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 9L)
		{
			iret = CmdLockMultipleBlocks(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 5L)
		{
			iret = CmdWriteDSFID(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 6L)
		{
			iret = CmdLockDSFID(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 3L)
		{
			iret = CmdWriteAFI(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 4L)
		{
			iret = CmdLockAFI(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 160L)
		{
			iret = CmdEnableEAS(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 161L)
		{
			iret = CmdDisableEAS(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 162L)
		{
			iret = CmdLockEAS(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 166L) // detect EAS/检测EAS
		{
			iret = CmdEASCheck(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 167L) // 获取随机数
		{
			iret = CmdGetRandom(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 170L) // lock password/锁定密码
		{
			iret = CmdLockPassword(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 171L) // AFI-EAS protection/AFI-EAS保护
		{
			iret = CmdProtectAFIEAS(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 168L) // set password/设置密码
		{
			iret = CmdSetPassword(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 169L) // write password/写入密码
		{
			iret = CmdWritePassword(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 172L) // 获取随机数并设置密码
		{
			iret = CmdGetRandomAndSetPassword(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 173L)
		{
			iret = CmdWriteEASID(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 174L)
		{
			iret = CmdGetNxpSysInfo(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 175L)
		{
			iret = CmdReadSignature(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 176L)
		{
			iret = CmdEnable64BitPwd(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 177L)
		{
			iret = CmdProtectPage(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 178L)
		{
			iret = CmdLockPageProtection(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 179L) // ICODE SLIX2 destroy/ICODE SLIX2 destroy
		{
			iret = CmdDestroy(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 180L) // ICODE SLIX2 enable privacy/ICODE SLIX2 使能隐私
		{
			iret = CmdEnblePrivacy(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 181L) // ICODE SLIX2 preset counter/预置计数器
		{
			iret = CmdPresetCounter(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 182L) // ICODE SLIX2 increment counter/计数器加一
		{
			iret = CmdIncrementCounter(h, tagAccess);
		}
		
		return iret;
	}
	
	
	/**
	 * Sends the counter preset as the low 16 bits of m_reqInitCnt (through the char overload),
	 * then a zero byte, then 1 or 0 for read-password protection, in that order. Only the
	 * Transceive status is returned; the reply is not read.
	 */
	private static int CmdPresetCounter(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess)
	{
		int iret  = -1;
		BufferPack params = new BufferPack(128);
		BufferPack result = new BufferPack(128);
		L0_PICC picc =   (L0_PICC)(h.m_picc);
		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)(picc.m_apl);
		SpecPresetCounter p = (SpecPresetCounter)(tagAccess);

		// The char cast keeps only the low 16 bits, so an m_reqInitCnt of 70000 is sent as 4464.
		params.WriteData((char)(p.m_reqInitCnt));
		params.WriteData((byte)(0)); // Must be 00h/必须是00h
		// A true m_reqReadPwdProtect is encoded as 1 and false as 0.
		params.WriteData((byte)(p.m_reqReadPwdProtect?1:0));

		iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLIX2_ACC_PRESET_COUNTER, params, result);

		return iret ;
	}

	/**
	 * Sends no parameters: the tag adds one to its counter.
	 */
	private static int CmdIncrementCounter(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess)
	{
		// The params buffer stays empty, and the result buffer is never inspected after the call.
		BufferPack params = new BufferPack(128);
		BufferPack result = new BufferPack(128);
		L0_PICC picc =   (L0_PICC)(h.m_picc);
		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)(picc.m_apl);

		return apl.Transceive(h, TAG_CMD_CODING.ICODE_SLIX2_ACC_INCREMENT_COUNTER, params, result);
	}
	
	/**
	 * Writes the reader's key selector first. Only when the selector equals 0 does it append the
	 * password with an int cast, so the int cast keeps at most 32 bits of m_reqPwd. For any other
	 * selector the request carries no password. The reply is not decoded.
	 */
	private static int CmdEnblePrivacy(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess)
	{
		int iret  = -1;
		BufferPack params = new BufferPack(128);
		BufferPack result = new BufferPack(128);
		L0_PICC picc =   (L0_PICC)(h.m_picc);
		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)(picc.m_apl);
		DriverRL8000 prdr  = (DriverRL8000)h.m_reader;
		SpecEnablePrivacy p = (SpecEnablePrivacy)(tagAccess);

		// The selector comes from the reader driver (h.m_reader), not from the request, so the
		// same request can encode differently depending on the reader's current setting.
		params.WriteData(prdr.m_AuthKeySelect);
		if ((prdr.m_AuthKeySelect == 0))
		{
			params.WriteData((int)(p.m_reqPwd));
		}

		iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLIX2_ACC_ENABLE_PRIVACY, params, result);

		return iret ;
	}

	/**
	 * Uses the same selector-then-optional-password layout as CmdEnblePrivacy and differs only in
	 * the command code sent.
	 */
	private static int CmdDestroy(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess)
	{
		int iret  = -1;
		BufferPack params = new BufferPack(128);
		BufferPack result = new BufferPack(128);
		L0_PICC picc =   (L0_PICC)(h.m_picc);
		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)(picc.m_apl);
		DriverRL8000 prdr  = (DriverRL8000)h.m_reader;
		SpecDestroy p = (SpecDestroy)(tagAccess);
		params.WriteData(prdr.m_AuthKeySelect);
		if ((prdr.m_AuthKeySelect == 0))
		{
			params.WriteData((int)(p.m_reqPwd));
		}

		iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLIX2_ACC_DESTROY, params, result);

		return iret;
	}

	
	/**
	 * Sends only the page address from the request; success is judged by the Transceive status
	 * alone.
	 */
	private static int CmdLockPageProtection(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess) {
		int iret = -1;
		BufferPack params = new BufferPack(128);
		BufferPack result = new BufferPack(128);
		L0_PICC picc = (L0_PICC)(h.m_picc);
		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)(picc.m_apl);
		SpecLockPageProtection p = (SpecLockPageProtection)(tagAccess);
		params.WriteData(p.m_reqPageAddr);

		iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLIX2_ACC_LOCK_PAGE_PROTECTION, params, result);

		return iret;
	}
	
	/**
	 * Parameter order matters: the protection pointer is written before the protection condition.
	 */
	private static int CmdProtectPage(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess) {
		int iret = -1;
		BufferPack params = new BufferPack(128);
		BufferPack result = new BufferPack(128);
		L0_PICC picc = (L0_PICC)(h.m_picc);
		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)(picc.m_apl);
		SpecProtectPage p = (SpecProtectPage)(tagAccess);

		params.WriteData(p.m_reqPPPointer);
		params.WriteData(p.m_reqPPCondition);

		iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLIX2_ACC_PROTECT_PAGE, params, result);

		return iret;
	}
	
	/**
	 * Sends a command with no parameters and returns its status; the request object is not used.
	 */
	private static int CmdEnable64BitPwd(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess) {
		int iret = -1;
		BufferPack params = new BufferPack(128);
		BufferPack result = new BufferPack(128);
		L0_PICC picc = (L0_PICC)(h.m_picc);
		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)(picc.m_apl);
		iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLIX2_ACC_ENABLE_64BIT_PWD, params, result);

		return iret;
	}
	/**
	 * Succeeds only when the tag answers and the reply holds at least 32 bytes. Exactly 32 bytes
	 * are then copied into m_respSignature, and any further bytes are left unread.
	 */
	private static int CmdReadSignature(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess) {
		int iret = -1;
		BufferPack params = new BufferPack(128);
		BufferPack result = new BufferPack(128);
		L0_PICC picc = (L0_PICC)(h.m_picc);
		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)(picc.m_apl);
		SpecReadSignature p = (SpecReadSignature)(tagAccess);

		iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLIX2_ACC_READ_SIGNATURE, params, result);
		if ( iret != 0) {
			return iret;
		}

		// A short reply returns -12 and leaves m_respSignature as it was.
		if (result.readable_length() < 32)
		{
			return -12;
		}
		
		// m_respSignature must already be allocated with room for 32 bytes.
		result.ReadData(p.m_respSignature,32);

		return 0;
	}
	
	/**
	 * Decodes a 7-byte reply as three single bytes (pointer, conditions, lock bits) followed by 4
	 * bytes of feature flags.
	 */
	private static int CmdGetNxpSysInfo(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess) {
		int iret = -1;
		BufferPack params = new BufferPack(128);
		BufferPack result = new BufferPack(128);
		L0_PICC picc   = (L0_PICC)(h.m_picc);
		RL8600_APL_ISO15693 apl  = (RL8600_APL_ISO15693)(picc.m_apl);
		SpecGetNxpSysInfo p    = (SpecGetNxpSysInfo)(tagAccess);

		iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLIX2_ACC_GET_NXP_SYSTEM_INFO, params, result);
		if (iret != 0)
		{
			return iret ;
		}

		// 7 = 1 + 1 + 1 + 4, matching the fields read below; a shorter reply returns -12 with no
		// response field changed.
		if (result.readable_length() < 7)
		{
			return -12;
		}

		// The four flag bytes are read into a UINT32 holder and then unwrapped into
		// m_respFeatureFlags.
		UINT32 featureFlags = new UINT32(0L);

		p.m_respPPPointer = result.ReadData();
		p.m_respPPConditions = result.ReadData();
		p.m_respLockBits = result.ReadData();
		result.ReadData(featureFlags);
		p.m_respFeatureFlags = featureFlags.getValue();

		return 0 ;
	}
	/**
	 * The EAS identifier is sent as the low 16 bits of m_reqEASID through the char cast, for
	 * example 0x12345 is sent as 0x2345.
	 */
	private static int CmdWriteEASID(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess) {
		int iret = -1;
		BufferPack params = new BufferPack(128);
		BufferPack result = new BufferPack(128);
		L0_PICC picc = (L0_PICC)(h.m_picc);
		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)(picc.m_apl);
		SpecWriteEASID p = (SpecWriteEASID)(tagAccess);

		params.WriteData((char)(p.m_reqEASID));

		iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLIX2_ACC_WRITE_EAS_ID, params, result);

		return iret;
	}
	
	/**
	 * Does in one command what access codes 167 and 168 do in two. It writes the password number,
	 * then the reader's key selector, and then the password only if the selector is 0.
	 */
	private static int CmdGetRandomAndSetPassword(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess) {
		int iret = -1;
		BufferPack params = new BufferPack(128);
		BufferPack result = new BufferPack(128);
		L0_PICC picc = (L0_PICC)(h.m_picc);
		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)(picc.m_apl);
		DriverRL8000 prdr = (DriverRL8000)h.m_reader;
		SpecGetRandomAndSetPwd p = (SpecGetRandomAndSetPwd)(tagAccess);

		params.WriteData(p.m_reqPwdNo);

		params.WriteData(prdr.m_AuthKeySelect);
		if ((prdr.m_AuthKeySelect == 0))
		{
			params.WriteData((int)(p.m_reqPwd));
		}

		iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLIX_ACC_GETRANDOM_AND_SETPASSWORD, params, result);

		return iret ;
	}

	/**
	 * Unlike CmdSetPassword, this method does not check the key selector: the password number and
	 * the int-cast password are always both sent.
	 */
	private static int CmdWritePassword(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess) {
		int iret = -1;
		BufferPack params = new BufferPack(128);
		BufferPack result = new BufferPack(128);
		L0_PICC picc = (L0_PICC)(h.m_picc);
		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)(picc.m_apl);
		SpecWritePassword p = (SpecWritePassword)(tagAccess);

		params.WriteData(p.m_reqPwdNo);
		params.WriteData((int)(p.m_reqPwd));

		iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLIX_ACC_WRITEPASSWORD, params, result);

		return iret;
	}
	
	/**
	 * Parameter order is password number, the 16-bit random value, key selector, and then the
	 * password only when the selector is 0. The random value comes from the request; CmdGetRandom
	 * stores a value of the same 16-bit width in m_respRandom.
	 */
	private static int CmdSetPassword(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess) {
		int iret = -1;
		BufferPack params = new BufferPack(128);
		BufferPack result = new BufferPack(128);
		L0_PICC picc = (L0_PICC)(h.m_picc);
		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)(picc.m_apl);
		DriverRL8000 prdr = (DriverRL8000)h.m_reader;
		SpecSetPassword p = (SpecSetPassword)(tagAccess);

		params.WriteData(p.m_reqPwdNo);
		// The char cast keeps the low 16 bits of m_reqRandom.
		params.WriteData((char)(p.m_reqRandom));

		params.WriteData(prdr.m_AuthKeySelect);
		if ((prdr.m_AuthKeySelect == 0))
		{
			params.WriteData((int)(p.m_reqPwd));
		}

		iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLIX_ACC_SETPASSWORD, params, result);
		if (iret != 0)
		{
			return iret ;
		}

		return 0 ;
	}
	
	/**
	 * Sends only m_reqBandType with the password-protect command; a nonzero status is passed back
	 * and 0 otherwise.
	 */
	private static int CmdProtectAFIEAS(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess) {
		int iret = -1;
		BufferPack params = new BufferPack(128);
		BufferPack result = new BufferPack(128);
		L0_PICC picc = (L0_PICC)(h.m_picc);
		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)(picc.m_apl);
		SpecPasswordProtect p = (SpecPasswordProtect)(tagAccess);

		params.WriteData(p.m_reqBandType);

		iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLIX_ACC_PASSWORDPROTECT, params, result);
		if (iret != 0)
		{
			return iret;
		}

		return 0;
	}
	
	/**
	 * Sends only the password number and returns 0 or the Transceive status.
	 */
	private static int CmdLockPassword(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess) {
		int iret = -1;
		BufferPack params = new BufferPack(128);
		BufferPack result = new BufferPack(128);
		L0_PICC picc = (L0_PICC)(h.m_picc);
		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)(picc.m_apl);
		SpecLockPassword p = (SpecLockPassword)(tagAccess);

		params.WriteData(p.m_reqPwdNo);

		iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLIX_ACC_LOCKPASSWORD, params, result);
		if (iret != 0)
		{
			return iret;
		}

		return 0 ;
	}
	
	/**
	 * The reply is one flag byte, an 8-byte UID, and then optional fields in a fixed order: bit 0
	 * adds DSFID, bit 1 adds AFI, bit 2 adds block count and block size, and bit 3 adds the IC
	 * reference. A field whose bit is clear is reported as 0 before the adjustments below. This
	 * method talks to the generic L0_APL rather than casting to the RL8600 layer.
	 */
	private static int CmdGetSysinfo(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess) {
		if (h == null || tagAccess == null) return -3;
		L0_PICC picc = (L0_PICC)(h.m_picc);
		L0_APL apl = (L0_APL)(picc.m_apl);
		BufferPack params = new BufferPack(256);
		BufferPack result = new BufferPack(256);

		SpecGetSysInfor p = (SpecGetSysInfor)(tagAccess);

		int iret = apl.Transceive(h, TAG_CMD_CODING.ISO15693_ACC_GET_SYSINFO, params, result);
		if (iret != 0)  return iret;

		// The flag byte plus the UID need 9 bytes; a shorter reply returns -2, while a missing
		// optional field below returns -12.
		if (result.readable_length() < 9)
		{
			return -2;
		}

		byte flag = result.ReadData();
		result.ReadData(p.m_respUID, 8);
		
		byte icRef = 0x00;
		byte totalBlockNum = 0x00;
		byte blockSize = 0x00;
		byte afi = 0x00;
		byte dsfid = 0x00;

		// The optional fields must be read in bit order, since each one starts where the previous
		// present field ended; for flags 0x05 the reader takes DSFID, then block count and size,
		// and skips AFI.
		if ((flag & (1 << 0)) > 0)
		{
			if (result.readable_length() < 1)
			{
				return -12;
			}		
			dsfid = result.ReadData();
		}

		if ((flag & (1 << 1)) > 0)
		{
			if (result.readable_length() < 1)
			{
				return -12;
			}
			afi = result.ReadData();
		}
		
		if ((flag & (1 << 2)) > 0)
		{

			if (result.readable_length() < 2)
			{
				return -12;
			}

			totalBlockNum = result.ReadData();
			blockSize = result.ReadData();
		}
		
		
		if ((flag & (1 << 3)) > 0)
		{

			if (result.readable_length() < 1)
			{
				return -12;
			}

			icRef = result.ReadData();
		}
		
		// Reverses the UID in place, so bytes received as 01 02 … 08 end up stored as 08 07 … 01.
		GFunction.BytesReverse(p.m_respUID,8);

		p.m_respDSFID = dsfid;
		p.m_respAFI = afi;
		// The tag reports the count minus one. Masking with 0xFF reads the byte as unsigned, so a
		// raw 0x1B gives 28 blocks and a raw 0xFF gives 256 rather than 0. With bit 2 clear the
		// result is 1.
		p.m_respTotalBlockNum = (totalBlockNum & 0xFF) + 1;
		// Also stored as the value plus one: a raw 0x03 gives a block size of 4. The sum is cast
		// back to a byte, so a raw 0xFF becomes 0.
		p.m_respSizeOfBlock = (byte)(blockSize + 1);
		p.m_respICRef = icRef;

		return 0;  
	}

	/**
	 * Expects a reply of at least 2 bytes. It reads them as a 16-bit value into m_respRandom and
	 * returns -12 on a shorter reply.
	 */
	private static int CmdGetRandom(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess) {
		int iret = -1;
		BufferPack params = new BufferPack(128);
		BufferPack result = new BufferPack(128);
		L0_PICC picc = (L0_PICC)(h.m_picc);
		RL8600_APL_ISO15693 apl = (RL8600_APL_ISO15693)(picc.m_apl);
		SpecGetRandom p = (SpecGetRandom)(tagAccess);

		iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLIX_ACC_GETRANDOM_NUM, params, result);
		if (iret != 0)
		{
			return iret;
		}

		if (result.readable_length() < 2)
		{
			iret = -12;
			return iret;
		}
		UINT16 random = new UINT16((char)0);
		result.ReadData(random);
		p.m_respRandom = random.getValue();

		return 0;
	}
	
	/**
	 * Layout is a security-status flag byte (1 or 0), then the start address and the block count,
	 * each cast to char so only their low 16 bits are sent.
	 */
	private static void EncodeSpecReadMultipleBlocksReq(SpecReadMultipleBlocks p, BufferPack params)
	{
		params.WriteData((byte)(p.m_reqReadSecSta ? 1 : 0));
		params.WriteData((char)p.m_reqStartAddr);
		params.WriteData((char)p.m_reqNumBlkToRead);
	}
	
	/**
	 * The reply starts with a 16-bit count of blocks actually read, followed by the block data.
	 * Each block takes BLOCK_SIZE bytes, or one more when security status was requested.
	 */
	private static int CmdReadMultipleBlocks(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess) {
		if (h == null || tagAccess == null) return -3;

		L0_PICC picc = (L0_PICC)(h.m_picc);
		L0_APL apl   = (L0_APL)(picc.m_apl);
		BufferPack params = new BufferPack(256);
		BufferPack result = new BufferPack(256);

		SpecReadMultipleBlocks p = (SpecReadMultipleBlocks)(tagAccess);

		EncodeSpecReadMultipleBlocksReq(p, params);

		int iret = apl.Transceive(h, TAG_CMD_CODING.ISO15693_ACC_READ_MULTI_BLKS, params, result);

		if (iret != 0)
		{
			return iret;
		}

		// At least the 2-byte count must be present before anything is decoded.
		if (result.readable_length() < 2)
		{
			iret = -12;
			return iret;
		}

		// A block will be 4 byte，if p.m_reqReadSecSta is 1，then include a byte of SecSta
		// 一个块将是4字节，如果m_reqReadSecSta为1，则包括一个字节
		long block_s = BLOCK_SIZE;
		if (p.m_reqReadSecSta)
		{
			block_s += 1;
		}

		UINT16 numBlkRead = new UINT16((char)0);
		result.ReadData(numBlkRead);
		// The remaining buffer must cover every block reported: for example, 3 blocks with
		// security status need 3 × 5 = 15 bytes. Otherwise -12 is returned before any response
		// field is set.
		if (result.GetReadtableBuffer().length < numBlkRead.getValue() * block_s)
		{
			iret = -12;
			return iret;
		}
		p.m_respNumRead = numBlkRead.getValue();

		// Copies exactly count × block size bytes as received, with any status bytes included, so
		// the caller must allow for the extra byte per block when m_reqReadSecSta is set.
		p.m_respBlocksData.WriteData(result.GetReadtableBuffer(), 0, (int)(block_s * numBlkRead.getValue()));

		iret = 0;

		return iret;
	}

	/**
	 * Writes the start block and block count as 16-bit values, then exactly count × BLOCK_SIZE
	 * bytes taken from m_reqBlocksData. For example, 3 blocks send 12 data bytes, so
	 * m_reqBlocksData must hold at least that many.
	 */
	private static void EncodeSpecWriteMultipleBlocksReq(SpecWriteMultipleBlocks p, BufferPack params)
	{
		params.WriteData((char)p.m_reqStartBlock);
		params.WriteData((char)p.m_reqNumOfBlockToWrite);

		// A count of 0 gives an empty array, so only the start block and count are sent.
		byte[] q = new byte[p.m_reqNumOfBlockToWrite * BLOCK_SIZE];
		if (q != null)
		{
			p.m_reqBlocksData.ReadData(q, p.m_reqNumOfBlockToWrite * BLOCK_SIZE);
			params.WriteData(q, 0, p.m_reqNumOfBlockToWrite * BLOCK_SIZE);
		}
	}
	/**
	 * Success depends only on the Transceive status; the reply buffer is not read.
	 */
	private static int CmdWriteMultipleBlocks(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess) {
		if (h == null || tagAccess == null) return -3;

		L0_PICC picc = (L0_PICC)(h.m_picc);
		L0_APL apl   = (L0_APL)(picc.m_apl);
		BufferPack params = new BufferPack(256);
		BufferPack result = new BufferPack(256);

		SpecWriteMultipleBlocks p = (SpecWriteMultipleBlocks)(tagAccess);

		EncodeSpecWriteMultipleBlocksReq(p, params);

		int iret = apl.Transceive(h, TAG_CMD_CODING.ISO15693_ACC_WRITE_MULTI_BLKS, params, result);

		if (iret != 0) return iret;

		return 0 ;
	}
	
	/**
	 * Sends the start block and block count, each cut to 16 bits by the char cast.
	 */
	private static void EncodeSpecLockMultipleBlocksReq(SpecLockMultipleBlocks p, BufferPack params)
	{
		params.WriteData((char)p.m_reqStartBlock);
		params.WriteData((char)p.m_reqNumOfBlock);
	}

	/**
	 * Returns -3 when either argument is null, and otherwise the Transceive status unchanged.
	 */
	private static int CmdLockMultipleBlocks(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess)
	{
		if (h == null || tagAccess == null) return -3;

		L0_PICC picc = (L0_PICC)(h.m_picc);
		L0_APL apl   = (L0_APL)(picc.m_apl);
		BufferPack params = new BufferPack(256);
		BufferPack result = new BufferPack(256);

		SpecLockMultipleBlocks p = (SpecLockMultipleBlocks)(tagAccess);

		EncodeSpecLockMultipleBlocksReq(p, params);

		int iret = apl.Transceive(h, TAG_CMD_CODING.ISO15693_ACC_LOCK_MULTI_BLKS, params, result);

		if (iret != 0) return iret ;

		return iret ;
	}

	/**
	 * Packs the DSFID through EncodeSpecWriteDSFIDReq and reports only the Transceive status.
	 */
	private static int CmdWriteDSFID(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess)
	{
		if (h == null || tagAccess == null) return -3;

		L0_PICC picc = (L0_PICC)(h.m_picc);
		L0_APL apl   = (L0_APL)(picc.m_apl);
		BufferPack params = new BufferPack(256);
		BufferPack result = new BufferPack(256);

		SpecWriteDSFID p = (SpecWriteDSFID)(tagAccess);

		EncodeSpecWriteDSFIDReq(p, params);

		int iret = apl.Transceive(h, TAG_CMD_CODING.ISO15693_ACC_WRITE_DSFID, params, result);

		if (iret != 0)
		{
			return iret;
		}
		return 0;
	}

	private static void EncodeSpecWriteDSFIDReq(SpecWriteDSFID p, BufferPack params)
	{
		// Sends m_DSFID using the WriteData overload that matches its declared type.
		params.WriteData(p.m_DSFID);
	}

	/**
	 * Sends the lock command with empty parameters; the request object is only checked for null.
	 */
	private static int CmdLockDSFID(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess)
	{
		if (h == null || tagAccess == null) return -3;

		L0_PICC picc = (L0_PICC)(h.m_picc);
		L0_APL apl   = (L0_APL)(picc.m_apl);
		BufferPack params = new BufferPack(256);
		BufferPack result = new BufferPack(256);

		int iret = apl.Transceive(h, TAG_CMD_CODING.ISO15693_ACC_LOCK_DSFID, params, result);

		return iret ;
	}

	/**
	 * Packs the AFI through EncodeSpecWriteAFIReq; like the other write commands, the reply is not
	 * decoded.
	 */
	private static int CmdWriteAFI(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess)
	{
		if (h == null || tagAccess == null) return -3;

		L0_PICC picc = (L0_PICC)(h.m_picc);
		L0_APL apl   = (L0_APL)(picc.m_apl);
		BufferPack params = new BufferPack(256);
		BufferPack result = new BufferPack(256);

		SpecWriteAFI p = (SpecWriteAFI)(tagAccess);

		EncodeSpecWriteAFIReq(p, params);

		int iret = apl.Transceive(h, TAG_CMD_CODING.ISO15693_ACC_WRITE_AFI, params, result);

		if (iret != 0)
		{
			return iret ;
		}
		return 0 ;
	}

	private static void EncodeSpecWriteAFIReq(SpecWriteAFI p, BufferPack params)
	{
		params.WriteData(p.m_AFI);
	}

	/**
	 * Sends no parameters and returns 0 or the nonzero Transceive status.
	 */
	private static int CmdLockAFI(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess)
	{
		if (h == null || tagAccess == null) return -3;

		L0_PICC picc = (L0_PICC)h.m_picc;
		L0_APL apl = (L0_APL)picc.m_apl;
		BufferPack params = new BufferPack(256);
		BufferPack result = new BufferPack(256);

		int iret = apl.Transceive(h, TAG_CMD_CODING.ISO15693_ACC_LOCK_AFI, params, result);
		if (iret != 0)
		{
			return iret;
		}
		return 0 ;
	}

	/**
	 * Sends no parameters. Enable, disable and lock EAS differ only in the command code they send.
	 */
	private static int CmdEnableEAS(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess)
	{
		if (h == null || tagAccess == null) return -3;

		L0_PICC picc = (L0_PICC)h.m_picc;
		L0_APL apl = (L0_APL)picc.m_apl;
		BufferPack params = new BufferPack(256);
		BufferPack result = new BufferPack(256);

		int iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLI_ACC_ENABLE_EAS, params, result);
		if (iret != 0)
		{
			return iret;
		}
		return 0 ;
	}

	private static int CmdDisableEAS(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess)
	{
		if (h == null || tagAccess == null) return -3;

		L0_PICC picc = (L0_PICC)h.m_picc;
		L0_APL apl = (L0_APL)picc.m_apl;
		BufferPack params = new BufferPack(256);
		BufferPack result = new BufferPack(256);


		int iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLI_ACC_DISABLE_EAS, params, result);
		if (iret != 0)
		{
			return iret;
		}
		return 0 ;
	}

	/**
	 * Sends no parameters; any nonzero status from the tag is returned as is.
	 */
	private static int CmdLockEAS(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess)
	{
		if (h == null || tagAccess == null) return -3;

		L0_PICC picc = (L0_PICC)h.m_picc;
		L0_APL apl = (L0_APL)picc.m_apl;
		BufferPack params = new BufferPack(256);
		BufferPack result = new BufferPack(256);

		int iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLI_ACC_LOCK_EAS, params, result);
		if (iret != 0)
		{
			return iret ;
		}
		return 0 ;
	}

	/**
	 * A -17 status is turned into success with m_respFlag set to 0, and a 0 status gives
	 * m_respFlag 1. Any other error is returned with m_respFlag left unchanged.
	 */
	private static int CmdEASCheck(L0_PICC_HANDLE /*IN OUT*/h, SpecTagAccess tagAccess)
	{
		if (h == null || tagAccess == null) return -3;

		L0_PICC picc = (L0_PICC)h.m_picc;
		L0_APL apl = (L0_APL)picc.m_apl;
		BufferPack params = new BufferPack(256);
		BufferPack result = new BufferPack(256);

		SpecEASCheck p = (SpecEASCheck)tagAccess;

		byte EASFlag =0 ;
		
		int iret = apl.Transceive(h, TAG_CMD_CODING.ICODE_SLI_ACC_EAS_DETECT, params, result);
		if (iret != 0)
		{
			// -17: no EAS response, the alarm is not set
			if (iret != -17)
			{
				return iret;
			}
			EASFlag = 0;
		}
		else
		{
			EASFlag = 1;
		}

		// Reached only on the two paths above, so m_respFlag is always 0 or 1 whenever this method
		// returns 0.
		p.m_respFlag = EASFlag;
		return 0;
	}

}
