package com.milerio.spec;

import static org.junit.Assert.*;

import com.milerio.api.GFunction;
import com.milerio.api.RpanReport;

import org.junit.Test;

public class SpecRulesTest {

	static class TestAPL extends L0_APL {
		final long m_id, m_hardId;
		TestAPL(long id, long hardId) { m_id = id; m_hardId = hardId; }
		@Override public long GetId() { return m_id; }
		@Override public String GetName() { return "t"; }
		@Override public String GetDesc() { return "t"; }
		@Override public long GetHardId() { return m_hardId; }
		@Override public int Inventory(byte t, int ms, SpecAirProtocInvenParam p, SpecInvenParamSet o) { return 0; }
	}

	@Test
	public void cursorWalkEndsWithNullPastTheEnd() {
		TDRManager m = new TDRManager();
		assertNull(m.TRCGetReport());
		// Equal records (RpanReport has no identifier) are all kept with the flag false.
		RpanReport a = RpanReport.create_2(), b = RpanReport.create_2(), c = RpanReport.create_2();
		assertTrue(m.AddNewReport(a, false));
		assertTrue(m.AddNewReport(b, false));
		assertTrue(m.AddNewReport(c, false));
		assertEquals(3, m.GetTagReportCount());

		m.TRCMoveFirst();
		assertSame(a, m.TRCGetReport());
		m.TRCMoveNext();
		m.TRCMoveNext();
		assertSame(c, m.TRCGetReport());
		m.TRCMoveNext();
		assertNull(m.TRCGetReport());
		m.TRCMoveNext();
		assertNull(m.TRCGetReport());
		m.TRCMoveLast();
		assertSame(c, m.TRCGetReport());

		m.DeleteAllReports();
		assertEquals(0, m.GetTagReportCount());
		assertNull(m.TRCGetReport());
	}

	@Test
	public void uniqueFlagDropsEqualReports() {
		TDRManager m = new TDRManager();
		TagDataReport a = new TagDataReport(), b = new TagDataReport();
		a.m_Identifier = "E004010000000001";
		b.m_Identifier = "E004010000000001";
		assertTrue(m.AddNewReport(a, true));
		assertFalse(m.AddNewReport(b, true));
		assertEquals(1, m.GetTagReportCount());
	}

	@Test
	public void aplLookupByIdAndHardId() {
		L0_RFID rfid = new L0_RFID();
		TestAPL iso15693 = new TestAPL(1, 0), iso6c = new TestAPL(4, 1);
		rfid.RegisterAPL(iso15693);
		rfid.RegisterAPL(iso6c);
		rfid.RegisterAPL(new TestAPL(1, 5));
		assertSame(iso15693, rfid.GetAPL(1L));
		assertSame(iso6c, rfid.GetAPL(4L));
		assertNull(rfid.GetAPL(3L));
		assertSame(iso6c, rfid.GetAPLByHardID((byte) 1));
		assertNull(rfid.GetAPLByHardID(5));
	}

	@Test
	public void uidReversedAndHex() {
		byte[] uid = {0x01, 0x02, 0x03, 0x04, 0x01, 0x04, (byte) 0xE0, 0x77};
		GFunction.BytesReverse(uid, 7);
		assertEquals("E00401040302017", GFunction.encodeHexStr(uid, 8).substring(0, 15));
		assertEquals("E0", GFunction.encodeHexStr(uid, 1));
	}
}
