/*
 * Static Mifare Classic S50 operations for an RL8000 reader. picc_connect sends command 50 with
 * the APL and PICC hard ids and the UID. The reader answers with a one-byte connection id, which
 * is kept in an RL8600ISO14443aPiccConnHandle. picc_disconnect sends command 51 with that id. Each
 * block operation encodes its request through a private Encode helper and passes it, with a
 * TAG_CMD_CODING code, to the APL's Transceive. Only read_block uses the response bytes. A connect
 * must come first, and Mifare Classic requires a sector to be authenticated before its blocks are
 * accessed.
 */
package com.milerio.spec.rl8000;

import com.milerio.def.MIFARE_CLASSIC;
import com.milerio.def.TAG_CMD_CODING;
import com.milerio.reader.DriverRL8000;
import com.milerio.spec.L0_APL;
import com.milerio.spec.L0_PICC;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.MFCL_SpecAuthenticate;
import com.milerio.spec.MFCL_SpecDecrement;
import com.milerio.spec.MFCL_SpecFormatValueBlock;
import com.milerio.spec.MFCL_SpecIncrement;
import com.milerio.spec.MFCL_SpecReadBlock;
import com.milerio.spec.MFCL_SpecRestore;
import com.milerio.spec.MFCL_SpecWriteBlock;
import com.milerio.spec.SpecConnPrmsMfclS50;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.TagOperateHandle;
import com.milerio.transport.BufferPack;

/**
 * Mifare class 系列访问类
 */
public class RL800MifareClass {

	//RL8000的密钥类型编码
	private static byte MFCL_KEY_TYPE_A;
	private static byte MFCL_KEY_TYPE_B;
	static{
		// 0x60 and 0x61 are the Mifare Classic authenticate-with-key-A and key-B command bytes.
		MFCL_KEY_TYPE_A = (byte)0x60;
		MFCL_KEY_TYPE_B = (byte)0x61;
	}
	
	public static int picc_connect(L0_PICC picc, SpecConnectParams Params, TagOperateHandle hOut){
		int iret = -1;
		DriverRL8000 prdr = (DriverRL8000)(picc.m_reader);
		// A missing reader gives -1, before any buffer is built.
		if(prdr == null){
			iret = -1;
			return iret;
		}
		
		BufferPack snd_packet = new BufferPack(1024 * 50);
		BufferPack recv_packet = new BufferPack(1024 * 50);
		
		L0_APL apl = (L0_APL)picc.m_apl;
		// A Params of another type throws ClassCastException; only null gets the -3 result.
		SpecConnPrmsMfclS50 s50prm = (SpecConnPrmsMfclS50)Params;
		if(s50prm == null){
			return -3;
		}
		
		// The leading byte repeats the command code that is also passed to transceive.
		snd_packet.WriteData((byte)50);
		snd_packet.WriteData((byte)0);
		snd_packet.WriteData((byte)apl.GetHardId());
		snd_packet.WriteData((byte)picc.GetHardId());
		
		// The UID is sent length-prefixed: one byte with UID_LEN, then that many bytes of m_UID.
		snd_packet.WriteData((byte)MIFARE_CLASSIC.UID_LEN);
		snd_packet.WriteData(s50prm.m_UID, 0, MIFARE_CLASSIC.UID_LEN);
		
		iret = prdr.transceive((byte)50, 
				snd_packet, recv_packet, 500);
		if(iret != 0){
			return iret;
		}

		// An empty reply carries no connection id, so it is reported as -12.
		if(recv_packet.GetReadtableBuffer().length < 1){
			iret = -12;
			return iret;
		}

		// The first reply byte is the reader-assigned connection id that picc_disconnect later
		// sends back.
		byte connId = recv_packet.ReadData();
		
		RL8600ISO14443aPiccConnHandle hTag = RL8600ISO14443aPiccConnHandle.Create();
		// Create always returns a new instance, so this branch always runs.
		if(hTag != null){
			hTag.m_picc = picc;
			hTag.m_conn_id = connId;
			hTag.m_uidlen = MIFARE_CLASSIC.UID_LEN;
			System.arraycopy(s50prm.m_UID, 0, hTag.m_uid, 0, MIFARE_CLASSIC.UID_LEN);
		}
		
		// The handle is published only after the reader accepted the connect.
		hOut.setTagHandle(hTag);
		
		iret = 0;
		return iret;
	}

	public static int picc_disconnect(L0_PICC_HANDLE h){
		int iret = -1;
		L0_PICC picc = (L0_PICC)h.m_picc;
		DriverRL8000 prdr = (DriverRL8000)(picc.m_reader);
		if(prdr == null){
			iret = -1;
			return iret;
		}
		
		BufferPack snd_packet = new BufferPack(1024 * 50);
		BufferPack recv_packet = new BufferPack(1024 * 50);
		
		// h must be a handle made by picc_connect, since only that type carries m_conn_id.
		RL8600ISO14443aPiccConnHandle hTagConn = (RL8600ISO14443aPiccConnHandle)h;
		
		snd_packet.WriteData((byte)51);
		snd_packet.WriteData(hTagConn.m_conn_id);
		
		iret = prdr.transceive((byte)51, 
				snd_packet, recv_packet, 500);
		if(iret != 0){
			return iret;
		}

		iret = 0;
		return iret;
	}

	private static void EncodeSpecAuthenticateReq(MFCL_SpecAuthenticate p, BufferPack reqdata){
		byte keyType = 0;
		// m_reqKeyType 0 selects 0x60 and 1 selects 0x61; any other value leaves keyType at 0 and
		// is sent as is.
		if(p.m_reqKeyType == 0)
			keyType = MFCL_KEY_TYPE_A;
		else if(p.m_reqKeyType == 1)
			keyType = MFCL_KEY_TYPE_B;

		// Layout: block address, key type byte, a zero byte, then KEY_LEN bytes of key taken from
		// the start of m_reqKey's buffer.
		reqdata.WriteData(p.m_reqBlkAddr);
		reqdata.WriteData(keyType);
		reqdata.WriteData((byte)0);
		reqdata.WriteData(p.m_reqKey.GetBuffer(), 0, MIFARE_CLASSIC.KEY_LEN);
	}

	public static int auth_block(L0_PICC_HANDLE h, SpecTagAccess tagAccess){
		L0_PICC picc = (L0_PICC)h.m_picc;
		
		BufferPack params = new BufferPack(1024 * 50);
		BufferPack result = new BufferPack(1024 * 50);
		
		L0_APL apl = (L0_APL)(picc.m_apl);
		
		MFCL_SpecAuthenticate p = (MFCL_SpecAuthenticate)tagAccess;
		EncodeSpecAuthenticateReq(p, params);
		
		// The result buffer is ignored; the return code alone tells whether authentication
		// succeeded.
		int iret = apl.Transceive(h, TAG_CMD_CODING.MFCL_ACC_AUTHEN, params, result);
		if(iret != 0){
			return iret;
		}

		iret = 0;
		return iret;
		
	}

	private static void EncodeSpecReadBlockReq(MFCL_SpecReadBlock p, BufferPack data){
		data.WriteData(p.m_reqBlkAddr);
		// Block address followed by the bytes 1 and 0, the same trailer that write and format
		// requests use.
		data.WriteData((byte)1);
		data.WriteData((byte)0);
	}

	public static int read_block(L0_PICC_HANDLE h, SpecTagAccess tagAccess){
		L0_PICC picc = (L0_PICC)h.m_picc;
		
		BufferPack params = new BufferPack(1024 * 50);
		BufferPack result = new BufferPack(1024 * 50);
		
		L0_APL apl = (L0_APL)(picc.m_apl);
		
		MFCL_SpecReadBlock p = (MFCL_SpecReadBlock)tagAccess;
		EncodeSpecReadBlockReq(p, params);
		
		int iret = apl.Transceive(h, TAG_CMD_CODING.MFCL_ACC_READ, params, result);
		if(iret != 0){
			return iret;
		}

		// A reply shorter than one 16-byte block gives -12; bytes past the first 16 are ignored.
		if(result.GetReadtableBuffer().length < 16){
			iret = -12;
			return iret;
		}

		// The 16 bytes are appended to m_respBlkData, so the caller should pass it in empty.
		p.m_respBlkData.WriteData(result.GetReadtableBuffer(), 0, 16);

		iret = 0;
		return iret;
	}

	private static void EncodeSpecWriteBlockReq(MFCL_SpecWriteBlock p, BufferPack reqdata){
		reqdata.WriteData(p.m_reqBlkAddr);
		reqdata.WriteData((byte)1);
		reqdata.WriteData((byte)0);
		// Always 16 bytes from the start of m_reqBlkData's buffer, one full Mifare Classic block.
		reqdata.WriteData(p.m_reqBlkData.GetBuffer(), 0, 16);
	}

	public static int write_block(L0_PICC_HANDLE h, SpecTagAccess tagAccess){
		L0_PICC picc = (L0_PICC)h.m_picc;
		
		BufferPack params = new BufferPack(1024 * 50);
		BufferPack result = new BufferPack(1024 * 50);
		
		L0_APL apl = (L0_APL)(picc.m_apl);
		
		MFCL_SpecWriteBlock p = (MFCL_SpecWriteBlock)tagAccess;
		EncodeSpecWriteBlockReq(p, params);
		
		int iret = apl.Transceive(h, TAG_CMD_CODING.MFCL_ACC_WRITE, params, result);
		if(iret != 0){
			return iret;
		}

		iret = 0;
		return iret;
	}

	private static void EncodeSpecFormatValueBlockReq(MFCL_SpecFormatValueBlock p, BufferPack params){
		byte[] block = new byte[16];
		// create_value_block fills the 16-byte block from the address and the initial value;
		// formatting is then an ordinary block write.
		MIFARE_CLASSIC.create_value_block(p.m_reqBlkAddr, p.m_reqInitValue, block);
		params.WriteData(p.m_reqBlkAddr);
		params.WriteData((byte)1);
		params.WriteData((byte)0);
		params.WriteData(block, 0, 16);
	}

	public static int format_value_block(L0_PICC_HANDLE h, SpecTagAccess tagAccess){
		L0_PICC picc = (L0_PICC)h.m_picc;
		
		BufferPack params = new BufferPack(1024 * 50);
		BufferPack result = new BufferPack(1024 * 50);
		
		L0_APL apl = (L0_APL)(picc.m_apl);

		MFCL_SpecFormatValueBlock p = (MFCL_SpecFormatValueBlock)tagAccess;
		EncodeSpecFormatValueBlockReq(p, params);
		
		// It uses the write command code, because the value block is already fully encoded in
		// params.
		int iret = apl.Transceive(h, TAG_CMD_CODING.MFCL_ACC_WRITE, params, result);
		if(iret != 0){
			return iret;
		}

		iret = 0;
		return iret;
	}

	private static void EncodeSpecRestoreReq(MFCL_SpecRestore p, BufferPack params){
		params.WriteData(p.m_reqBlkAddr);
		// The literal 0 goes through the int overload of WriteData, giving restore the same shape
		// as increment and decrement with a zero value.
		params.WriteData(0);
		params.WriteData((byte)1);
	}

	public static int restore_block(L0_PICC_HANDLE h, SpecTagAccess tagAccess){
		L0_PICC picc = (L0_PICC)h.m_picc;
		
		BufferPack params = new BufferPack(1024 * 50);
		BufferPack result = new BufferPack(1024 * 50);
		
		L0_APL apl = (L0_APL)(picc.m_apl);
		
		MFCL_SpecRestore p = (MFCL_SpecRestore)tagAccess;
		EncodeSpecRestoreReq(p, params);
		
		int iret = apl.Transceive(h, TAG_CMD_CODING.MFCL_ACC_RESTORE, params, result);
		if(iret != 0){
			return iret;
		}

		iret = 0;
		return iret;
	}

	private static void EncodeSpecIncrementReq(MFCL_SpecIncrement p, BufferPack reqdata){
		reqdata.WriteData(p.m_reqBlkAddr);
		// The value is written through the int overload, so its width and byte order come from
		// BufferPack.
		reqdata.WriteData((int)p.m_reqVal);
		reqdata.WriteData((byte)1);
	}
	public static int increment_block(L0_PICC_HANDLE h, SpecTagAccess tagAccess){

		L0_PICC picc = (L0_PICC)h.m_picc;
		
		BufferPack params = new BufferPack(1024 * 50);
		BufferPack result = new BufferPack(1024 * 50);
		
		L0_APL apl = (L0_APL)(picc.m_apl);
		
		MFCL_SpecIncrement p = (MFCL_SpecIncrement)tagAccess;
		EncodeSpecIncrementReq(p, params);
		
		// Only the status is returned; no new value is read back.
		int iret = apl.Transceive(h, TAG_CMD_CODING.MFCL_ACC_INCREMENT, params, result);
		if(iret != 0){
			return iret;
		}

		iret = 0;
		return iret;
	}

	private static void EncodeSpecDecrementReq(MFCL_SpecDecrement p, BufferPack reqdata){
		reqdata.WriteData(p.m_reqBlkAddr);
		reqdata.WriteData((int)p.m_reqVal);
		reqdata.WriteData((byte)1);
	}
	public static int decrement_block(L0_PICC_HANDLE h, SpecTagAccess tagAccess){
		L0_PICC picc = (L0_PICC)h.m_picc;
		
		BufferPack params = new BufferPack(1024 * 50);
		BufferPack result = new BufferPack(1024 * 50);
		
		L0_APL apl = (L0_APL)(picc.m_apl);
		
		MFCL_SpecDecrement p = (MFCL_SpecDecrement)tagAccess;
		EncodeSpecDecrementReq(p, params);
		
		// The request differs from increment only in the command code sent here.
		int iret = apl.Transceive(h, TAG_CMD_CODING.MFCL_ACC_DECREMENT, params, result);
		if(iret != 0){
			return iret;
		}

		iret = 0;
		return iret;
	}


}
