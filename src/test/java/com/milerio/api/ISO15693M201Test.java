/*
 * Runs ISO15693Interface calls through ADReaderInterface over TCP to an M201Device that holds
 * Iso15693SimTag objects, then checks both the returned values and the tags' fields. Open records
 * every server and reader it creates, so the @After method closes all of them even when a test
 * fails partway. Connect, SysInfoUid and Read assert success themselves, so each test only checks
 * the data.
 */
package com.milerio.api;

import static org.junit.Assert.*;

import com.milerio.standin.Iso15693SimTag;
import com.milerio.standin.M201Device;
import com.milerio.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ISO15693M201Test {
	private List<StandInServer> m_devs = new ArrayList<StandInServer>();
	private List<ADReaderInterface> m_rds = new ArrayList<ADReaderInterface>();

	/**
	 * Each call starts a new StandInServer for the given tags and opens a reader on localhost at
	 * that server's port.
	 */
	private ADReaderInterface Open(Iso15693SimTag... tags) throws Exception {
		StandInServer dev = new StandInServer(new M201Device(Arrays.asList(tags)));
		m_devs.add(dev);
		ADReaderInterface rd = new ADReaderInterface();
		m_rds.add(rd);
		assertEquals(0, rd.RDR_Open("RDType=M201;CommType=NET;RemoteIp=127.0.0.1;RemotePort=" + dev.GetPort()));
		return rd;
	}

	/**
	 * A null tag passes a null UID. ConnectModesAndDisconnect uses this with type 0 and mode 0 to
	 * reach the only tag on a device.
	 */
	private ISO15693Interface Connect(ADReaderInterface rd, long type, int mode, Iso15693SimTag tag) {
		ISO15693Interface t = new ISO15693Interface();
		assertEquals(0, t.ISO15693_Connect(rd, type, (byte) mode, tag == null ? null : tag.m_uid));
		return t;
	}

	/**
	 * The DSFID is passed as a fresh Byte, and the other outputs are null because only the UID is
	 * wanted.
	 */
	private byte[] SysInfoUid(ISO15693Interface t) {
		byte[] uid = new byte[8];
		assertEquals(0, t.ISO15693_GetSystemInfo(uid, new Byte((byte) 0), null, null, null, null));
		return uid;
	}

	/**
	 * Gives bytes seed + 7i cut to a byte. For example, Pattern(4, 5) gives 5, 12, 19, 26.
	 */
	private static byte[] Pattern(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (seed + i * 7);
		return b;
	}

	/**
	 * The buffer allows 5 bytes per block, which the secure read needs: 2 blocks come back as 10
	 * bytes. numRead and bytes are boxed outputs filled in place, and only expectBytes bytes are
	 * returned.
	 */
	private static byte[] Read(ISO15693Interface t, boolean sec, int start, int n, int expectBytes) {
		byte[] buf = new byte[n * 5];
		Integer numRead = new Integer(-1);
		Long bytes = new Long(-1);
		assertEquals(0, t.ISO15693_ReadMultiBlocks(sec, start, n, numRead, buf, bytes));
		assertEquals(n, numRead.intValue());
		assertEquals(expectBytes, bytes.longValue());
		return Arrays.copyOf(buf, expectBytes);
	}

	@After
	public void Close() {
		// Readers are closed before their servers.
		for (ADReaderInterface rd : m_rds)
			rd.RDR_Close();
		for (StandInServer d : m_devs)
			d.close();
	}

	@Test
	public void ConnectModesAndDisconnect() throws Exception {
		Iso15693SimTag sli = Iso15693SimTag.Sli(1), slix = Iso15693SimTag.Slix(2);
		ADReaderInterface rd = Open(sli, slix);
		ISO15693Interface t = Connect(rd, 7, 1, slix);
		assertArrayEquals(slix.m_uid, SysInfoUid(t));
		assertEquals(0, t.ISO15693_Disconnect());
		// After a mode 2 connect, only the chosen tag is marked selected.
		t = Connect(rd, 1, 2, sli);
		assertTrue(sli.m_selected);
		assertFalse(slix.m_selected);
		assertArrayEquals(sli.m_uid, SysInfoUid(t));
		assertEquals(0, t.ISO15693_Disconnect());

		Iso15693SimTag only = Iso15693SimTag.Slix2(3);
		t = Connect(Open(only), 0, 0, null);
		assertArrayEquals(only.m_uid, SysInfoUid(t));
		assertEquals(0, t.ISO15693_Disconnect());
	}

	@Test
	public void SystemInfoWriteReadBack() throws Exception {
		Iso15693SimTag tag = Iso15693SimTag.Sli(1);
		ISO15693Interface t = Connect(Open(tag), 1, 1, tag);
		byte[] uid = new byte[8], dsfid = new byte[1], afi = new byte[1], ic = new byte[1];
		long[] bs = new long[1], nb = new long[1];
		assertEquals(0, t.ISO15693_GetSystemInfo(uid, dsfid, afi, bs, nb, ic));
		assertArrayEquals(tag.m_uid, uid);
		// Blocks are 4 bytes, and the block count equals the tag's block array length.
		assertEquals(4, bs[0]);
		assertEquals(tag.m_blocks.length, nb[0]);
		assertEquals(tag.m_icRef, ic[0]);

		byte[] data = Pattern(8, 1);
		// Two blocks are written from block 3, so bytes 4 to 7 of data land in block 4.
		assertEquals(0, t.ISO15693_WriteMultipleBlocks(3, 2, data));
		assertArrayEquals(Arrays.copyOfRange(data, 4, 8), tag.m_blocks[4]);
		assertArrayEquals(data, Read(t, false, 3, 2, 8));
		// The secure read gives 5 bytes per block: byte 0 is 0, and bytes 1 to 4 hold block 3.
		byte[] sec = Read(t, true, 3, 2, 10);
		assertEquals(0, sec[0]);
		assertArrayEquals(Arrays.copyOfRange(data, 0, 4), Arrays.copyOfRange(sec, 1, 5));
	}

	@Test
	public void Slix2BlockPast28() throws Exception {
		Iso15693SimTag tag = Iso15693SimTag.Slix2(4);
		// Type 10 is used for the SLIX2 tag, and block 40 is written and read back directly.
		ISO15693Interface t = Connect(Open(tag), 10, 1, tag);
		byte[] data = Pattern(4, 5);
		assertEquals(0, t.ISO15693_WriteMultipleBlocks(40, 1, data));
		assertArrayEquals(data, tag.m_blocks[40]);
		assertArrayEquals(data, Read(t, false, 40, 1, 4));
	}

	@Test
	public void TwentyBlocksBothReadPaths() throws Exception {
		Iso15693SimTag tag = Iso15693SimTag.Slix2(9);
		ADReaderInterface rd = Open(tag);
		ISO15693Interface t = Connect(rd, 10, 1, tag);
		byte[] data = Pattern(80, 3);
		// 80 bytes fill blocks 0 to 19, 4 bytes each.
		assertEquals(0, t.ISO15693_WriteMultipleBlocks(0, 20, data));
		for (int i = 0; i < 20; i++)
			assertArrayEquals(Arrays.copyOfRange(data, i * 4, i * 4 + 4), tag.m_blocks[i]);
		// 200 blocks asked (a negative count as a byte): write and reads stop at the tag's end
		byte[] all = Pattern(320, 5);
		assertEquals(0, t.ISO15693_WriteMultipleBlocks(0, 200, all));
		// The tag holds 80 blocks, so bytes 316 to 319 of the 320 land in its last block, 79.
		assertArrayEquals(Arrays.copyOfRange(all, 316, 320), tag.m_blocks[79]);
		Integer num = new Integer(-1);
		// With this product type and firmware the reader takes one read path, and with product
		// type 0 it takes the other. Each path is checked with the same reads.
		rd.GetReader().m_productType = 0x690201;
		rd.GetReader().m_firmVer = 0x1104;
		assertArrayEquals(Arrays.copyOf(all, 80), Read(t, false, 0, 20, 80));
		// Reading from block 44 of 80 gives 36 blocks. The byte count output may be null.
		assertEquals(0, t.ISO15693_ReadMultiBlocks(false, 44, 200, num, new byte[1000], null));
		assertEquals(36, num.intValue());
		rd.GetReader().m_productType = 0;
		assertArrayEquals(Arrays.copyOf(all, 80), Read(t, false, 0, 20, 80));
		assertEquals(0, t.ISO15693_ReadMultiBlocks(false, 44, 200, num, new byte[1000], null));
		assertEquals(36, num.intValue());
		// the counts came back in boxes of their own: the cached ones still hold their numbers
		assertEquals(0, Byte.valueOf((byte) 0).byteValue());
		assertEquals(100, Long.valueOf(100).longValue());
	}

	@Test
	public void LockedBlockWriteFails() throws Exception {
		Iso15693SimTag tag = Iso15693SimTag.Sli(5);
		ADReaderInterface rd = Open(tag);
		ISO15693Interface t = Connect(rd, 1, 1, tag);
		// After block 5 is locked, writing it gives -17, leaves ST_LOCKED as the last error and
		// keeps the block all zero. A write to block 6 then succeeds and sets the last error back
		// to 0.
		assertEquals(0, t.ISO15693_LockMultipleBlocks(5, 1));
		assertTrue(tag.m_locked[5]);
		assertEquals(-17, t.ISO15693_WriteMultipleBlocks(5, 1, Pattern(4, 1)));
		assertEquals(M201Device.ST_LOCKED, rd.RDR_GetReaderLastReturnError());
		assertArrayEquals(new byte[4], tag.m_blocks[5]);
		assertEquals(0, t.ISO15693_WriteMultipleBlocks(6, 1, Pattern(4, 1)));
		assertEquals(0, rd.RDR_GetReaderLastReturnError());
	}

	@Test
	public void DsfidAfiReset() throws Exception {
		Iso15693SimTag tag = Iso15693SimTag.Slix(6);
		ADReaderInterface rd = Open(tag);
		ISO15693Interface t = Connect(rd, 7, 2, tag);
		assertEquals(0, t.ISO15693_WriteDSFID((byte) 0x12));
		assertEquals(0x12, tag.m_dsfid);
		assertEquals(0, t.ISO15693_LockDSFID());
		assertTrue(tag.m_dsfidLocked);
		// Once the DSFID is locked, writing it gives -17. The AFI behaves the same below.
		assertEquals(-17, t.ISO15693_WriteDSFID((byte) 0x13));
		assertEquals(0, t.ISO15693_WriteAFI((byte) 0x21));
		assertEquals(0x21, tag.m_afi);
		assertEquals(0, t.ISO15693_LockAFI());
		assertTrue(tag.m_afiLocked);
		assertEquals(-17, t.ISO15693_WriteAFI((byte) 0x22));
		Byte dsfid = new Byte((byte) 0), afi = new Byte((byte) 0);
		Long nb = new Long(0);
		// Nulls skip the UID, block size and IC outputs. The boxed Byte and Long are filled in
		// place.
		assertEquals(0, t.ISO15693_GetSystemInfo(null, dsfid, afi, null, nb, null));
		assertEquals(0x12, dsfid.byteValue());
		assertEquals(0x21, afi.byteValue());
		assertEquals(tag.m_blocks.length, nb.longValue());
		assertEquals(0, t.ISO15693_Reset());
		assertFalse(tag.m_selected);
	}

	@Test
	public void EasCheckOnOff() throws Exception {
		Iso15693SimTag tag = Iso15693SimTag.Sli(7);
		ISO15693Interface t = Connect(Open(tag), 1, 1, tag);
		Byte flag = new Byte((byte) 0);
		assertEquals(0, t.NXPICODESLI_EableEAS());
		assertTrue(tag.m_eas);
		assertEquals(0, t.NXPICODESLI_EASCheck(flag));
		assertNotEquals(0, flag.byteValue());
		assertEquals(0, t.NXPICODESLI_DisableEAS());
		assertFalse(tag.m_eas);
		assertEquals(0, t.NXPICODESLI_EASCheck(flag));
		assertEquals(0, flag.byteValue());
		assertEquals(0, t.NXPICODESLI_LockEAS());
		assertTrue(tag.m_easLocked);
		// A locked EAS makes enabling give -17, and GetRandomNum gives -3 on this tag.
		assertEquals(-17, t.NXPICODESLI_EableEAS());
		assertEquals(-3, t.NXPICODESLI_GetRandomNum(new int[1]));
	}

	@Test
	public void CallsBeforeConnect() {
		// Before any connect, a read gives -1, and a connect with a null reader gives 4.
		ISO15693Interface t = new ISO15693Interface();
		assertEquals(-1, t.ISO15693_ReadMultiBlocks(false, 0, 1, null, new byte[4], null));
		assertEquals(4, t.ISO15693_Connect(null, 1, (byte) 0, null));
	}
}
