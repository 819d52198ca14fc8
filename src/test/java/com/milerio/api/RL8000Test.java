/*
 * JUnit tests, run under Robolectric, that open a networked reader serving three simulated ISO
 * 15693 tags, one sector-keyed 14443A card and one page card. They check mixed-protocol inventory,
 * 15693 block, AFI, DSFID and EAS access, the password, page-protection, counter, privacy and
 * destroy commands, and 14443A block and page access. @Before opens a fresh device and reader for
 * each test, and @After asserts the reader closes cleanly. Helper methods build inventory lists
 * and wrap multi-block reads.
 */
package com.milerio.api;

import static org.junit.Assert.*;

import com.milerio.standin.Iso15693SimTag;
import com.milerio.standin.RL8000Device;
import com.milerio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RL8000Test {
	/**
	 * The 4-byte UID of the keyed card, which is reported with tag_id 2.
	 */
	static final byte[] S50_UID = { 0x11, 0x22, 0x33, 0x44 };
	static final byte[] UL_UID = { 0x04, 0x51, 0x52, 0x53, 0x54, 0x55, 0x56 };
	/**
	 * KEY_A opens sector 1 with key type 0 and KEY_B opens sector 2 with key type 1, as
	 * MifareClassic shows.
	 */
	static final byte[] KEY_A = { -1, -1, -1, -1, -1, -1 };
	static final byte[] KEY_B = { 1, 2, 3, 4, 5, 6 };

	/**
	 * The third 15693 tag is slix2, so m_dev.m_tags15693.get(2) checks it directly.
	 */
	private Iso15693SimTag m_sli = Iso15693SimTag.Sli(1), m_slix = Iso15693SimTag.Slix(2), m_slix2 = Iso15693SimTag.Slix2(3);
	private RL8000Device m_dev;
	private StandInServer m_srv;
	private ADReaderInterface m_rd = new ADReaderInterface();

	@Before
	public void Open() throws Exception {
		m_dev = new RL8000Device(m_sli, m_slix, m_slix2);
		m_dev.m_s50.add(new RL8000Device.MifareS50(S50_UID, KEY_A, KEY_B));
		m_dev.m_ultralights.add(new RL8000Device.Ultralight(UL_UID));
		m_srv = new StandInServer(m_dev);
		assertEquals(0, m_rd.RDR_Open("RDType=RL8000;CommType=NET;RemoteIp=127.0.0.1;RemotePort=" + m_srv.GetPort()));
	}

	@After
	public void Close() {
		assertEquals(0, m_rd.RDR_Close());
		m_srv.close();
	}

	private ISO15693Interface Connect(Iso15693SimTag tag, long type, int mode) {
		ISO15693Interface t = new ISO15693Interface();
		assertEquals(0, t.ISO15693_Connect(m_rd, type, (byte) mode, tag.m_uid));
		return t;
	}

	private static byte[] Read(ISO15693Interface t, boolean sec, int start, int n) {
		// Each block takes 4 data bytes plus 1 security-status byte when asked, so n*5 is large
		// enough either way.
		byte[] buf = new byte[n * 5];
		Long bytes = new Long(-1);
		int iret = t.ISO15693_ReadMultiBlocks(sec, start, n, new Integer(-1), buf, bytes);
		// Returns null on any error code, and otherwise trims buf to the byte count read.
		return iret != 0 ? null : Arrays.copyOf(buf, bytes.intValue());
	}

	/**
	 * Adds an inventory parameter for each chosen protocol and returns how many tags were
	 * reported.
	 */
	private int Inventory(boolean iso15693, boolean iso14443a) {
		Object list = ADReaderInterface.RDR_CreateInvenParamSpecList();
		if (iso15693)
			ISO15693Interface.ISO15693_CreateInvenParam(list, (byte) 0, false, (byte) 0, (byte) 0);
		if (iso14443a)
			ISO14443AInterface.ISO14443A_CreateInvenParam(list, (byte) 0);
		assertEquals(0, m_rd.RDR_TagInventory((byte) 1, null, 0, list));
		return m_rd.RDR_GetTagReportCount();
	}

	@Test
	public void OpenInfo() {
		StringBuffer info = new StringBuffer();
		assertEquals(0, m_rd.RDR_GetReaderInfor(info));
		assertEquals("02.10:800001:0000000001", info.toString());
	}

	@Test
	public void InventoryBothProtocols() {
		// All five tags are reported: three 15693 tags and two 14443A cards.
		assertEquals(5, Inventory(true, true));
		int n15693 = 0, n14443a = 0;
		for (Object r = m_rd.RDR_GetTagDataReport((byte) 1); r != null; r = m_rd.RDR_GetTagDataReport((byte) 2)) {
			ISO15693Tag t15 = new ISO15693Tag();
			ISO14443ATag t14 = new ISO14443ATag();
			// Each report is tried as 15693 first, and a parse failure means it is a 14443A
			// report.
			if (ISO15693Interface.ISO15693_ParseTagDataReport(r, t15) == 0) {
				Iso15693SimTag sim = t15.tag_id == 1 ? m_sli : t15.tag_id == 7 ? m_slix : m_slix2;
				assertArrayEquals(sim.m_uid, t15.uid);
				n15693++;
			} else {
				assertEquals(0, ISO14443AInterface.ISO14443A_ParseTagDataReport(r, t14));
				assertArrayEquals(t14.tag_id == 2 ? S50_UID : UL_UID, t14.uid);
				assertEquals(t14.tag_id == 2 ? "Mifare S50" : "Mifare Ultralight", ISO14443AInterface.GetTagNameById(t14.tag_id));
				n14443a++;
			}
		}
		assertEquals(3, n15693);
		assertEquals(2, n14443a);
		// With only the 14443A parameter, only the two cards are counted.
		assertEquals(2, Inventory(false, true));
		// After AFI 0x21 is written to slix, the AFI-filtered inventory below finds that tag
		// alone.
		assertEquals(0, Connect(m_slix, 7, 1).ISO15693_WriteAFI((byte) 0x21));
		Object list = ADReaderInterface.RDR_CreateInvenParamSpecList();
		ISO15693Interface.ISO15693_CreateInvenParam(list, (byte) 0, true, (byte) 0x21, (byte) 0);
		assertEquals(0, m_rd.RDR_TagInventory((byte) 1, null, 0, list));
		assertEquals(1, m_rd.RDR_GetTagReportCount());
	}

	@Test
	public void Iso15693Access() {
		Iso15693SimTag tag = m_slix;
		ISO15693Interface t = Connect(tag, 7, 2);
		byte[] uid = new byte[8], dsfid = new byte[1], afi = new byte[1], ic = new byte[1];
		long[] bs = new long[1], nb = new long[1];
		assertEquals(0, t.ISO15693_GetSystemInfo(uid, dsfid, afi, bs, nb, ic));
		assertArrayEquals(tag.m_uid, uid);
		assertEquals(tag.m_blocks.length, nb[0]);
		byte[] data = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// Writes 8 bytes to blocks 2 and 3.
		assertEquals(0, t.ISO15693_WriteMultipleBlocks(2, 2, data));
		assertArrayEquals(data, Read(t, false, 2, 2));
		assertEquals(0, t.ISO15693_LockMultipleBlocks(3, 1));
		// With security status each block becomes 5 bytes: block 2 has status 0 and its data, and
		// the locked block 3 has status 1 and its data.
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 1, 5, 6, 7, 8 }, Read(t, true, 2, 2));
		// Writing the locked block fails, and the reader keeps status 2 as its last error.
		assertEquals(-17, t.ISO15693_WriteMultipleBlocks(3, 1, data));
		assertEquals(2, m_rd.RDR_GetReaderLastReturnError());
		// Reading the last block plus one past the end fails.
		assertNull(Read(t, false, tag.m_blocks.length - 1, 2));
		assertEquals(0, t.ISO15693_WriteDSFID((byte) 0x31));
		assertEquals(0, t.ISO15693_LockDSFID());
		// DSFID is locked at 0x31, so the second write fails and 0x31 stays.
		assertEquals(-17, t.ISO15693_WriteDSFID((byte) 0x32));
		assertEquals(0, t.ISO15693_WriteAFI((byte) 0x41));
		assertEquals(0, t.ISO15693_LockAFI());
		assertEquals(0x31, tag.m_dsfid);
		assertTrue(tag.m_afiLocked);
		Byte flag = new Byte((byte) 7);
		assertEquals(0, t.NXPICODESLI_EableEAS());
		assertEquals(0, t.NXPICODESLI_EASCheck(flag));
		assertEquals(1, flag.byteValue());
		assertEquals(0, t.NXPICODESLI_DisableEAS());
		assertEquals(0, t.NXPICODESLI_EASCheck(flag));
		assertEquals(0, flag.byteValue());
		assertEquals(0, t.NXPICODESLI_LockEAS());
		// The EAS lock makes any further EAS change fail.
		assertEquals(-17, t.NXPICODESLI_EableEAS());
		assertEquals(0, t.NXPICODESLI_GetRandomNum(new int[1]));
		assertEquals(0, t.ISO15693_Reset());
		assertEquals(0, t.ISO15693_Disconnect());
		// Disconnecting clears the tag's selected state.
		assertFalse(m_slix.m_selected);
	}

	@Test
	public void PasswordProtectedCommands() {
		ISO15693Interface t = Connect(m_slix2, 10, 1);
		int[] rnd = new int[1];
		// Password protection fails until password 0x10 is set.
		assertEquals(-17, t.NXPICODESLI_PasswordProtect((byte) 1));
		assertEquals(0, t.NXPICODESLI_GetRandomNum(rnd));
		// The random number from the tag is combined with the current password, which is still 0.
		assertEquals(0, t.NXPICODESLI_SetPassword((byte) 0x10, rnd[0], 0));
		assertEquals(0, t.NXPICODESLI_WritePassword((byte) 0x10, 0x12345678L));
		assertEquals(0, t.NXPICODESLI_PasswordProtect((byte) 1));
		assertEquals(0, t.NXPICODESLI_PasswordProtect((byte) 0));
		// After the reset, EAS commands need password 0x10 again, so they fail.
		assertEquals(0, t.ISO15693_Reset());
		assertEquals(-17, t.NXPICODESLI_EableEAS());
		assertEquals(-17, t.NXPICODESLI_WriteEASID(0x1234));
		assertEquals(0, t.NXPICODESLI_GetRandomNum(rnd));
		// The old password 0 no longer works, while 0x12345678 on the next try does.
		assertEquals(-17, t.NXPICODESLI_SetPassword((byte) 0x10, rnd[0], 0));
		assertEquals(0, t.NXPICODESLI_GetRandomNum(rnd));
		assertEquals(0, t.NXPICODESLI_SetPassword((byte) 0x10, rnd[0], 0x12345678L));
		assertEquals(0, t.NXPICODESLI_EableEAS());
		assertEquals(0, t.NXPICODESLI_WriteEASID(0x1234));
		assertEquals(0, t.NXPICODESLI_LockPassword((byte) 0x10));
		// The locked password 0x10 can no longer be written.
		assertEquals(-17, t.NXPICODESLI_WritePassword((byte) 0x10, 0));
		// Fails until passwords 0x01 and 0x02 have been presented, which the next two calls do.
		assertEquals(-17, t.NXPICODESLI_Enable64BitPwd());
		assertEquals(0, t.NXPICODESLI_GetRandomAndSetPassword((byte) 0x01, 0));
		assertEquals(0, t.NXPICODESLI_GetRandomAndSetPassword((byte) 0x02, 0));
		assertEquals(0, t.NXPICODESLI_Enable64BitPwd());
		assertTrue(m_dev.m_tags15693.get(2).m_pwd64);
		assertEquals(0x1234, m_dev.m_tags15693.get(2).m_easId);
		// Password id 0x01 through SetPassword is refused with -3.
		assertEquals(-3, t.NXPICODESLI_SetPassword((byte) 0x01, 0, 0));
	}

	@Test
	public void Slix2PagesCounterSignaturePrivacyDestroy() {
		ISO15693Interface t = Connect(m_slix2, 10, 1);
		// Page protection fails until password 0x02 is given.
		assertEquals(-17, t.NXPICODESLI_ProtectPage((byte) 0x40, (byte) 1));
		assertEquals(0, t.NXPICODESLI_GetRandomAndSetPassword((byte) 0x02, 0));
		assertEquals(0, t.NXPICODESLI_ProtectPage((byte) 0x40, (byte) 1));
		assertEquals(0, t.NXPICODESLI_LockPageProtection((byte) 0x40));
		assertEquals(-17, t.NXPICODESLI_ProtectPage((byte) 0x40, (byte) 0));
		assertEquals(0, t.ISO15693_Reset());
		// After the reset the page from block 0x40 is protected, and block 0x3F just below it
		// still takes writes.
		assertEquals(-17, t.ISO15693_WriteMultipleBlocks(0x40, 1, new byte[4]));
		assertEquals(0, t.ISO15693_WriteMultipleBlocks(0x3F, 1, new byte[4]));
		byte[] ptr = new byte[1], cond = new byte[1], lock = new byte[1];
		long[] feat = new long[1];
		assertEquals(0, t.NXPICODESLI_GetNxpSysInfo(ptr, cond, lock, feat));
		// Reports the protection pointer 0x40, condition 1 and lock byte 8 left by the steps
		// above.
		assertArrayEquals(new byte[] { 0x40, 1, 8 }, new byte[] { ptr[0], cond[0], lock[0] });
		byte[] sig = new byte[32];
		assertEquals(0, t.NXPICODESLI_ReadSignature(sig));
		assertArrayEquals(m_dev.m_tags15693.get(2).m_signature, sig);

		assertEquals(0, t.NXPICODESLI_PresetCounter(5, false));
		assertEquals(0, t.NXPICODESLI_IncrementCounter());
		// The counter is preset to 5 and incremented once, and block 79 reads it back
		// little-endian as 6.
		assertArrayEquals(new byte[] { 6, 0, 0, 0 }, Read(t, false, 79, 1));

		assertEquals(0, t.NXPICODESLI_EnblePrivacy(0));
		assertEquals(-17, t.ISO15693_WriteAFI((byte) 1));
		// A tag in privacy mode is left out, so 4 of the 5 tags are counted.
		assertEquals(4, Inventory(true, true));
		assertEquals(0, t.NXPICODESLI_GetRandomAndSetPassword((byte) 0x04, 0));
		ISO15693Interface x = Connect(m_slix, 7, 1);
		// Destroy is refused with 1, works with 0, and afterwards slix rejects writes.
		assertEquals(-17, x.NXPICODESLI_Destroy(1));
		assertEquals(0, x.NXPICODESLI_Destroy(0));
		assertEquals(-17, x.ISO15693_WriteAFI((byte) 1));
		assertEquals(4, Inventory(true, true));
	}

	@Test
	public void MifareClassic() {
		ISO14443AInterface c = new ISO14443AInterface();
		// Connect fails with -7 for type 1 and succeeds with type 0.
		assertEquals(-7, c.MFCL_Connect(m_rd, (byte) 1, S50_UID));
		assertEquals(0, c.MFCL_Connect(m_rd, (byte) 0, S50_UID));
		byte[] blk = new byte[16];
		// Reading block 4 before authentication fails.
		assertEquals(-17, c.MFCL_ReadBlock((byte) 4, blk));
		assertEquals(-17, c.MFCL_Authenticate((byte) 4, (byte) 0, KEY_B));
		assertEquals(0, c.MFCL_Authenticate((byte) 4, (byte) 0, KEY_A));
		byte[] data = new byte[16];
		data[0] = 9;
		assertEquals(0, c.MFCL_WriteBlock((byte) 4, data));
		assertEquals(0, c.MFCL_ReadBlock((byte) 4, blk));
		assertArrayEquals(data, blk);
		// Block 8 belongs to another sector, so it needs its own authentication, with key type 1
		// and KEY_B.
		assertEquals(-17, c.MFCL_ReadBlock((byte) 8, blk));
		assertEquals(-17, c.MFCL_Authenticate((byte) 8, (byte) 1, KEY_A));
		assertEquals(0, c.MFCL_Authenticate((byte) 8, (byte) 1, KEY_B));

		// Increment fails on block 9 until it is formatted as a value block.
		assertEquals(-17, c.MFCL_Increment((byte) 9, 1));
		assertEquals(0, c.MFCL_FormatValueBlock((byte) 9, 100));
		assertEquals(0, c.MFCL_Increment((byte) 9, 20));
		assertEquals(0, c.MFCL_Decrement((byte) 9, 150));
		assertEquals(0, c.MFCL_Restore((byte) 9));
		assertEquals(0, c.MFCL_ReadBlock((byte) 9, blk));
		// 100 + 20 - 150 = -30 is stored little-endian as E2 FF FF FF, then its inverse 29, then
		// the value again, then address 9, its inverse -10, 9 and -10.
		assertArrayEquals(new byte[] { -30, -1, -1, -1, 29, 0, 0, 0, -30, -1, -1, -1, 9, -10, 9, -10 }, blk);
		assertEquals(0, c.ISO14443A_Disconnect());
		// After disconnecting, block access returns -1.
		assertEquals(-1, c.MFCL_ReadBlock((byte) 9, blk));
	}

	@Test
	public void UltralightPages() {
		ISO14443AInterface c = new ISO14443AInterface();
		assertEquals(0, c.ULTRALIGHT_Connect(m_rd, UL_UID));
		byte[] data = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// Writes 8 bytes to pages 4 and 5.
		assertEquals(0, c.ULTRALIGHT_WriteMultiplePages(4, 2, data, 8));
		byte[] buf = new byte[16];
		// Reading 3 pages from page 3 gives 12 bytes, and pages 4 and 5 sit at offsets 4 to 11.
		assertEquals(0, c.ULTRALIGHT_ReadMultiplePages(3, 3, buf, new Integer(-1)));
		assertArrayEquals(data, Arrays.copyOfRange(buf, 4, 12));
		// Page 2 is not writable, and a 3-page read from page 14 fails.
		assertEquals(-17, c.ULTRALIGHT_WriteMultiplePages(2, 1, data, 4));
		assertEquals(-17, c.ULTRALIGHT_ReadMultiplePages(14, 3, buf, new Integer(-1)));
		assertEquals(0, c.ISO14443A_Disconnect());
	}
}
