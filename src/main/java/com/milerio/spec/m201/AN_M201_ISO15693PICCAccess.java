/*
 * Runs ISO 15693 tag commands through an M201 reader and maps each request object to one or more
 * reader frames. TagAccess picks a method from the request's access code; the block read, write
 * and lock paths split large requests into chunks the reader accepts and gather the results. Every
 * frame method takes the reader's m_syncLock, clears the reader's shared pbSnd and pbRecv buffers,
 * writes a two-byte command code and the handle's address mode, adds the 8-byte UID when the
 * address mode is 1, and then calls transceive. Reader errors pass through, -3 marks a bad
 * argument or block address, and -12 marks a response too short or malformed.
 */
package com.milerio.spec.m201;

import com.milerio.api.GFunction;
import com.milerio.reader.DriverM201;
import com.milerio.spec.L0_ISO15693_PICC;
import com.milerio.spec.L0_ISO15693_PICC_HANDLE;
import com.milerio.spec.L0_PICC;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.SpecEASCheck;
import com.milerio.spec.SpecGetSysInfor;
import com.milerio.spec.SpecLockMultipleBlocks;
import com.milerio.spec.SpecReadMultipleBlocks;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.SpecWriteAFI;
import com.milerio.spec.SpecWriteDSFID;
import com.milerio.spec.SpecWriteMultipleBlocks;
import com.milerio.transport.BufferPack;
import com.milerio.transport.NdkSupport;

/**
 * The class keeps no fields; every call works only on the reader, tag and addressing settings
 * reached through the handle passed in.
 */
public class AN_M201_ISO15693PICCAccess {
	
	public AN_M201_ISO15693PICCAccess()
	{	
	}

	/**
	 * Any access code not matched below leaves iret at -3, so an unknown code reports the same
	 * error as a missing argument.
	 */
	public static int TagAccess(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		int iret = -3;
		
		if (tagAccess.m_AccessCode == 0x00)  //RESET
		{
			// Reset does not build a frame here; it goes to the application-layer object held by
			// the tag and returns that call's result.
			L0_PICC picc = (L0_PICC)(h.m_picc);
			AN_M201_APL_ISO15693 apl = (AN_M201_APL_ISO15693)(picc.m_apl);
			iret = apl.CmdReset();
		}
		else if (tagAccess.m_AccessCode == 0x07)  //Get System Info.
		{
			iret = CmdGetSysinfo(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 0x01) //Read Multiple Blocks
		{
			iret = ReadMultipleBlocksUnlimited(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 0x02) //Write Multiple Blocks
		{
			iret = CmdWriteMultipleBlksUnlimited(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 0x09) //Lock Multiple Blocks
		{
			iret = CmdLockMultipleBlocksUnlimited(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 0x05) //Write DSFID
		{
			iret = CmdWriteDSFID(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 0x06) //Lock DSFID
		{
			iret = CmdLockDSFID(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 0x03) //Write AFI
		{
			iret = CmdWriteAFI(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 0x04) //Lock AFI
		{
			iret = CmdLockAFI(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 0xA0) //Enable EAS 
		{
			iret = CmdEnableEAS(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 0xA1) //Disable EAS 
		{
			iret = CmdDisableEAS(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 0xA2) //Lock EAS ID 
		{
			iret = CmdLockEAS(h, tagAccess);
		}
		else if (tagAccess.m_AccessCode == 0xA6) //EAS Check 
		{
			iret = CmdEASCheck(h, tagAccess);
		}

		return iret;
	}
	
	public static int CmdGetSysinfo(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		L0_ISO15693_PICC_HANDLE handle = (L0_ISO15693_PICC_HANDLE)(h);
		DriverM201 pReader = (DriverM201)(h.m_reader);
		SpecGetSysInfor pAccess = (SpecGetSysInfor)(tagAccess);
		int iret;
		
		
		if (h == null || tagAccess == null) return -3;
		
		iret = -1;
		
		// The lock guards the reader's shared send and receive buffers, so every return path below
		// must unlock before leaving.
		pReader.m_syncLock.lock();
		pReader.pbSnd.flush();
		pReader.pbRecv.flush();
		
		// The same command code goes in the frame and to transceive, which presumably matches the
		// reply against it.
		pReader.pbSnd.WriteData((char) 0x2BF0);
		pReader.pbSnd.WriteData(handle.m_AddressMode);
		if (handle.m_AddressMode == 1)
		{
			pReader.pbSnd.WriteData(handle.m_uid, 0, 8);
		}
		
		iret = pReader.transceive((char) 0x2BF0, pReader.pbSnd, pReader.pbRecv, 500, false);
		if (iret != 0)
		{
			pReader.m_syncLock.unlock();
			return iret;
		}
		// The reply must start with a flag byte equal to 0x0F, followed by 13 bytes: an 8-byte
		// UID, DSFID, AFI, block count, block size and IC reference (8 + 5 = 13).
		if (pReader.pbRecv.readable_length() < 1)
		{
			iret = -12;
			pReader.m_syncLock.unlock();
			return iret;
		}
		
		byte option_flag = pReader.pbRecv.ReadData();
		if (option_flag != 0x0F)
		{
			iret = -12;
			pReader.m_syncLock.unlock();
			return iret;
		}
		if (pReader.pbRecv.readable_length() < 13)
		{
			iret = -12;
			pReader.m_syncLock.unlock();
			return iret;
		}
		
		pReader.pbRecv.ReadData(pAccess.m_respUID, 8);
		// The UID arrives in the reverse byte order of what the request object holds, so it is
		// flipped in place.
		GFunction.BytesReverse(pAccess.m_respUID, pAccess.m_respUID.length);
		
		pAccess.m_respDSFID = pReader.pbRecv.ReadData();
		pAccess.m_respAFI = pReader.pbRecv.ReadData();
		// The tag reports block count and block size minus one. For example, raw 0x1B gives 28
		// blocks, raw 0xFF gives 256 blocks and raw 0x03 gives 4-byte blocks.
		pAccess.m_respTotalBlockNum = pReader.pbRecv.ReadData() & 0xFF;
        pAccess.m_respTotalBlockNum++;
		pAccess.m_respSizeOfBlock = (byte)(pReader.pbRecv.ReadData() + 1);
		pAccess.m_respICRef = pReader.pbRecv.ReadData();
		
		iret = 0;
		pReader.m_syncLock.unlock();
		return iret;
	}
	
	/**
	 * Reads in chunks of at most 32 blocks. For example, 70 blocks from block 10 give chunks of 32
	 * at 10, 32 at 42 and 6 at 74. All data goes into a local 1024-byte buffer that is copied to
	 * the response only after every chunk succeeds, so a failing chunk leaves the response
	 * untouched.
	 */
	private static int ReadMultipleBlocksUnlimited32B(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		byte blkno;
		int num_of_blks, totalNumRead;
		Byte numRead = new Byte((byte) 0);
		boolean read_sec;
		byte[] respuid = new byte[8];
		BufferPack datablocks = new BufferPack(1024);
		SpecReadMultipleBlocks pAccess = (SpecReadMultipleBlocks)(tagAccess);
		int iret;
		
		
		if (h == null || tagAccess == null)	return - 3;
		
		// The start block is kept as a byte and may wrap past 255 as chunks advance; the callee
		// turns it back into 0..255.
		blkno 		= (byte)(pAccess.m_reqStartAddr & 0xFF);
		num_of_blks = pAccess.m_reqNumBlkToRead & 0xFF;
		read_sec 	= pAccess.m_reqReadSecSta;
		totalNumRead = 0;
		while (num_of_blks > 0)
		{	
			int numToRead = num_of_blks;
			if (numToRead > 32) numToRead = 32;	
			
			numRead = new Byte((byte) 0);
		
			iret = CmdReadMultiBlks2(h, read_sec, blkno, (byte) numToRead, numRead, datablocks, respuid);
			if (iret != 0) return iret;

			blkno += numRead.byteValue();
			num_of_blks -= numRead.byteValue();
		
			totalNumRead += numRead.byteValue();
			// A short chunk means the callee cut the count at the tag's capacity or the reply held
			// fewer blocks, so there is nothing more to read.
			if (numRead.byteValue() < numToRead)
			{
				break;
			}
		}
		
		pAccess.m_respNumRead = totalNumRead;
		pAccess.m_respBlocksData.WriteData(datablocks);
		
		return 0;
	}
	
	/**
	 * Reads one chunk with the 0x20F0 command and reports how many blocks came back through
	 * numBlksRead. Unlike CmdReadMultiBlks, the reply carries no UID and no block count, and the
	 * count is worked out from the reply length.
	 */
	private static int CmdReadMultiBlks2(L0_PICC_HANDLE h, boolean read_sec, byte blkno, byte num_of_blks, 
			Byte numBlksRead , BufferPack dataBlock, byte[] respUID)
	{
		long blkNoTmp = blkno;
		long num_of_blksTmp = num_of_blks;
		// Java bytes are signed, so start 200 arrives as -56; adding 256 restores 200 for the
		// capacity checks.
		if (blkNoTmp < 0)blkNoTmp += 256;
		if (num_of_blksTmp < 0) num_of_blksTmp += 256;
		
		L0_ISO15693_PICC_HANDLE handle = (L0_ISO15693_PICC_HANDLE)(h);
		DriverM201 pReader = (DriverM201)(h.m_reader);
		byte DB_SIZE, DB_N;
		BufferPack snd_packet, recv_packet;
		int blocksSize, iret;
		
		
		iret = -1;
		pReader.m_syncLock.lock();
		snd_packet = pReader.pbSnd;
		recv_packet = pReader.pbRecv;
		snd_packet.flush();
		recv_packet.flush();
		
		long tagCapacity = ((L0_ISO15693_PICC)h.m_picc).GetBlocksCapacity();
		if (blkNoTmp >= tagCapacity)
		{
			iret = -3;
			pReader.m_syncLock.unlock();
			return iret;
		}
		// Cuts the count so the read stays on the tag: start 250 with 32 blocks on a 256-block tag
		// becomes 6.
		if (blkNoTmp + num_of_blksTmp > tagCapacity)
		{
			num_of_blks = (byte)((tagCapacity - blkNoTmp) & 0xFFL); 
		}
		
		snd_packet.WriteData((char) 0x20F0);
		snd_packet.WriteData(handle.m_AddressMode);
		if (handle.m_AddressMode == 1)
		{
			snd_packet.WriteData(handle.m_uid, 0, 8);
		}
		snd_packet.WriteData(blkno);
		// The block count is sent minus one, so 32 blocks go out as 31.
		snd_packet.WriteData((byte)(num_of_blks - 1));
		
		iret = pReader.transceive((char) 0x20F0, snd_packet, recv_packet, 2000, false);
		if (iret != 0)
		{
			pReader.m_syncLock.unlock();
			return iret;
		}
		if (recv_packet.readable_length() < 1)
		{
			iret = -12;
			pReader.m_syncLock.unlock();
			return iret;
		}
		
		//Block size is sent minus one; each block also carries one leading status byte.
		DB_SIZE = recv_packet.ReadData();
		DB_SIZE++;
		DB_SIZE++;  
		// Because DB_SIZE is a byte, a raw size of 0x7E to 0xFE wraps to zero or below after the
		// two increments, and such a reply is rejected.
		if (DB_SIZE <= 0)
		{
			iret = -12;
			pReader.m_syncLock.unlock();
			return iret;
		}
		
		// The record count comes from the bytes left: 160 bytes of 5-byte records (4 data bytes
		// plus status) give 32 blocks.
		DB_N = (byte)(recv_packet.readable_length() / DB_SIZE);
		blocksSize = DB_SIZE * DB_N;
		
		byte[] block;
		int i;
		if (!read_sec)
		{
			// At least 16 bytes are allocated, but only DB_SIZE bytes of each record are read and
			// used.
			block = new byte[Math.max(16, DB_SIZE)];
			for (i = 0; i < DB_N; i++)
			{
				recv_packet.ReadData(block, DB_SIZE);
				dataBlock.WriteData(block,1, DB_SIZE - 1);
			}
		}
		else
		{
			// With security status requested, each record's status byte is kept, so the caller
			// gets whole records rather than data only.
			dataBlock.WriteData(recv_packet.GetReadtableBuffer(), 0, blocksSize);
		}
		
		NdkSupport.SetByteValue(numBlksRead, DB_N);
		iret = 0;
		pReader.m_syncLock.unlock();
		return iret;
	}
	
	private static int ReadMultipleBlocksUnlimited8B(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		byte blkno;
		int num_of_blks, totalNumRead;
		Byte numRead = new Byte((byte) 0);
		boolean read_sec;
		byte[] respuid = new byte[8];
		BufferPack datablocks = new BufferPack(1024);
		SpecReadMultipleBlocks pAccess = (SpecReadMultipleBlocks)(tagAccess);
		int iret;
		
		
		if (h == null || tagAccess == null)	return - 3;
		
		blkno 		= (byte)(pAccess.m_reqStartAddr       & 0xFF);
		num_of_blks = pAccess.m_reqNumBlkToRead & 0xFF;
		read_sec 	= pAccess.m_reqReadSecSta;
		totalNumRead = 0;
		while (num_of_blks > 0)
		{	
			int numToRead = num_of_blks;
			if (numToRead > 8) numToRead = 8;	
			
			numRead = new Byte((byte) 0);
			
			iret = CmdReadMultiBlks(h, read_sec, blkno, (byte) numToRead, numRead, datablocks, respuid);
			if (iret != 0) return iret;
			
			blkno += numRead.byteValue();
			num_of_blks -= numRead.byteValue();
			
			totalNumRead += numRead.byteValue();
			if (numRead.byteValue() < numToRead)
			{
				break;
			}
		}
		
		pAccess.m_respNumRead = totalNumRead;
		pAccess.m_respBlocksData.WriteData(datablocks);
		
		return 0;
	}
	
	/**
	 * Picks the 32-block chunk path only for the two listed product types with firmware 0x1104 or
	 * later; every other reader uses 8-block chunks. The handle's reader is read before any null
	 * check.
	 */
	public static int ReadMultipleBlocksUnlimited(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		int iret;
		DriverM201 pR = (DriverM201)(h.m_reader);
		
		if ((pR.m_productType == 6881793L
				|| pR.m_productType == 6816257L)
				&& pR.m_firmVer >= 0x1104)
		{
			iret = ReadMultipleBlocksUnlimited32B(h, tagAccess);
		}
		else
		{
			iret = ReadMultipleBlocksUnlimited8B(h, tagAccess);
		}
		return iret;
	}
	
	/**
	 * Reads one chunk with the 0x23F0 command. The reply starts with the 8-byte UID, the block
	 * size minus one and the block count minus one. The UID goes into respUID, which the caller
	 * then discards.
	 */
	private static int CmdReadMultiBlks( L0_PICC_HANDLE h, boolean read_sec, byte blkno, byte num_of_blks, 
			Byte numBlksRead , BufferPack dataBlock, byte[] respUID )
	{
		L0_ISO15693_PICC_HANDLE handle = (L0_ISO15693_PICC_HANDLE)(h);
		DriverM201 pReader = (DriverM201)(h.m_reader);
		byte DB_SIZE, DB_N;
		BufferPack snd_packet, recv_packet;
		int blocksSize, iret;
		
		
		iret = -1;
		pReader.m_syncLock.lock();
		
		snd_packet = pReader.pbSnd;
		recv_packet = pReader.pbRecv;
		
		snd_packet.flush();
		recv_packet.flush();
		
		long blknoTmp = blkno;
		if (blknoTmp < 0) blknoTmp += 256;
		long tagCapacity = ((L0_ISO15693_PICC)h.m_picc).GetBlocksCapacity();
		long tagBlkSize  = ((L0_ISO15693_PICC)h.m_picc).GetBlockSize();
		if (blknoTmp >= tagCapacity)
		{
			iret = -3;
			pReader.m_syncLock.unlock();
			return iret;
		}
		// The block size is folded to 0..255 in case GetBlockSize returns a signed byte value.
		if (tagBlkSize < 0) 
			tagBlkSize += 256;
		
		// A count above 127 arrives negative, so 256 is added before it is compared with the
		// capacity.
		if (num_of_blks < 0)  
		{
		    if ((blknoTmp + num_of_blks + 256) > tagCapacity)
		    {
		    	num_of_blks = (byte)(tagCapacity - blknoTmp);   
		    }
		}
		else if (blknoTmp + num_of_blks > tagCapacity)
		{
			num_of_blks = (byte)(tagCapacity - blknoTmp); 
		}
		
		snd_packet.WriteData((char) 0x23F0);
		snd_packet.WriteData(handle.m_AddressMode);
		if (handle.m_AddressMode == 1)
		{
			snd_packet.WriteData(handle.m_uid, 0, 8);
		}
		snd_packet.WriteData(blkno);
		snd_packet.WriteData((byte)(num_of_blks - 1));
		
		// This command waits 1000 ms and passes true as the last transceive argument, where the
		// other commands pass false.
		iret = pReader.transceive((char) 0x23F0, snd_packet, recv_packet, 1000, true);
		
		if (iret != 0)
		{
			pReader.m_syncLock.unlock();
			return iret;
		}
		// Ten bytes is the header alone: 8 UID bytes, one size byte and one count byte.
		if (recv_packet.readable_length() < 10)
		{
			iret = -12;
			pReader.m_syncLock.unlock();
			return iret;
		}
		
		DB_SIZE = 0;
		DB_N = 0;
		
		recv_packet.ReadData(respUID, 8);
		
		DB_SIZE = recv_packet.ReadData();
		DB_SIZE++;
		DB_N = recv_packet.ReadData();
		DB_N++;
		
		// The record length comes from the tag's own block size, not from the size byte in the
		// reply: 4-byte blocks and 8 blocks need 5 * 8 = 40 bytes.
		blocksSize = (int)((tagBlkSize + 1) * DB_N);
		if (recv_packet.readable_length() < blocksSize)
		{
			iret = -12;
			pReader.m_syncLock.unlock();
			return iret;
		}
		
		byte[] block;
		int i;
		// Without security status, each record is one status byte, which is dropped, then the
		// tag's block size of data bytes.
		if (!read_sec)
		{
			block = new byte[(int)tagBlkSize + 1];
			for (i = 0; i < DB_N; i++)
			{
				recv_packet.ReadData(block, block.length);
				dataBlock.WriteData(block, 1, block.length - 1);
			}
		}
		else
		{
			dataBlock.WriteData(recv_packet.GetReadtableBuffer(), 0, blocksSize);
		}
		
		NdkSupport.SetByteValue(numBlksRead, DB_N);
		iret = 0;
		pReader.m_syncLock.unlock();
		return iret;
	}
	
	/**
	 * Writes in chunks of up to 8 blocks, moving the block number by blocks written and the data
	 * offset by bytes written. With 4-byte blocks, 20 blocks and 80 bytes go out as 8, 8 and 4
	 * blocks at offsets 0, 32 and 64. The loop also ends when the data runs out or a chunk is cut
	 * short.
	 */
	public static int CmdWriteMultipleBlksUnlimited(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		SpecWriteMultipleBlocks pAccess = (SpecWriteMultipleBlocks)(tagAccess);
		int iret;
		Byte bytesWritten;
		Byte blocksWritten;
		
		
		if (h == null || tagAccess == null)	return - 3;
		
		
		byte blkno    = (byte)(pAccess.m_reqStartBlock        & 0xFF);
		int blkNum    = pAccess.m_reqNumOfBlockToWrite & 0xFF;
		byte[] pdata  = pAccess.m_reqBlocksData.GetBuffer();
		
		int dataSize = pAccess.m_reqBlocksData.getBufferLen();
		int idx = 0;
		while (blkNum > 0 && dataSize > 0)
		{
			int blksToWrite = blkNum;
			if (blksToWrite > 8) blksToWrite = 8;
			
			bytesWritten = new Byte((byte) 0);
			blocksWritten = new Byte((byte) 0);
			
			iret = CmdWriteMultipleBlks(h, blkno, (byte) blksToWrite, pdata, idx, dataSize, blocksWritten, bytesWritten);
			if (iret != 0) return iret;
			
			// Fewer blocks than asked means the chunk was cut at the tag's capacity, so later
			// blocks would lie beyond it.
			if (blocksWritten < blksToWrite) break;
			
			blkno += blksToWrite;
			blkNum -= blksToWrite;
			idx += bytesWritten;
			dataSize -= bytesWritten;
		}
		
		return 0;
	}
	
	/**
	 * Sends one write frame with the 0x24F0 command and reports the blocks and bytes sent. The
	 * 64-byte staging array holds 8 blocks of up to 8 bytes each.
	 */
	private static int CmdWriteMultipleBlks(L0_PICC_HANDLE h, byte blkno, byte numBlks, byte[] blkdata, int byteOffset
			, int nSize, Byte blksWritten, Byte bytesWritten)
	{
		L0_ISO15693_PICC_HANDLE handle = (L0_ISO15693_PICC_HANDLE)(h);
		DriverM201 pReader = (DriverM201)(h.m_reader);
		byte[] eightBlocks = new byte[64];
		int iret;
		
		
		iret = -1;
		pReader.m_syncLock.lock();
		
		BufferPack snd_packet = pReader.pbSnd;
		BufferPack recv_packet = pReader.pbRecv;
		
		snd_packet.flush();
		recv_packet.flush();
		
		// The start block is compared as 0..255 with the tag's capacity.
		long tagCapacity = ((L0_ISO15693_PICC)h.m_picc).GetBlocksCapacity();
		byte tagBlkSize  = (byte)((L0_ISO15693_PICC)h.m_picc).GetBlockSize();
		if ((blkno & 0xFF) >= tagCapacity)
		{
			iret = -3;
			pReader.m_syncLock.unlock();
			return iret;
		}
		
		if ((blkno & 0xFF) + numBlks > tagCapacity) 
			numBlks = (byte)(tagCapacity - (blkno & 0xFF));
		
		// After this cap, numBlks times the block size stays within the 64-byte staging array as
		// long as blocks are at most 8 bytes.
		if (numBlks > 8) 
			numBlks = 8;
		
		int nCopy = numBlks * tagBlkSize;
		// When less data remains than the blocks need, only the remaining bytes are copied. The
		// full block length is still sent, so the tail goes out as zeros from the fresh array.
		if (nCopy > nSize) nCopy = nSize;
		System.arraycopy(blkdata, byteOffset, eightBlocks, 0, nCopy);
		
		snd_packet.WriteData((char) 0x24F0);
		snd_packet.WriteData(handle.m_AddressMode);
		if (handle.m_AddressMode == 1)
		{
			snd_packet.WriteData(handle.m_uid, 0, 8);
		}
		snd_packet.WriteData(blkno);
		snd_packet.WriteData((byte)(numBlks - 1));
		snd_packet.WriteData(eightBlocks, 0, tagBlkSize * numBlks);
		
		iret = pReader.transceive((char) 0x24F0, snd_packet, recv_packet, 500, false);
		if (iret != 0)
		{
			pReader.m_syncLock.unlock();
			return iret;
		}
		
		NdkSupport.SetByteValue(blksWritten, numBlks);
		// The byte count is stored in a Byte, and at most 64 bytes fits without wrapping.
		NdkSupport.SetByteValue(bytesWritten, (byte)nCopy);
		
		iret = 0;
		pReader.m_syncLock.unlock();
		return iret;
	}
	
	/**
	 * Sends one lock frame with the 0x22F0 command for up to 8 blocks, cut at the tag's capacity.
	 * The count actually sent is reported through blkLocked when it is not null.
	 */
	private static int CmdLockMultipleBlocks(L0_PICC_HANDLE h, byte blkno, byte blknum, Byte blkLocked)
	{
		L0_ISO15693_PICC_HANDLE handle = (L0_ISO15693_PICC_HANDLE)(h);
		DriverM201 pReader = (DriverM201)(h.m_reader);
		int iret = -1;
		pReader.m_syncLock.lock();
		
		BufferPack snd_packet = pReader.pbSnd;
		BufferPack recv_packet = pReader.pbRecv;
		
		snd_packet.flush();
		recv_packet.flush();
		
		long tagCapacity = ((L0_ISO15693_PICC)h.m_picc).GetBlocksCapacity();
		if ((blkno & 0xFF) >= tagCapacity)
		{
			iret = -3;
			pReader.m_syncLock.unlock();
			return iret;
		}
		
		if ((blkno & 0xFF) + blknum > tagCapacity)
		{
			blknum = (byte)(tagCapacity - (blkno & 0xFF));
		}
		
		if (blknum > 8) blknum = 8;
		
		snd_packet.WriteData((char) 0x22F0);
		snd_packet.WriteData(handle.m_AddressMode);
		if (handle.m_AddressMode == 1)
		{
			snd_packet.WriteData(handle.m_uid, 0, 8);
		}
		snd_packet.WriteData(blkno);
		// As with reads and writes, the count goes out minus one.
		snd_packet.WriteData((byte)(blknum - 1));
		
		iret = pReader.transceive((char) 0x22F0, snd_packet, recv_packet, 500, false);
		if (iret != 0)
		{
			pReader.m_syncLock.unlock();
			return iret;
		}
		
		if (blkLocked != null) 
			NdkSupport.SetByteValue(blkLocked, blknum);
		
		iret = 0;
		pReader.m_syncLock.unlock();
		return iret;
	}
	
	/**
	 * Locks in chunks of up to 8 blocks and stops at the first chunk cut short by the tag's
	 * capacity. For example, 20 blocks from block 0 become 8 at 0, 8 at 8 and 4 at 16.
	 */
	public static int CmdLockMultipleBlocksUnlimited(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		SpecLockMultipleBlocks pAccess = (SpecLockMultipleBlocks)(tagAccess);
		int iret;
		Byte numLocked;
		
		if (h == null || tagAccess == null)
		{
			return (-3);
		}
		
		byte blkno = (byte)(pAccess.m_reqStartBlock);
		int blknum = pAccess.m_reqNumOfBlock & 0xFF;
		
		numLocked = new Byte((byte) 0);
		while (blknum > 0)
		{
			int blkToLock = blknum;
			if (blkToLock > 8) blkToLock = 8;
			
			numLocked = new Byte((byte) 0);
		
			iret = CmdLockMultipleBlocks(h, blkno, (byte) blkToLock, numLocked);
			if (iret != 0) return iret;
			if (numLocked.byteValue() < blkToLock)
			{
				break;
			}
			blkno += numLocked.byteValue();
			blknum -= numLocked.byteValue();
		}
		
		return (0);
	}

	
	/**
	 * Writes the request's DSFID byte. Any nonzero transceive result is returned as is, and
	 * success returns 0.
	 */
	public static int CmdWriteDSFID(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		L0_ISO15693_PICC_HANDLE handle = (L0_ISO15693_PICC_HANDLE)(h);
		DriverM201 pReader = (DriverM201)(h.m_reader);
		SpecWriteDSFID pAccess = (SpecWriteDSFID)(tagAccess);
		int iret;		
		
		if (h == null || tagAccess == null) return -3;
		
		iret = -1;
		
		pReader.m_syncLock.lock();
		
		BufferPack snd_packet = pReader.pbSnd;
		BufferPack recv_packet = pReader.pbRecv;
		
		snd_packet.flush();
		recv_packet.flush();
		
		byte dsfid = 0;
		dsfid = pAccess.m_DSFID;
		
		snd_packet.WriteData((char) 0x29F0);
		snd_packet.WriteData(handle.m_AddressMode);
		if (handle.m_AddressMode == 1)
		{
			snd_packet.WriteData(handle.m_uid, 0, 8);
		}
		snd_packet.WriteData(dsfid);
		iret = pReader.transceive((char) 0x29F0, snd_packet, recv_packet, 500, false);
		
		// The lock is released before the result is checked, since no reply bytes are read.
		pReader.m_syncLock.unlock();
		if (iret != 0)
		{
			return iret;
		}
		
		iret = 0;
		
		return iret;
	}
	
	/**
	 * Sends only the address mode and optional UID. The request object is not used, and no reply
	 * data is read.
	 */
	public static int CmdLockDSFID(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		L0_ISO15693_PICC_HANDLE handle = (L0_ISO15693_PICC_HANDLE)(h);
		DriverM201 pReader = (DriverM201)(h.m_reader);
		int iret = -1;
		
		pReader.m_syncLock.lock();
		
		BufferPack snd_packet = pReader.pbSnd;
		BufferPack recv_packet = pReader.pbRecv;
		
		snd_packet.flush();
		recv_packet.flush();
		
		snd_packet.WriteData((char) 0x2AF0);
		snd_packet.WriteData(handle.m_AddressMode);
		if (handle.m_AddressMode == 1)
		{
			snd_packet.WriteData(handle.m_uid, 0, 8);
		}
		iret = pReader.transceive((char) 0x2AF0, snd_packet, recv_packet, 500, false);
		
		pReader.m_syncLock.unlock();
		if (iret != 0)
		{
			return iret;
		}
		
		iret = 0;
		return iret;
	}
	
	/**
	 * Writes the request's AFI byte in the same frame layout as the DSFID write, but with command
	 * 0x27F0.
	 */
	public static int CmdWriteAFI(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		L0_ISO15693_PICC_HANDLE handle = (L0_ISO15693_PICC_HANDLE)(h);
		DriverM201 pReader = (DriverM201)(h.m_reader);
		SpecWriteAFI pAccess = (SpecWriteAFI)(tagAccess);
		int iret = -1;		
		
		if (h == null || tagAccess == null)	return - 3;
		
		pReader.m_syncLock.lock();
		
		BufferPack snd_packet = pReader.pbSnd;
		BufferPack recv_packet = pReader.pbRecv;
		
		snd_packet.flush();
		recv_packet.flush();
		
		byte afi = pAccess.m_AFI;
		
		snd_packet.WriteData((char) 0x27F0);
		snd_packet.WriteData(handle.m_AddressMode);
		if (handle.m_AddressMode == 1)
		{
			snd_packet.WriteData(handle.m_uid, 0, 8);
		}
		snd_packet.WriteData(afi);
		iret = pReader.transceive((char) 0x27F0, snd_packet, recv_packet, 500, false);
		
		pReader.m_syncLock.unlock();
		if (iret != 0)
		{
			return iret;
		}
		
		iret = 0;
		return iret;
	}
	
	/**
	 * Locks the AFI with command 0x28F0. The request object is not read, and the outcome comes
	 * only from the transceive result.
	 */
	public static int CmdLockAFI(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		L0_ISO15693_PICC_HANDLE handle = (L0_ISO15693_PICC_HANDLE)(h);
		DriverM201 pReader = (DriverM201)(h.m_reader);
		int iret = -1;
		
		pReader.m_syncLock.lock();
		
		BufferPack snd_packet = pReader.pbSnd;
		BufferPack recv_packet = pReader.pbRecv;
		
		snd_packet.flush();
		recv_packet.flush();
		
		snd_packet.WriteData((char) 0x28F0);
		snd_packet.WriteData(handle.m_AddressMode);
		if (handle.m_AddressMode == 1)
		{
			snd_packet.WriteData(handle.m_uid, 0, 8);
		}
		
		iret = pReader.transceive((char) 0x28F0, snd_packet, recv_packet, 500, false);
		
		pReader.m_syncLock.unlock();
		if (iret != 0)
		{
			return iret;
		}
		
		iret = 0;
		return iret;
	}
	
	/**
	 * The EAS commands use codes ending in FA and put the two fixed bytes 0x04 and 0x01 before the
	 * address mode, unlike the ISO block commands.
	 */
	public static int CmdEnableEAS(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		L0_ISO15693_PICC_HANDLE handle = (L0_ISO15693_PICC_HANDLE)(h);
		DriverM201 pReader = (DriverM201)(h.m_reader);
		int iret = -1;
		
		pReader.m_syncLock.lock();
		
		BufferPack snd_packet = pReader.pbSnd;
		BufferPack recv_packet = pReader.pbRecv;
		
		snd_packet.flush();
		recv_packet.flush();
		
		snd_packet.WriteData((char) 0xA2FA);
		snd_packet.WriteData((byte)0x04);
		snd_packet.WriteData((byte)0x01);
		snd_packet.WriteData(handle.m_AddressMode);
		if (handle.m_AddressMode == 1)
		{
			snd_packet.WriteData(handle.m_uid, 0, 8);
		}
		iret = pReader.transceive((char) 0xA2FA, snd_packet, recv_packet, 500, false);

		pReader.m_syncLock.unlock();
		if (iret != 0)
		{
			return iret;
		}
		iret = 0;
		return iret;
	}
	
	/**
	 * Same frame as enable, with code 0xA3FA. The transceive result is returned directly.
	 */
	public static int CmdDisableEAS(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		L0_ISO15693_PICC_HANDLE handle = (L0_ISO15693_PICC_HANDLE)(h);
		DriverM201 pReader = (DriverM201)(h.m_reader);
		int iret = -1;
		
		pReader.m_syncLock.lock();
		
		BufferPack snd_packet = pReader.pbSnd;
		BufferPack recv_packet = pReader.pbRecv;
		
		snd_packet.flush();
		recv_packet.flush();
		
		snd_packet.WriteData((char) 0xA3FA);
		snd_packet.WriteData((byte)0x04);
		snd_packet.WriteData((byte)0x01);
		snd_packet.WriteData(handle.m_AddressMode);
		if (handle.m_AddressMode == 1)
		{
			snd_packet.WriteData(handle.m_uid, 0, 8);
		}
		iret = pReader.transceive((char) 0xA3FA, snd_packet, recv_packet, 500, false);

		pReader.m_syncLock.unlock();
		
		return iret;
	}
	
	/**
	 * Same frame as enable, with code 0xA4FA and the transceive result returned directly.
	 */
	public static int CmdLockEAS(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		L0_ISO15693_PICC_HANDLE handle = (L0_ISO15693_PICC_HANDLE)(h);
		DriverM201 pReader = (DriverM201)(h.m_reader);
		int iret = -1;
		
		pReader.m_syncLock.lock();
		
		BufferPack snd_packet = pReader.pbSnd;
		BufferPack recv_packet = pReader.pbRecv;
		
		snd_packet.flush();
		recv_packet.flush();
		
		snd_packet.WriteData((char) 0xA4FA);
		snd_packet.WriteData((byte)0x04);
		snd_packet.WriteData((byte)0x01);
		snd_packet.WriteData(handle.m_AddressMode);
		if (handle.m_AddressMode == 1)
		{
			snd_packet.WriteData(handle.m_uid, 0, 8);
		}
		iret = pReader.transceive((char) 0xA4FA, snd_packet, recv_packet, 500, false);

		pReader.m_syncLock.unlock();
		
		return iret;
	}
	
	/**
	 * Sends the EAS check with code 0xA5FA and stores only the EAS flag byte in the request
	 * object.
	 */
	public static int CmdEASCheck(L0_PICC_HANDLE h, SpecTagAccess tagAccess)
	{
		L0_ISO15693_PICC_HANDLE handle = (L0_ISO15693_PICC_HANDLE)(h);
		DriverM201 pReader = (DriverM201)(h.m_reader);
		SpecEASCheck pAccess = (SpecEASCheck)(tagAccess);
		int iret = -1;
		
		pReader.m_syncLock.lock();
		
		BufferPack snd_packet = pReader.pbSnd;
		BufferPack recv_packet = pReader.pbRecv;
		
		snd_packet.flush();
		recv_packet.flush();
		
		snd_packet.WriteData((char) 0xA5FA);
		snd_packet.WriteData((byte)0x04);
		snd_packet.WriteData((byte)0x01);
		snd_packet.WriteData(handle.m_AddressMode);
		if (handle.m_AddressMode == 1)
		{
			snd_packet.WriteData(handle.m_uid, 0, 8);
		}
		iret = pReader.transceive((char) 0xA5FA, snd_packet, recv_packet, 500, false);
		if (iret != 0)
		{
			pReader.m_syncLock.unlock();
			return iret;
		}
		if (recv_packet.readable_length() < 3)
		{
			iret = -12;
			pReader.m_syncLock.unlock();
			return iret;
		}
		
		// skip the two bytes preceding the EAS flag
		recv_packet.ReadData();
		recv_packet.ReadData();
		byte EAS_flag = recv_packet.ReadData();
		// A nonzero flag must be followed by at least 32 more bytes, or the reply counts as
		// malformed, although those bytes are not read.
		if ( 0 != EAS_flag)
		{
			if (recv_packet.readable_length() < 32)
			{
				iret = -12;
				pReader.m_syncLock.unlock();
				return iret;
			}
		}
		pAccess.m_respFlag = EAS_flag;

		iret = 0;
		pReader.m_syncLock.unlock();
		
		return iret;
	}
}
