/*
 * JUnit tests, run under Robolectric, that drive ADReaderInterface against a simulated ISO
 * 18000-6C reader served on a local port, or reached through a plugged FTDI stream pair. They
 * cover opening the reader and reading its info and defaults, inventories with metadata, select
 * masks and tag reads, writes and locks done during an inventory, EBV encode and parse, and
 * single-tag access through a connect handle. Each test builds m_dev and m_srv, usually through
 * Open, and then works through m_rd. The @After method closes the reader before the server.
 * Reports drains the report queue that each inventory fills.
 */
package com.milerio.api;

import static org.junit.Assert.*;

import com.milerio.reader.ADReader;
import com.milerio.spec.ISO180006C_TA_SpecLock;
import com.milerio.spec.ISO180006C_TA_SpecRead;
import com.milerio.spec.ISO180006C_TA_SpecWrite;
import com.milerio.spec.SpecConnPrmsISO180006C;
import com.milerio.spec.TagOperateHandle;
import com.milerio.spec.TypeEBV;
import com.milerio.standin.Iso18000p6cSimTag;
import com.milerio.standin.M60Device;
import com.milerio.standin.StandInServer;
import com.milerio.transport.BufferPack;
import com.milerio.transport.Transport_Ztek;
import com.ftdi.j2xx.D2xxManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class M60Test {
	private StandInServer m_srv;
	private M60Device m_dev;
	/**
	 * JUnit builds a new instance for each test, so every test starts with an unopened reader.
	 */
	private ADReaderInterface m_rd = new ADReaderInterface();

	/** count tags, serial 1.., on antennas 1 and 2 in turn; tag 1 has access password 0x11223344. */
	private int Open(int count) throws Exception {
		// The simulated tags live in m_dev, so tests can change or inspect tag memory directly
		// while the reader talks to it.
		m_dev = new M60Device();
		for (int i = 1; i <= count; i++) {
			Iso18000p6cSimTag t = new Iso18000p6cSimTag(i, i == 1 ? 0x11223344L : 0);
			// Odd serials go to antenna 1 and even serials to antenna 2, e.g. i=1 gives 1, i=2
			// gives 2 and i=3 gives 1, so Open(10) puts 5 tags on antenna 2.
			t.m_antenna = 2 - i % 2;
			// Each tag gets a distinct RSSI: tag 1 gets -41 and tag 10 gets -50, so a report can
			// be matched against its tag.
			t.m_rssi = (byte) (-40 - i);
			m_dev.m_tags.add(t);
		}
		m_srv = new StandInServer(m_dev);
		// Returns RDR_Open's code, 0 on success, and the connection string points at the server's
		// own port.
		return m_rd.RDR_Open("RDType=M60;CommType=NET;RemoteIp=127.0.0.1;RemotePort=" + m_srv.GetPort());
	}

	@After
	public void Close() {
		// Runs whether or not the open succeeded, and it closes the reader before the server it is
		// connected to.
		m_rd.RDR_Close();
		// m_srv stays null in tests that never start a server, such as EbvLengths.
		if (m_srv != null)
			m_srv.close();
	}

	private Object NewParam(Object list, byte sel) {
		// Builds one ISO 18000-6C inventory parameter in list, and only the select argument varies
		// between tests.
		return ISO18000p6CInterface.ISO18000p6C_CreateInvenParam(list, (byte) 0, sel, (byte) 0, (byte) 0, (byte) 4);
	}

	private List<Object> Reports() {
		List<Object> l = new ArrayList<Object>();
		// The first fetch passes 1 and every later one passes 2, and the loop stops when null
		// comes back.
		for (Object r = m_rd.RDR_GetTagDataReport((byte) 1); r != null; r = m_rd.RDR_GetTagDataReport((byte) 2))
			l.add(r);
		return l;
	}

	/** EPC image (CRC, PC, EPC) as ParseTagReport gives it, after the bit length. */
	private Iso18000p6cSimTag Find(byte[] data) {
		for (Iso18000p6cSimTag t : m_dev.m_tags)
			if (Arrays.equals(t.EpcImage(), Arrays.copyOfRange(data, 2, 18)))
				return t;
		// A null result means no simulated tag carries that EPC image.
		return null;
	}

	@Test
	public void OpenInfoDefaultClose() throws Exception {
		assertEquals(0, Open(1));
		StringBuffer info = new StringBuffer();
		assertEquals(0, m_rd.RDR_GetReaderInfor(info));
		assertEquals("01.02:600001:0000000001", info.toString());
		// The value 5 is set so that the factory-default load below is seen to reset this entry to
		// 30.
		m_dev.m_cfg[0][0] = 5;
		assertEquals(0, m_rd.RDR_LoadFactoryDefault());
		assertEquals(30, m_dev.m_cfg[0][0]);
		assertEquals(0, m_rd.RDR_Close());
		assertNull(m_rd.GetReader());
	}

	@Test
	public void OpenThroughFtdi() throws Exception {
		// This device holds a single tag, so one inventory gives exactly one report.
		m_dev = new M60Device(new Iso18000p6cSimTag(1, 0));
		m_srv = new StandInServer(m_dev);
		// the FTDI device's streams lead to the stand-in reader
		Socket link = new Socket("127.0.0.1", m_srv.GetPort());
		D2xxManager.PlugDevice(link.getInputStream(), link.getOutputStream());
		try {
			assertEquals(1, Transport_Ztek.ListUsbDevice(RuntimeEnvironment.getApplication(), 0xFFFE, 0x0091));
			// an index past the list: the open fails, and the close after it still succeeds
			assertEquals(-5, m_rd.RDR_Open("RDType=M60;CommType=ZTEK;ComPath=2;Baund=115200;Frame=8N1;Addr=1"));
			assertEquals(0, m_rd.RDR_Close());
			// With ComPath=1 the one listed device is opened, unlike the index 2 above.
			assertEquals(0, m_rd.RDR_Open("RDType=M60;CommType=ZTEK;ComPath=1;Baund=115200;Frame=8N1;Addr=1"));
			// A null antenna list and a null parameter list still run an inventory.
			assertEquals(0, m_rd.RDR_TagInventory((byte) 1, null, 0, null));
			List<Object> reps = Reports();
			assertEquals(1, reps.size());
			assertEquals(0, m_rd.RDR_Close());
		} finally {
			// Unplugs the device even when an assertion fails, so later tests do not see it.
			D2xxManager.PlugDevice(null, null);
			link.close();
		}
	}

	@Test
	public void InventoryMetaDataAndReadWithBufferedTags() throws Exception {
		assertEquals(0, Open(10));
		Object list = ADReaderInterface.RDR_CreateInvenParamSpecList();
		Object p = NewParam(list, (byte) 0);
		// Sets all six low metadata flags, and each report is checked to carry every field.
		assertEquals(0, ISO18000p6CInterface.ISO18000p6C_SetInvenMetaDataFlags(p, 0x3F));
		assertEquals(0, ISO18000p6CInterface.ISO18000p6C_SetInvenAccessPassword(p, 0));
		// Reads bank 2 from word 0 for 6 words, which is 12 bytes and matches the length of
		// m_banks[2] checked below.
		assertEquals(0, ISO18000p6CInterface.ISO18000p6C_SetInvenReadParam(p, (byte) 2, 0, (byte) 6));
		// 10 reports of 47 bytes do not fit one reply: the rest come from the tag buffer
		assertEquals(0, m_rd.RDR_TagInventory((byte) 1, new byte[] {1, 2}, 0, list));
		List<Object> reps = Reports();
		assertEquals(10, reps.size());
		for (Object r : reps) {
			// len goes in as the 255-byte capacity of data and comes back as the used length.
			long[] aip = new long[1], tid = new long[1], ant = new long[1], meta = new long[1], len = {255};
			byte[] data = new byte[255];
			assertEquals(0, ISO18000p6CInterface.ISO18000p6C_ParseTagReport(r, aip, tid, ant, meta, data, len));
			assertEquals(4, aip[0]);
			assertEquals(0x3F, meta[0]);
			// 2 bytes of bit length, a 16-byte EPC image, two 4-byte fields, 1 RSSI byte, 1 more
			// byte and 12 read bytes add up to 40, which puts RSSI at offset 26 and the read data
			// at offsets 28 to 39.
			assertEquals(2 + 16 + 4 + 4 + 1 + 1 + 12, len[0]);
			// The bit length is little-endian, and 128 bits is the 16-byte EPC image.
			assertEquals(128, (data[0] & 0xFF) | (data[1] << 8));
			Iso18000p6cSimTag t = Find(data);
			assertNotNull(t);
			assertEquals(t.m_antenna, ant[0]);
			assertEquals(t.m_rssi, data[26]);
			assertArrayEquals(t.m_banks[2], Arrays.copyOfRange(data, 28, 40));
		}
		// only antenna 2
		assertEquals(0, m_rd.RDR_TagInventory((byte) 1, new byte[] {2}, 0, list));
		// Only the even serials 2, 4, 6, 8 and 10 are on antenna 2.
		assertEquals(5, m_rd.RDR_GetTagReportCount());
		// 0 and 5 are no antennas of the reader's four: they are left out of the request
		assertEquals(0, m_rd.RDR_TagInventory((byte) 1, new byte[] {0, 2, 5}, 0, list));
		assertEquals(5, m_rd.RDR_GetTagReportCount());
	}

	@Test
	public void SelectMaskPicksTags() throws Exception {
		assertEquals(0, Open(4));
		byte[] mark = {0x5A, (byte) 0xA5, 0x12, 0x34};
		// Marks only the third tag (serial 3), writing at user-memory byte 16, which is bit 16*8 =
		// 128.
		System.arraycopy(mark, 0, m_dev.m_tags.get(2).m_banks[3], 16, 4);
		// user memory bit 128 (a 2-byte EBV pointer), 32 bits, SL asserted on match
		for (int sel = 0; sel <= 2; sel += 2) {
			Object list = ADReaderInterface.RDR_CreateInvenParamSpecList();
			Object p = NewParam(list, (byte) sel);
			// The mask matches bank 3 at bit 128 for 32 bits, the four mark bytes.
			assertEquals(0, ISO18000p6CInterface.ISO18000p6C_SetInvenSelectParam(p, (byte) 4, (byte) 0, (byte) 3, 128, mark, 32, (byte) 0));
			assertEquals(0, ISO18000p6CInterface.ISO18000p6C_SetInvenMetaDataFlags(p, 0x01));
			assertEquals(0, m_rd.RDR_TagInventory((byte) 1, null, 0, list));
			List<Object> reps = Reports();
			// With sel 0 only the marked tag is reported, and with sel 2 the other three of the
			// four are reported.
			assertEquals(sel == 0 ? 1 : 3, reps.size());
			for (Object r : reps) {
				long[] len = {255};
				byte[] data = new byte[255];
				assertEquals(0, ISO18000p6CInterface.ISO18000p6C_ParseTagReport(r, null, null, null, null, data, len));
				// For sel 0 the report must be the marked tag, and for sel 2 it must never be.
				assertEquals(sel == 0, Find(data) == m_dev.m_tags.get(2));
			}
		}
	}

	@Test
	public void MetaDataFlagsPickFields() throws Exception {
		assertEquals(0, Open(1));
		Iso18000p6cSimTag t = m_dev.m_tags.get(0);
		// The value -1 means no flags are set at all, and 0x08 asks for RSSI alone.
		long[] flags = {-1, 0x08};
		for (long f : flags) {
			Object list = ADReaderInterface.RDR_CreateInvenParamSpecList();
			Object p = NewParam(list, (byte) 0);
			if (f >= 0)
				ISO18000p6CInterface.ISO18000p6C_SetInvenMetaDataFlags(p, f);
			assertEquals(0, m_rd.RDR_TagInventory((byte) 1, null, 0, list));
			long[] ant = new long[1], meta = new long[1], len = {255};
			byte[] data = new byte[255];
			assertEquals(0, ISO18000p6CInterface.ISO18000p6C_ParseTagReport(Reports().get(0), null, null, ant, meta, data, len));
			if (f < 0) {
				// no flags: EPC only, no antenna
				assertEquals(1, meta[0]);
				// 18 is the 2-byte bit length plus the 16-byte EPC image.
				assertEquals(18, len[0]);
				assertEquals(0, ant[0]);
			} else {
				// RSSI only; the antenna always comes
				assertEquals(0x08, meta[0]);
				// Only the single RSSI byte remains in data.
				assertEquals(1, len[0]);
				assertEquals(t.m_rssi, data[0]);
				assertEquals(t.m_antenna, ant[0]);
			}
		}
	}

	@Test
	public void EbvLengths() {
		// EBV carries 7 bits per byte, so 0x7F needs 1 byte, 0x80 needs 2, 0x4000 (15 bits) needs
		// 3 and 0xFFFFFFFF (32 bits) needs ceil(32/7) = 5.
		long[] vals = {0x7F, 0x80, 0x4000, 0xFFFFFFFFL};
		int[] lens = {1, 2, 3, 5};
		for (int i = 0; i < vals.length; i++) {
			TypeEBV e = new TypeEBV();
			e.FromDWord(vals[i]);
			assertEquals(lens[i], e.m_len);
			BufferPack b = new BufferPack(16);
			b.WriteData(e.m_value, 0, (int) e.m_len);
			TypeEBV d = new TypeEBV();
			// The encoded bytes are parsed back out of the buffer, and the round trip must give
			// the original value.
			assertTrue(TypeEBV.ParseDWordEBV(b, d));
			assertEquals(vals[i], d.ToDWord());
			// cut short: the parse fails instead of reading past the data
			if (e.m_len > 1) {
				BufferPack c = new BufferPack(16);
				c.WriteData(e.m_value, 0, (int) e.m_len - 1);
				assertFalse(TypeEBV.ParseDWordEBV(c, new TypeEBV()));
			}
		}
	}

	/** One inventory selecting tag 1 by its EPC, with a write of user words 0-1 and a user-bank lock. */
	private Object WriteLock(long pwd, boolean lock) {
		Iso18000p6cSimTag t = m_dev.m_tags.get(0);
		Object list = ADReaderInterface.RDR_CreateInvenParamSpecList();
		Object p = NewParam(list, (byte) 0);
		// Selects on bank 1 from bit 0x20 = 32, past the 16-bit CRC and 16-bit PC, over 96 bits,
		// which are bytes 4 to 15 of the EPC image.
		ISO18000p6CInterface.ISO18000p6C_SetInvenSelectParam(p, (byte) 4, (byte) 0, (byte) 1, 0x20, Arrays.copyOfRange(t.EpcImage(), 4, 16), 96, (byte) 0);
		ISO18000p6CInterface.ISO18000p6C_SetInvenMetaDataFlags(p, 0x01);
		ISO18000p6CInterface.ISO18000p6C_SetInvenAccessPassword(p, pwd);
		// Writes 2 user words from word 0 using 3 data bytes, and the test expects the fourth byte
		// to come out as 0.
		assertNotNull(ISO18000p6CInterface.ISO18000p6C_CreateTAWrite(p, (byte) 3, 0, 2, new byte[] {1, 2, 3}, 3));
		if (lock)
			assertNotNull(ISO18000p6CInterface.ISO18000p6C_CreateTALock(p, (char) 0x002, (char) 0x002));
		assertEquals(0, m_rd.RDR_TagInventory((byte) 1, null, 0, list));
		List<Object> reps = Reports();
		// The EPC select must leave exactly one tag in the inventory.
		assertEquals(1, reps.size());
		return reps.get(0);
	}

	@Test
	public void WriteAndLockDuringInventory() throws Exception {
		assertEquals(0, Open(3));
		Iso18000p6cSimTag t = m_dev.m_tags.get(0);
		// 0x11223344 is the access password Open gives tag 1.
		Object r = WriteLock(0x11223344L, true);
		assertEquals(0, ISO18000p6CInterface.ISO18000p6C_CheckTAWriteResult(r));
		assertEquals(0, ISO18000p6CInterface.ISO18000p6C_CheckTALockResult(r));
		assertArrayEquals(new byte[] {1, 2, 3, 0}, Arrays.copyOf(t.m_banks[3], 4));
		assertTrue(t.m_pwdLocked[4]);
		// The second tag's user memory must stay zero, which shows the select kept the write to
		// tag 1.
		assertArrayEquals(new byte[4], Arrays.copyOf(m_dev.m_tags.get(1).m_banks[3], 4));

		// wrong password: the write fails and the check says so; no lock was asked
		t.m_banks[3][0] = 9;
		r = WriteLock(0x99999999L, false);
		assertEquals(-1, ISO18000p6CInterface.ISO18000p6C_CheckTAWriteResult(r));
		// When no lock was requested, the lock check returns -24.
		assertEquals(-24, ISO18000p6CInterface.ISO18000p6C_CheckTALockResult(r));
		assertEquals(9, t.m_banks[3][0]);
	}

	private TagOperateHandle Connect(ADReader rdr, Iso18000p6cSimTag t, long pwd) {
		SpecConnPrmsISO180006C prm = SpecConnPrmsISO180006C.Create();
		byte[] epc = t.EpcImage();
		// The connect parameters name the tag by its full 16-byte EPC image, with its length set
		// to match.
		System.arraycopy(epc, 0, prm.m_epc, 0, epc.length);
		prm.m_epcLen = epc.length;
		prm.m_accessPwd = pwd;
		TagOperateHandle h = new TagOperateHandle();
		assertEquals(0, rdr.PICC_Connect(prm, h));
		return h;
	}

	@Test
	public void SingleTagReadWriteLock() throws Exception {
		assertEquals(0, Open(3));
		ADReader rdr = m_rd.GetReader();
		Iso18000p6cSimTag t = m_dev.m_tags.get(0);
		// Sets the access antenna to the one the tag sits on before connecting.
		assertEquals(0, rdr.SetAcessAntenna(t.m_antenna));
		TagOperateHandle h = Connect(rdr, t, 0x11223344L);

		ISO180006C_TA_SpecRead rd = ISO180006C_TA_SpecRead.Create_2();
		rd.m_MemBank = 2;
		rd.m_WordCount = 6;
		assertEquals(0, rdr.PICC_Access(h.getTagHandle(), rd));
		// 6 words of bank 2 are the whole 12-byte bank.
		assertArrayEquals(t.m_banks[2], rd.m_WordData.GetBuffer());

		ISO180006C_TA_SpecWrite wr = ISO180006C_TA_SpecWrite.Create_2();
		wr.m_MemBank = 3;
		wr.m_WordPtr = 1;
		wr.m_WordCount = 1;
		wr.m_WordData.WriteData(new byte[] {0x77, 0x66}, 0, 2);
		assertEquals(0, rdr.PICC_Access(h.getTagHandle(), wr));
		assertArrayEquals(new byte[] {0, 0, 0x77, 0x66}, Arrays.copyOf(t.m_banks[3], 4));
		// The third tag, which is also on antenna 1, stays untouched.
		assertArrayEquals(new byte[4], Arrays.copyOf(m_dev.m_tags.get(2).m_banks[3], 4));

		ISO180006C_TA_SpecLock lk = ISO180006C_TA_SpecLock.Create_2();
		lk.m_mask = 0x002;
		lk.m_action = 0x002;
		assertEquals(0, rdr.PICC_Access(h.getTagHandle(), lk));
		assertTrue(t.m_pwdLocked[4]);

		// a handle with the wrong password: the write fails
		TagOperateHandle bad = Connect(rdr, t, 1);
		// Connecting still returns a handle, but the write through it fails with -1.
		assertEquals(-1, rdr.PICC_Access(bad.getTagHandle(), wr));
		assertEquals(0, rdr.PICC_DisConnect(bad.getTagHandle()));

		assertEquals(0, rdr.PICC_DisConnect(h.getTagHandle()));
		// Once disconnected, the handle is refused with -7.
		assertEquals(-7, rdr.PICC_Access(h.getTagHandle(), rd));
	}
}
