package com.milerio.api;

import static org.junit.Assert.*;

import com.milerio.reader.DriverRD5100Net;
import com.milerio.standin.Iso15693SimTag;
import com.milerio.standin.RD5100NetDevice;
import com.milerio.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RD5100NetTest {
	private StandInServer m_dev;
	private ADReaderInterface m_rd = new ADReaderInterface();

	/**
	 * Open can be called with no tags at all, which gives a reader with an empty field.
	 */
	private void Open(Iso15693SimTag... tags) throws Exception {
		m_dev = new StandInServer(new RD5100NetDevice(Arrays.asList(tags)));
		assertEquals(0, m_rd.RDR_Open("RDType=RD5100;CommType=NET;RemoteIp=127.0.0.1;RemotePort=" + m_dev.GetPort()));
	}

	private ISO15693Interface Connect(long type, int mode, Iso15693SimTag tag) {
		ISO15693Interface t = new ISO15693Interface();
		// The tag type and mode are passed through unchanged, and the connect must return 0.
		assertEquals(0, t.ISO15693_Connect(m_rd, type, (byte) mode, tag.m_uid));
		return t;
	}

	@After
	public void Close() {
		// The reader is closed before the server goes down.
		m_rd.RDR_Close();
		if (m_dev != null)
			m_dev.close();
	}

	@Test
	public void OpenInfoClose() throws Exception {
		Open();
		assertTrue(m_rd.GetReader() instanceof DriverRD5100Net);
		StringBuffer info = new StringBuffer();
		assertEquals(0, m_rd.RDR_GetReaderInfor(info));
		assertEquals("02.01:510001:1122334455", info.toString());
		assertEquals(0, m_rd.RDR_Close());
		assertNull(m_rd.GetReader());
	}

	@Test
	public void Inventory() throws Exception {
		Iso15693SimTag sli = Iso15693SimTag.Sli(1), slix = Iso15693SimTag.Slix(2), slix2 = Iso15693SimTag.Slix2(3);
		slix2.m_antenna = 5;
		slix.m_dsfid = 0x42;
		Open(sli, slix, slix2);
		// Null antenna and parameter lists inventory all three tags.
		assertEquals(0, m_rd.RDR_TagInventory((byte) 1, null, 0, null));
		assertEquals(3, m_rd.RDR_GetTagReportCount());
		// Reports are keyed by tag_id, which is 1, 7 and 10 for the three tag kinds.
		Map<Long, ISO15693Tag> byType = new HashMap<>();
		for (Object r = m_rd.RDR_GetTagDataReport((byte) 1); r != null; r = m_rd.RDR_GetTagDataReport((byte) 2)) {
			ISO15693Tag t = new ISO15693Tag();
			assertEquals(0, ISO15693Interface.ISO15693_ParseTagDataReport(r, t));
			byType.put(t.tag_id, t);
		}
		assertArrayEquals(sli.m_uid, byType.get(1L).uid);
		assertArrayEquals(slix.m_uid, byType.get(7L).uid);
		assertEquals(0x42, byType.get(7L).dsfid);
		assertArrayEquals(slix2.m_uid, byType.get(10L).uid);
		// The reported antenna follows the tag's m_antenna.
		assertEquals(5, byType.get(10L).ant_id);

		// AFI filter: only the matching tag is reported
		slix.m_afi = 0x33;
		Object list = ADReaderInterface.RDR_CreateInvenParamSpecList();
		// An AFI filter of 0x33 is enabled, and only slix carries that AFI.
		ISO15693Interface.ISO15693_CreateInvenParam(list, (byte) 0, true, (byte) 0x33, (byte) 0);
		assertEquals(0, m_rd.RDR_TagInventory((byte) 1, null, 0, list));
		assertEquals(1, m_rd.RDR_GetTagReportCount());
	}

	@Test
	public void InventoryOfAskedAntennas() throws Exception {
		int[] ants = { 1, 1, 1, 3, 7 };
		Iso15693SimTag[] tags = new Iso15693SimTag[ants.length];
		for (int i = 0; i < ants.length; i++) {
			tags[i] = Iso15693SimTag.Sli(i + 1);
			tags[i].m_antenna = ants[i];
		}
		Open(tags);
		// Only the tags on antennas 3 and 7 are asked for, so the three tags on antenna 1 are left
		// out.
		assertEquals(0, m_rd.RDR_TagInventory((byte) 1, new byte[] {3, 7}, 0, null));
		assertEquals(2, m_rd.RDR_GetTagReportCount());
		ISO15693Tag t = new ISO15693Tag();
		int antSum = 0;
		for (Object r = m_rd.RDR_GetTagDataReport((byte) 1); r != null; r = m_rd.RDR_GetTagDataReport((byte) 2)) {
			assertEquals(0, ISO15693Interface.ISO15693_ParseTagDataReport(r, t));
			antSum += t.ant_id;
		}
		// One tag on antenna 3 and one on antenna 7 give 3 + 7 = 10.
		assertEquals(10, antSum);
		// an empty list asks all antennas
		assertEquals(0, m_rd.RDR_TagInventory((byte) 1, new byte[0], 0, null));
		assertEquals(5, m_rd.RDR_GetTagReportCount());
	}

	@Test
	public void ConnectAndEas() throws Exception {
		Iso15693SimTag tag = Iso15693SimTag.Slix(2);
		Open(Iso15693SimTag.Sli(1), tag);
		// Connects to the tag of type 7 with mode 2, and the simulated tag records that it is
		// selected.
		ISO15693Interface t = Connect(7, 2, tag);
		assertTrue(tag.m_selected);
		Byte flag = new Byte((byte) 0);
		assertEquals(0, t.NXPICODESLI_EableEAS());
		assertTrue(tag.m_eas);
		assertEquals(0, t.NXPICODESLI_EASCheck(flag));
		assertEquals(1, flag.byteValue());
		assertEquals(0, t.NXPICODESLI_DisableEAS());
		assertEquals(0, t.NXPICODESLI_EASCheck(flag));
		assertEquals(0, flag.byteValue());
		assertEquals(0, t.NXPICODESLI_LockEAS());
		assertTrue(tag.m_easLocked);
		// an access the dispatcher does not serve
		assertEquals(-3, t.ISO15693_Reset());
		assertEquals(0, t.ISO15693_Disconnect());
	}

	@Test
	public void ReaderStatusGivesMinus17() throws Exception {
		Iso15693SimTag tag = Iso15693SimTag.Sli(1);
		Open(tag);
		ISO15693Interface t = Connect(1, 1, tag);
		assertEquals(0, t.NXPICODESLI_LockEAS());
		// After the EAS lock the reader answers with a status error, the API returns -17, and the
		// raw status stays readable.
		assertEquals(-17, t.NXPICODESLI_EableEAS());
		assertEquals(RD5100NetDevice.ST_LOCKED, m_rd.RDR_GetReaderLastReturnError());
		// a select of a tag that is not there fails with the reader's status
		ISO15693Interface u = new ISO15693Interface();
		assertEquals(-17, u.ISO15693_Connect(m_rd, 1, (byte) 2, Iso15693SimTag.Sli(9).m_uid));
	}

	@Test
	public void AntennaByte() throws Exception {
		Iso15693SimTag tag = Iso15693SimTag.Sli(1);
		tag.m_antenna = 2;
		Open(tag);
		DriverRD5100Net drv = (DriverRD5100Net) m_rd.GetReader();
		ISO15693Interface t = Connect(1, 1, tag);
		// The tag is on antenna 2, so this fails until the access antenna is set to 2 below.
		assertEquals(-17, t.NXPICODESLI_EableEAS());
		// Antenna 31 is refused with -3.
		assertEquals(-3, drv.SetAcessAntenna(31));
		assertEquals(0, drv.SetAcessAntenna(2));
		assertEquals(0, t.NXPICODESLI_EableEAS());
		assertTrue(tag.m_eas);
	}
}
