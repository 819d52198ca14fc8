/*
 * Opens each reader type through ADReaderInterface against an M201Device of the matching family,
 * then checks settings, inventory, antenna choice, records and quick exit. Device state is read
 * straight from m_dev. Power and GPIO effects are read from static fields of SerialPort. For COM,
 * Open links a socat pty to the server's TCP port. The @After method closes the reader, the
 * servers and the socat processes, in that order.
 */
package com.milerio.api;

import static org.junit.Assert.*;

import cn.pda.serialport.SerialPort;

import com.milerio.reader.ADReader;
import com.milerio.standin.Iso15693SimTag;
import com.milerio.standin.M201Device;
import com.milerio.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class M201FamilyTest {
	private List<StandInServer> m_devs = new ArrayList<StandInServer>();
	private List<Process> m_procs = new ArrayList<Process>();
	private ADReaderInterface m_rd;
	private M201Device m_dev;

	/**
	 * NET opens over TCP directly. COM needs socat on the path: it waits up to 100 × 20 ms for the
	 * pty link and then opens it at 38400 baud, 8N1, with node address 1.
	 */
	private int Open(String type, String comm, int family, Iso15693SimTag... tags) throws Exception {
		m_dev = new M201Device(new ArrayList<Iso15693SimTag>(Arrays.asList(tags)), family);
		StandInServer s = new StandInServer(m_dev);
		m_devs.add(s);
		m_rd = new ADReaderInterface();
		if (comm.equals("NET"))
			return m_rd.RDR_Open("RDType=" + type + ";CommType=NET;RemoteIp=127.0.0.1;RemotePort=" + s.GetPort());
		// COM: a pty joined to the stand-in reader by socat
		String path = "/tmp/milerio-pty-" + s.GetPort();
		m_procs.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path, "tcp:127.0.0.1:" + s.GetPort()).start());
		for (int i = 0; i < 100 && !new File(path).exists(); i++)
			Thread.sleep(20);
		return m_rd.RDR_Open("RDType=" + type + ";CommType=COM;ComPath=" + path + ";Baund=38400;Frame=8N1;Addr=1");
	}

	/**
	 * Builds one ISO15693 inventory parameter with all values zero. A null antenna array keeps the
	 * reader's default choice.
	 */
	private int Inventory(byte[] antennas) {
		Object list = ADReaderInterface.RDR_CreateInvenParamSpecList();
		ISO15693Interface.ISO15693_CreateInvenParam(list, (byte) 0, false, (byte) 0, (byte) 0);
		return m_rd.RDR_TagInventory((byte) 1, antennas, 0, list);
	}

	@After
	public void Close() {
		if (m_rd != null)
			m_rd.RDR_Close();
		for (StandInServer s : m_devs)
			s.close();
		for (Process p : m_procs)
			p.destroy();
	}

	@Test
	public void EachTypeOpensInventoriesCloses() throws Exception {
		// Each type name is mapped to a family for the device. Names ending in PAN give RPAN,
		// RD5100 gives its own family, and the rest give M201.
		String[][] types = { { "M201", "NET" }, { "RPAN", "NET" }, { "AH2202", "COM" }, { "AH2208", "COM" },
				{ "RD5100", "COM" } };
		for (String[] t : types) {
			int family = t[0].endsWith("PAN") ? M201Device.FAMILY_RPAN
					: t[0].equals("RD5100") ? M201Device.FAMILY_RD5100 : M201Device.FAMILY_M201;
			assertEquals(t[0], 0, Open(t[0], t[1], family, Iso15693SimTag.Sli(1), Iso15693SimTag.Slix(2)));
			// AH types over COM switch rfid power on, and AH2208 also sets GPIO 91. Close switches
			// power off again for every type.
			if (t[1].equals("COM") && t[0].startsWith("AH"))
				assertTrue(SerialPort.s_rfidPower);
			if (t[0].equals("AH2208"))
				assertTrue(SerialPort.s_gpio.get(91));
			assertEquals(t[0], 0, Inventory(null));
			// Both tags on the device are reported.
			assertEquals(t[0], 2, m_rd.RDR_GetTagReportCount());
			assertEquals(t[0], 0, m_rd.RDR_Close());
			assertFalse(m_rd.isReaderOpen());
			assertFalse(t[0], SerialPort.s_rfidPower);
		}
	}

	/**
	 * The config block and index for power and overflow differ by family. M201 uses block 1 index
	 * 0 for power and block 3 index 2 for overflow. RPAN keeps both in block 7, at index 0 and
	 * index 10.
	 */
	private void Settings(int powerBlk, int powerIdx, int ovBlk, int ovIdx) {
		assertEquals(0, m_rd.RDR_CloseRFTransmitter());
		assertFalse(m_dev.m_rfOn);
		assertEquals(0, m_rd.RDR_OpenRFTransmitter());
		assertTrue(m_dev.m_rfOn);
		assertEquals(0, m_rd.RDR_SetRFPower((byte) 6));
		// The power setting reaches the saved config, not only the working config.
		assertEquals(6, m_dev.m_savedCfg[powerBlk][powerIdx]);
		Byte power = new Byte((byte) 0);
		assertEquals(0, m_rd.RDR_GetRFPower(power));
		assertEquals(6, power.byteValue());
		assertEquals(0, m_rd.RDR_SetOverflowTime(200));
		// 200 is stored as the byte (byte) 200, and reading it back gives 200 again.
		assertEquals((byte) 200, m_dev.m_savedCfg[ovBlk][ovIdx]);
		Integer ov = new Integer(-1);
		assertEquals(0, m_rd.RDR_GetOverflowTime(ov));
		assertEquals(200, ov.intValue());
		assertEquals(0, m_rd.RDR_LoadFactoryDefault());
		// The factory default puts 4 into the power entry of the working config.
		assertEquals(4, m_dev.m_cfg[powerBlk][powerIdx]);

		ADReader r = m_rd.GetReader();
		byte[] blk = new byte[16];
		// the device refuses a block it does not hold: -17, and its status is the last error
		assertEquals(-17, r.ReadCfgBlock(M201Device.CFG_BLOCKS, blk));
		assertEquals(M201Device.ST_FORMAT, m_rd.RDR_GetReaderLastReturnError());
		assertEquals(0, r.ReadCfgBlock(5, blk));
		blk[1] = 0x5A;
		// The write changes only the working config. SaveConfigBlock then copies block 5 into the
		// saved config.
		assertEquals(0, r.WriteConfigBlock(5, blk, 16, 0xFFFF));
		assertEquals(0x5A, m_dev.m_cfg[5][1]);
		assertEquals(0, m_dev.m_savedCfg[5][1]);
		assertEquals(0, r.SaveConfigBlock(5));
		assertEquals(0x5A, m_dev.m_savedCfg[5][1]);
	}

	@Test
	public void SettingsM201() throws Exception {
		assertEquals(0, Open("M201", "NET", M201Device.FAMILY_M201));
		Settings(1, 0, 3, 2);
	}

	@Test
	public void SettingsRpan() throws Exception {
		assertEquals(0, Open("RPAN", "NET", M201Device.FAMILY_RPAN));
		Settings(7, 0, 7, 10);
	}

	@Test
	public void PowerAndOverflowRanges() throws Exception {
		// An unopened reader gives -1. Once open, the powers 0 and 7 give 4, overflow times -1 and
		// 256 give -3, and 0 is accepted.
		assertEquals(-1, new ADReaderInterface().RDR_SetRFPower((byte) 3));
		assertEquals(0, Open("M201", "NET", M201Device.FAMILY_M201));
		assertEquals(4, m_rd.RDR_SetRFPower((byte) 0));
		assertEquals(4, m_rd.RDR_SetRFPower((byte) 7));
		assertEquals(-3, m_rd.RDR_SetOverflowTime(-1));
		assertEquals(-3, m_rd.RDR_SetOverflowTime(256));
		Integer ov = new Integer(-1);
		assertEquals(0, m_rd.RDR_SetOverflowTime(0));
		assertEquals(0, m_rd.RDR_GetOverflowTime(ov));
		assertEquals(0, ov.intValue());
	}

	@Test
	public void QuickExitStopsRunningInventory() throws Exception {
		assertEquals(0, Open("M201", "NET", M201Device.FAMILY_M201, Iso15693SimTag.Sli(1)));
		// The device holds the inventory for 3000 ms, so the call is still running when
		// SetCommuImmeTimeout is made 300 ms later.
		m_dev.m_inventoryTime = 3000;
		final int[] res = { 1 };
		Thread th = new Thread(() -> {
			Object list = ADReaderInterface.RDR_CreateInvenParamSpecList();
			ISO15693Interface.ISO15693_CreateInvenParam(list, (byte) 0, false, (byte) 0, (byte) 0);
			res[0] = m_rd.RDR_TagInventory((byte) 1, null, 10000, list);
		});
		long t0 = System.currentTimeMillis();
		th.start();
		Thread.sleep(300);
		assertEquals(0, m_rd.RDR_SetCommuImmeTimeout());
		th.join(5000);
		// The inventory ends with -35 well before the device's 3000 ms. The quick exit flag is
		// then clear, and a set and reset while idle leave it clear too.
		assertEquals(-35, res[0]);
		assertTrue(System.currentTimeMillis() - t0 < 2500);
		assertFalse(m_rd.GetReader().m_trancQuickExit);
		assertEquals(0, m_rd.RDR_SetCommuImmeTimeout());
		assertEquals(0, m_rd.RDR_ResetCommuImmeTimeout());
		assertFalse(m_rd.GetReader().m_trancQuickExit);
	}

	@Test
	public void RpanTimeAndRecords() throws Exception {
		Iso15693SimTag[] tags = { Iso15693SimTag.Sli(1), Iso15693SimTag.Slix(2), Iso15693SimTag.Slix2(3) };
		// UR-PAN ends in PAN, so it runs on the RPAN family. SetTime on an unopened reader gives
		// -3.
		assertEquals(0, Open("UR-PAN", "NET", M201Device.FAMILY_RPAN));
		assertEquals(-3, new ADReaderInterface().RPAN_SetTime(2024, 5, 6, 7, 8, 9));
		assertEquals(0, m_rd.RPAN_SetTime(2024, 5, 6, 7, 8, 9));
		// Each field is stored as two decimal digits per byte, and the year takes two bytes.
		assertArrayEquals(new byte[] { 0x20, 0x24, 0x05, 0x06, 0x07, 0x08, 0x09 }, m_dev.m_time);
		for (Iso15693SimTag t : tags)
			m_dev.AddRecord(t);
		assertEquals(0, m_rd.RPAN_GetRecord((byte) 0));
		assertEquals(3, m_rd.RDR_GetTagReportCount());
		int i = 0;
		// The first report is fetched with 1 and each next one with 2 until null. The reports must
		// match the device records in order.
		for (Object r = m_rd.RDR_GetTagDataReport((byte) 1); r != null; r = m_rd.RDR_GetTagDataReport((byte) 2))
			assertArrayEquals(m_dev.m_records.get(i++), m_rd.RPAN_ParseRecord(r));
		assertEquals(3, i);
		assertEquals(0, m_rd.RPAN_ClearScanRecord());
		assertEquals(0, m_dev.m_records.size());
		// no records: the reply holds no data, which is refused
		assertEquals(-1, m_rd.RPAN_GetRecord((byte) 0));
	}

	@Test
	public void RpanSlix2Connect() throws Exception {
		// the SLIX2 connect reads config block 2 first, and RPAN's blocks are 14 bytes
		Iso15693SimTag t = Iso15693SimTag.Slix2(3);
		assertEquals(0, Open("RPAN", "NET", M201Device.FAMILY_RPAN, t));
		assertEquals(0, new ISO15693Interface().ISO15693_Connect(m_rd, 10, (byte) 1, t.m_uid));
		assertArrayEquals(new byte[] { 4, 2 }, Arrays.copyOfRange(m_dev.m_cfg[2], 2, 4));
	}

	@Test
	public void Rd5100Antennas() throws Exception {
		Iso15693SimTag a1 = Iso15693SimTag.Sli(1), a3 = Iso15693SimTag.Slix(2), a30 = Iso15693SimTag.Slix2(3);
		a3.m_antenna = 3;
		a30.m_antenna = 30;
		assertEquals(0, Open("RD5100", "COM", M201Device.FAMILY_RD5100, a1, a3, a30));
		assertEquals(0, Inventory(new byte[] { 1, 3 }));
		// Antenna n sets bit n - 1. For antennas 1 and 3 this gives 0x01 | 0x04 = 0x05, and the
		// tags on those two antennas are reported.
		assertEquals(0x05, m_dev.AntennaMask());
		assertEquals(2, m_rd.RDR_GetTagReportCount());
		// the same choice again leaves block 1 alone (the reader keeps its mask cached)
		m_dev.m_cfg[1][1] = (byte) 0xFF;
		assertEquals(0, Inventory(new byte[] { 3, 1 }));
		assertEquals(0xFF, m_dev.AntennaMask());
		assertEquals(0, Inventory(new byte[] { 30 }));
		// Antenna 30 alone gives 1 << 29, and only its tag is reported.
		assertEquals(1 << 29, m_dev.AntennaMask());
		assertEquals(1, m_rd.RDR_GetTagReportCount());

		ADReader r = m_rd.GetReader();
		// 30 antennas are counted, so 31 is refused with -3.
		assertEquals(30, r.GetAntennaInterfaceCount());
		assertEquals(-3, r.SetAcessAntenna(31));
		assertEquals(0, r.SetAcessAntenna(2));
		assertEquals(0x02, m_dev.AntennaMask());
		// Opening the transmitter on antenna 3 records 3 on the device, and closing it sets 0.
		assertEquals(0, r.OpenRFTransmitter((byte) 3));
		assertEquals(3, m_dev.m_rfAntenna);
		assertEquals(0, r.CloseRFTransmitter());
		assertEquals(0, m_dev.m_rfAntenna);
	}

	@Test
	public void HandheldPower() {
		// DEV_M201Init switches rfid power and GPIO 143 on without opening a port, and UnInit
		// switches both off. With s_devPresent false, init leaves power off. s_devPresent is then
		// restored because it is static and shared with later tests.
		ADReaderInterface.DEV_M201Init();
		assertTrue(SerialPort.s_rfidPower);
		assertTrue(SerialPort.s_gpio.get(143));
		assertEquals(-1, SerialPort.s_openPort);
		ADReaderInterface.DEV_M201UnInit();
		assertFalse(SerialPort.s_rfidPower);
		assertFalse(SerialPort.s_gpio.get(143));
		SerialPort.s_devPresent = false;
		ADReaderInterface.DEV_M201Init();
		SerialPort.s_devPresent = true;
		assertFalse(SerialPort.s_rfidPower);
	}
}
