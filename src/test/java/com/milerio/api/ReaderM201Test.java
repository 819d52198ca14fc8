/*
 * Exercises ADReaderInterface end to end against a simulated M201 reader served over loopback TCP.
 * Open builds the simulated device from a tag list, starts a StandInServer on it and opens the
 * reader with a NET connection string that names the server's port. Inventory runs one inventory
 * with a single ISO 15693 parameter, with or without an AFI filter. Close runs after every test
 * and closes the reader before the server. The tests check the reader-info string, tag report
 * parsing and the report cursor, AFI filtering, a 100-tag inventory, and the return codes for bad
 * connection strings, for no listener and for a device that never replies.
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

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderM201Test {
	/**
	 * Stays null in tests that never start a server, which is why Close checks it.
	 */
	private StandInServer m_dev;
	private M201Device m_sim;
	private ADReaderInterface m_rd = new ADReaderInterface();

	private int Open(List<Iso15693SimTag> tags) throws Exception {
		m_sim = new M201Device(tags);
		m_dev = new StandInServer(m_sim);
		return m_rd.RDR_Open("RDType=M201;CommType=NET;RemoteIp=127.0.0.1;RemotePort=" + m_dev.GetPort());
	}

	private int Inventory(boolean afi, byte afiVal) {
		Object list = ADReaderInterface.RDR_CreateInvenParamSpecList();
		assertNotNull(ISO15693Interface.ISO15693_CreateInvenParam(list, (byte) 0, afi, afiVal, (byte) 0));
		return m_rd.RDR_TagInventory((byte) 1, null, 0, list);
	}

	@After
	public void Close() {
		m_rd.RDR_Close();
		if (m_dev != null)
			m_dev.close();
	}

	@Test
	public void OpenInfoInventoryClose() throws Exception {
		List<Iso15693SimTag> tags = Arrays.asList(Iso15693SimTag.Sli(1), Iso15693SimTag.Slix(2), Iso15693SimTag.Slix2(3));
		assertEquals(0, Open(tags));
		assertTrue(m_rd.isReaderOpen());
		StringBuffer info = new StringBuffer();
		// These are set after Open but before the info call, so the device answers with them.
		// Worked example: version {0x12, 0xAB} gives "12.ab", product type 0x680201 gives "680201"
		// and the serial gives "0A1B2C3D4E", joined by colons.
		m_sim.m_version = new byte[] { 0x12, (byte) 0xAB };
		m_sim.m_productType = 0x680201;
		m_sim.m_serial = new byte[] { 0x0A, 0x1B, 0x2C, 0x3D, 0x4E };
		assertEquals(0, m_rd.RDR_GetReaderInfor(info));
		assertEquals("12.ab:680201:0A1B2C3D4E", info.toString());

		assertEquals(0, Inventory(false, (byte) 0));
		assertEquals(3, m_rd.RDR_GetTagReportCount());
		List<String> names = new ArrayList<String>();
		// The cursor walk asks for report 1 (the first), then 2 (the next) until null ends the
		// loop.
		for (Object r = m_rd.RDR_GetTagDataReport((byte) 1); r != null; r = m_rd.RDR_GetTagDataReport((byte) 2)) {
			ISO15693Tag t = new ISO15693Tag();
			assertEquals(0, ISO15693Interface.ISO15693_ParseTagDataReport(r, t));
			// Each out value gets its own box through new, because the parse writes its results
			// into the boxes it is given, as the asserts below read them back. A boxed 0 from
			// valueOf is cached, so it could be shared with other code.
			Long aip = new Long(0), tid = new Long(0), ant = new Long(0);
			Byte dsfid = new Byte((byte) 0);
			byte[] uid = new byte[8];
			Integer len = new Integer(0);
			assertEquals(0, ISO15693Interface.ISO15693_ParseTagDataReport(r, aip, tid, ant, dsfid, uid, len));
			assertArrayEquals(t.uid, uid);
			assertEquals(8, len.intValue());
			assertEquals(t.tag_id, tid.longValue());
			assertEquals(1L, aip.longValue());
			// The report is matched to its simulated tag by UID so that the antenna can be
			// compared.
			Iso15693SimTag sim = null;
			for (Iso15693SimTag s : tags)
				if (Arrays.equals(s.m_uid, t.uid))
					sim = s;
			assertNotNull(sim);
			assertEquals(sim.m_antenna, t.ant_id);
			names.add(ISO15693Interface.GetTagNameById(t.tag_id));
		}
		// Sorting keeps the check independent of the order in which the tags are reported.
		Collections.sort(names);
		assertEquals(Arrays.asList("NXP ICODE SLI", "NXP ICODE SLIX", "NXP ICODE SLIX2"), names);

		// An explicit close must return 0 and drop the reader object; the @After close then runs
		// on a reader that is already closed.
		assertEquals(0, m_rd.RDR_Close());
		assertFalse(m_rd.isReaderOpen());
		assertNull(m_rd.GetReader());
	}

	@Test
	public void BadConnectionStrings() {
		// Each string is missing or garbles one part: no RDType, an unknown RDType, an unknown
		// CommType, no CommType, no RemoteIp, and a bare key with no value. Every one gives -3.
		assertEquals(-3, m_rd.RDR_Open("CommType=NET;RemoteIp=127.0.0.1;RemotePort=1"));
		assertEquals(-3, m_rd.RDR_Open("RDType=XYZ;CommType=NET;RemoteIp=127.0.0.1;RemotePort=1"));
		assertEquals(-3, m_rd.RDR_Open("RDType=M201;CommType=FOO"));
		assertEquals(-3, m_rd.RDR_Open("RDType=M201;RemoteIp=127.0.0.1"));
		assertEquals(-3, m_rd.RDR_Open("RDType=M201;CommType=NET;RemotePort=1"));
		assertEquals(-3, m_rd.RDR_Open("RDType"));
		assertFalse(m_rd.isReaderOpen());
	}

	@Test
	public void NothingListening() throws Exception {
		// Binding port 0 finds a free port; closing it leaves nothing listening there, so the
		// connect fails and open returns -5.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		assertEquals(-5, m_rd.RDR_Open("RDType=M201;CommType=NET;RemoteIp=127.0.0.1;RemotePort=" + port));
		assertFalse(m_rd.isReaderOpen());
	}

	@Test
	public void FailedOnlineCheck() throws Exception {
		// This handler answers every request with no frames, so the reader gets no reply while
		// opening; the open must fail and keep no reader.
		m_dev = new StandInServer(p -> new ArrayList<byte[]>());
		int iret = m_rd.RDR_Open("RDType=M201;CommType=NET;RemoteIp=127.0.0.1;RemotePort=" + m_dev.GetPort());
		assertTrue(iret < 0);
		assertNull(m_rd.GetReader());
		assertFalse(m_rd.isReaderOpen());
	}

	@Test
	public void AfiFilter() throws Exception {
		List<Iso15693SimTag> tags = Arrays.asList(Iso15693SimTag.Sli(1), Iso15693SimTag.Slix(2), Iso15693SimTag.Slix2(3));
		// Tags 0 and 2 carry AFI 0x33 and tag 1 carries 0x44, so an inventory filtered on 0x33
		// must report two tags, neither with tag 1's UID.
		tags.get(0).m_afi = 0x33;
		tags.get(2).m_afi = 0x33;
		tags.get(1).m_afi = 0x44;
		assertEquals(0, Open(tags));
		assertEquals(0, Inventory(true, (byte) 0x33));
		assertEquals(2, m_rd.RDR_GetTagReportCount());
		for (Object r = m_rd.RDR_GetTagDataReport((byte) 1); r != null; r = m_rd.RDR_GetTagDataReport((byte) 2)) {
			ISO15693Tag t = new ISO15693Tag();
			assertEquals(0, ISO15693Interface.ISO15693_ParseTagDataReport(r, t));
			assertFalse(Arrays.equals(tags.get(1).m_uid, t.uid));
		}
	}

	@Test
	public void ReportCursor() throws Exception {
		assertEquals(0, Open(Arrays.asList(Iso15693SimTag.Sli(1), Iso15693SimTag.Sli(2), Iso15693SimTag.Sli(3))));
		assertEquals(0, Inventory(false, (byte) 0));
		// The cursor rules asserted here: 0 returns the report returned last, 1 the first, 2 the
		// next and 3 the last. Asking for 2 after the last gives null, and 1 rewinds to the first.
		Object first = m_rd.RDR_GetTagDataReport((byte) 1);
		assertNotNull(first);
		assertSame(first, m_rd.RDR_GetTagDataReport((byte) 0));
		Object second = m_rd.RDR_GetTagDataReport((byte) 2);
		assertNotSame(first, second);
		Object last = m_rd.RDR_GetTagDataReport((byte) 3);
		assertNotSame(second, last);
		assertSame(last, m_rd.RDR_GetTagDataReport((byte) 0));
		assertNull(m_rd.RDR_GetTagDataReport((byte) 2));
		assertSame(first, m_rd.RDR_GetTagDataReport((byte) 1));
	}

	@Test
	public void HundredTags() throws Exception {
		List<Iso15693SimTag> tags = new ArrayList<Iso15693SimTag>();
		// A hundred distinct simulated tags, every one of which the report count must include.
		for (int i = 0; i < 100; i++)
			tags.add(Iso15693SimTag.Sli(i));
		assertEquals(0, Open(tags));
		assertEquals(0, Inventory(false, (byte) 0));
		assertEquals(100, m_rd.RDR_GetTagReportCount());
	}
}
