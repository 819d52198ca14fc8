/*
 * Stand-in for the M201-family reader device (M201, AH22xx, LS405, TPAD; RPAN and UR-PAN with
 * their own config and record commands; RD5100 with 30 antennas), not part of the library. Written
 * from the drivers' code (DriverM201, DriverRPAN, DriverRD5100, spec/m201): request payload =
 * [cmd u16 LE][data], reply payload = [cmd u16 LE][status][data]. Every answer comes from the
 * device's own state: its tags, its config blocks, its RF state and its stored scan records.
 */
package com.milerio.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class M201Device implements DeviceProtocol {
	public static final int FAMILY_M201 = 0;
	public static final int FAMILY_RPAN = 1;
	public static final int FAMILY_RD5100 = 2;

	/** Status bytes. The tag errors are ISO15693's error codes. */
	public static final byte ST_OK = 0x00;
	public static final byte ST_NOT_SUPPORTED = 0x01;
	public static final byte ST_FORMAT = 0x02;
	public static final byte ST_BLOCK_UNAVAILABLE = 0x10;
	public static final byte ST_ALREADY_LOCKED = 0x11;
	public static final byte ST_LOCKED = 0x12;
	/** No tag answered (none in the field, none with that UID, none selected). */
	public static final byte ST_NO_TAG = 0x1F;

	/** M201 config blocks are 8 bytes; RPAN's are 14 (the M201 commands see their first 8). */
	public static final int CFG_BLOCKS = 16;
	/** An RPAN scan record: the device's BCD time (7 bytes), then the tag's UID LSB-first. */
	public static final int RECORD_LEN = 15;

	public final int m_family;
	/** The tags in the field, as the test put them (the list is kept, not copied). */
	public final List<Iso15693SimTag> m_tags;
	public byte[] m_version = { 0x11, 0x04 };
	public int m_productType = 0x690201;
	public byte[] m_serial = { 0x01, 0x02, 0x03, 0x04, 0x05 };
	/** Config blocks in use and as saved. */
	public final byte[][] m_cfg;
	public final byte[][] m_savedCfg;
	public boolean m_rfOn = true;
	/** RD5100: the antenna that 0x0069 switched on (0: none). */
	public int m_rfAntenna = 0;
	/** RPAN clock as set by 0x05F7: BCD year high, year low, month, day, hour, minute, second. */
	public byte[] m_time = new byte[7];
	/** RPAN stored scan records, RECORD_LEN bytes each. */
	public final List<byte[]> m_records = new ArrayList<>();
	/** Milliseconds an inventory takes before its first answer. */
	public int m_inventoryTime = 0;

	public M201Device(List<Iso15693SimTag> tags) {
		this(tags, FAMILY_M201);
	}

	public M201Device(List<Iso15693SimTag> tags, int family) {
		m_tags = tags;
		m_family = family;
		m_cfg = FactoryCfg();
		m_savedCfg = FactoryCfg();
	}

	private int BlockSize() {
		return m_family == FAMILY_RPAN ? 14 : 8;
	}

	/** Factory settings: RF power 4, overflow time 10; RD5100 selects all 30 antennas. */
	private byte[][] FactoryCfg() {
		byte[][] c = new byte[CFG_BLOCKS][BlockSize()];
		if (m_family == FAMILY_RPAN) {
			c[7][0] = 4;
			c[7][10] = 10;
		} else {
			c[1][0] = 4;
			c[3][2] = 10;
			if (m_family == FAMILY_RD5100) {
				c[1][1] = (byte) 0xFF;
				c[1][2] = (byte) 0xFF;
				c[1][4] = (byte) 0xFF;
				c[1][5] = 0x3F;
			}
		}
		return c;
	}

	/** RD5100: the antenna mask of config block 1 (bit n-1 = antenna n). */
	public int AntennaMask() {
		byte[] b = m_cfg[1];
		return (b[1] & 0xFF) | ((b[2] & 0xFF) << 8) | ((b[4] & 0xFF) << 16) | ((b[5] & 0xFF) << 24);
	}

	/** RPAN: stores a scan of the tag, stamped with the device's clock. */
	public void AddRecord(Iso15693SimTag tag) {
		byte[] r = new byte[RECORD_LEN];
		System.arraycopy(m_time, 0, r, 0, 7);
		System.arraycopy(tag.WireUid(), 0, r, 7, 8);
		m_records.add(r);
	}

	/** Tags that have RF power: all when RF is on; on an RD5100 only those on selected antennas. */
	private List<Iso15693SimTag> InField() {
		List<Iso15693SimTag> r = new ArrayList<>();
		if (!m_rfOn)
			return r;
		int mask = AntennaMask();
		for (Iso15693SimTag t : m_tags) {
			if (m_family == FAMILY_RD5100 && (t.m_antenna < 1 || t.m_antenna > 32 || (mask & (1 << (t.m_antenna - 1))) == 0))
				continue;
			r.add(t);
		}
		return r;
	}

	@Override
	public List<byte[]> Handle(byte[] p) {
		List<byte[]> out = new ArrayList<>();
		if (p.length < 2)
			return out;
		int cmd = (p[0] & 0xFF) | ((p[1] & 0xFF) << 8);
		byte[] d = Arrays.copyOfRange(p, 2, p.length);
		switch (cmd) {
		case 0x0001: {
			byte[] r = new byte[10];
			System.arraycopy(m_version, 0, r, 0, 2);
			r[2] = (byte) (m_productType >> 16);
			r[3] = (byte) (m_productType >> 8);
			r[4] = (byte) m_productType;
			System.arraycopy(m_serial, 0, r, 5, 5);
			out.add(Reply(cmd, ST_OK, r));
			break;
		}
		case 0x0100:
			if (d.length < 1) {
				out.add(Reply(cmd, ST_FORMAT, null));
				break;
			}
			m_rfOn = d[0] != 0;
			out.add(Reply(cmd, ST_OK, null));
			break;
		case 0x0401:
			LoadDefaults();
			out.add(Reply(cmd, ST_OK, null));
			break;
		case 0x00F1:
			if (d.length < 1 || (d[0] & 0xFF) >= CFG_BLOCKS) {
				out.add(Reply(cmd, ST_FORMAT, null));
				break;
			}
			out.add(Reply(cmd, ST_OK, Arrays.copyOf(m_cfg[d[0] & 0xFF], 8)));
			break;
		case 0x01F1:
			if (d.length < 9 || (d[0] & 0xFF) >= CFG_BLOCKS) {
				out.add(Reply(cmd, ST_FORMAT, null));
				break;
			}
			System.arraycopy(d, 1, m_cfg[d[0] & 0xFF], 0, 8);
			out.add(Reply(cmd, ST_OK, null));
			break;
		case 0x02F1:
			if (d.length < 1 || (d[0] & 0xFF) >= CFG_BLOCKS) {
				out.add(Reply(cmd, ST_FORMAT, null));
				break;
			}
			m_savedCfg[d[0] & 0xFF] = m_cfg[d[0] & 0xFF].clone();
			out.add(Reply(cmd, ST_OK, null));
			break;
		case 0x01F0:
			Inventory(cmd, d, out);
			break;
		case 0x01F7:
		case 0x02F7:
		case 0x03F7:
		case 0x05F7:
		case 0x00F8:
		case 0x01F8:
			if (m_family != FAMILY_RPAN)
				out.add(Reply(cmd, ST_NOT_SUPPORTED, null));
			else
				Rpan(cmd, d, out);
			break;
		case 0x0069:
			if (m_family != FAMILY_RD5100 || d.length < 1) {
				out.add(Reply(cmd, m_family != FAMILY_RD5100 ? ST_NOT_SUPPORTED : ST_FORMAT, null));
				break;
			}
			m_rfOn = true;
			m_rfAntenna = d[0] & 0xFF;
			out.add(Reply(cmd, ST_OK, null));
			break;
		case 0x006A:
			if (m_family != FAMILY_RD5100) {
				out.add(Reply(cmd, ST_NOT_SUPPORTED, null));
				break;
			}
			m_rfOn = false;
			m_rfAntenna = 0;
			out.add(Reply(cmd, ST_OK, null));
			break;
		default:
			if ((cmd & 0xFF) == 0xF0 || cmd == 0xA2FA || cmd == 0xA3FA || cmd == 0xA4FA || cmd == 0xA5FA)
				TagCommand(cmd, d, out);
			else
				out.add(Reply(cmd, ST_NOT_SUPPORTED, null));
			break;
		}
		return out;
	}

	private void LoadDefaults() {
		byte[][] f = FactoryCfg();
		for (int i = 0; i < CFG_BLOCKS; i++) {
			m_cfg[i] = f[i].clone();
			m_savedCfg[i] = f[i].clone();
		}
	}

	/** [mode] (bit1: AFI follows as [0x01][afi]); a packet per tag, then the end packet. */
	private void Inventory(int cmd, byte[] d, List<byte[]> out) {
		if (d.length < 1 || ((d[0] & 0x02) != 0 && (d.length < 3 || d[1] != 0x01))) {
			out.add(Reply(cmd, ST_FORMAT, null));
			return;
		}
		if (m_inventoryTime > 0) {
			try {
				Thread.sleep(m_inventoryTime);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		boolean afiOn = (d[0] & 0x02) != 0;
		int afi = afiOn ? d[2] & 0xFF : 0;
		for (Iso15693SimTag t : InField()) {
			if (afiOn && !t.AfiMatches(afi))
				continue;
			byte[] r = new byte[10];
			r[0] = t.m_dsfid;
			System.arraycopy(t.WireUid(), 0, r, 1, 8);
			r[9] = (byte) t.m_antenna;
			out.add(Reply(cmd, ST_OK, r));
		}
		out.add(Reply(cmd, ST_OK, null));
	}

	/** The tag a command addresses: mode 0 any tag in the field, 1 that UID, 2 the selected one. */
	private Iso15693SimTag Addressed(int mode, byte[] d, int uidOff) {
		for (Iso15693SimTag t : InField()) {
			if (mode == 0 || (mode == 1 && t.IsUid(d, uidOff)) || (mode == 2 && t.m_selected))
				return t;
		}
		return null;
	}

	private void TagCommand(int cmd, byte[] d, List<byte[]> out) {
		int pos = 0;
		if ((cmd & 0xFF) == 0xFA) {
			// EAS commands: [0x04][0x01] ahead of the address mode
			if (d.length < 2) {
				out.add(Reply(cmd, ST_FORMAT, null));
				return;
			}
			pos = 2;
		}
		if (d.length < pos + 1) {
			out.add(Reply(cmd, ST_FORMAT, null));
			return;
		}
		int mode = d[pos] & 0xFF;
		int uidOff = pos + 1;
		pos++;
		if (mode == 1)
			pos += 8;
		if (mode > 2 || d.length < pos) {
			out.add(Reply(cmd, ST_FORMAT, null));
			return;
		}
		if (cmd == 0x25F0) {
			// select: [0x01][uid8]; every other tag in the field leaves the selected state
			if (mode != 1) {
				out.add(Reply(cmd, ST_FORMAT, null));
				return;
			}
			Iso15693SimTag sel = Addressed(1, d, uidOff);
			if (sel == null) {
				out.add(Reply(cmd, ST_NO_TAG, null));
				return;
			}
			for (Iso15693SimTag t : InField())
				t.m_selected = t == sel;
			out.add(Reply(cmd, ST_OK, null));
			return;
		}
		if (cmd == 0x26F0 && mode == 0) {
			// non-addressed reset to ready: every tag in the field
			List<Iso15693SimTag> f = InField();
			for (Iso15693SimTag t : f)
				t.m_selected = false;
			out.add(Reply(cmd, f.isEmpty() ? ST_NO_TAG : ST_OK, null));
			return;
		}
		if (cmd == 0xA5FA) {
			EasCheck(cmd, d, mode, uidOff, out);
			return;
		}
		Iso15693SimTag t = Addressed(mode, d, uidOff);
		if (t == null) {
			out.add(Reply(cmd, ST_NO_TAG, null));
			return;
		}
		int nBlocks = t.m_blocks.length;
		switch (cmd) {
		case 0x26F0:
			t.m_selected = false;
			out.add(Reply(cmd, ST_OK, null));
			break;
		case 0x2BF0: {
			byte[] r = new byte[14];
			r[0] = 0x0F;
			System.arraycopy(t.WireUid(), 0, r, 1, 8);
			r[9] = t.m_dsfid;
			r[10] = t.m_afi;
			r[11] = (byte) (nBlocks - 1);
			r[12] = (byte) (t.m_blockSize - 1);
			r[13] = t.m_icRef;
			out.add(Reply(cmd, ST_OK, r));
			break;
		}
		case 0x20F0:
		case 0x23F0:
		case 0x24F0:
		case 0x22F0: {
			if (d.length < pos + 2) {
				out.add(Reply(cmd, ST_FORMAT, null));
				break;
			}
			int start = d[pos] & 0xFF;
			int count = (d[pos + 1] & 0xFF) + 1;
			int max = cmd == 0x20F0 ? 32 : 8;
			if (count > max) {
				out.add(Reply(cmd, ST_FORMAT, null));
				break;
			}
			if (start + count > nBlocks) {
				out.add(Reply(cmd, ST_BLOCK_UNAVAILABLE, null));
				break;
			}
			if (cmd == 0x20F0 || cmd == 0x23F0)
				Read(cmd, t, start, count, out);
			else if (cmd == 0x24F0)
				out.add(Reply(cmd, Write(t, start, count, d, pos + 2), null));
			else
				out.add(Reply(cmd, Lock(t, start, count), null));
			break;
		}
		case 0x29F0:
			if (d.length < pos + 1)
				out.add(Reply(cmd, ST_FORMAT, null));
			else if (t.m_dsfidLocked)
				out.add(Reply(cmd, ST_LOCKED, null));
			else {
				t.m_dsfid = d[pos];
				out.add(Reply(cmd, ST_OK, null));
			}
			break;
		case 0x2AF0:
			out.add(Reply(cmd, t.m_dsfidLocked ? ST_ALREADY_LOCKED : ST_OK, null));
			t.m_dsfidLocked = true;
			break;
		case 0x27F0:
			if (d.length < pos + 1)
				out.add(Reply(cmd, ST_FORMAT, null));
			else if (t.m_afiLocked)
				out.add(Reply(cmd, ST_LOCKED, null));
			else {
				t.m_afi = d[pos];
				out.add(Reply(cmd, ST_OK, null));
			}
			break;
		case 0x28F0:
			out.add(Reply(cmd, t.m_afiLocked ? ST_ALREADY_LOCKED : ST_OK, null));
			t.m_afiLocked = true;
			break;
		case 0xA2FA:
		case 0xA3FA:
			if (t.m_easLocked)
				out.add(Reply(cmd, ST_LOCKED, null));
			else {
				t.m_eas = cmd == 0xA2FA;
				out.add(Reply(cmd, ST_OK, null));
			}
			break;
		case 0xA4FA:
			out.add(Reply(cmd, t.m_easLocked ? ST_ALREADY_LOCKED : ST_OK, null));
			t.m_easLocked = true;
			break;
		default:
			out.add(Reply(cmd, ST_NOT_SUPPORTED, null));
			break;
		}
	}

	/**
	 * EAS alarm: [0x04][0x01][flag], and with the flag set the 32-byte EAS sequence. Only tags with
	 * EAS enabled answer; when none does, the flag is 0.
	 */
	private void EasCheck(int cmd, byte[] d, int mode, int uidOff, List<byte[]> out) {
		for (Iso15693SimTag t : InField()) {
			if (!t.m_eas || (mode == 1 && !t.IsUid(d, uidOff)) || (mode == 2 && !t.m_selected))
				continue;
			byte[] r = new byte[3 + 32];
			r[0] = d[0];
			r[1] = d[1];
			r[2] = 1;
			System.arraycopy(t.m_easSequence, 0, r, 3, 32);
			out.add(Reply(cmd, ST_OK, r));
			return;
		}
		out.add(Reply(cmd, ST_OK, new byte[] { d[0], d[1], 0 }));
	}

	/** 0x20F0: [blksize-1][count x (sec, data)]. 0x23F0: a data packet, then a header-only end. */
	private void Read(int cmd, Iso15693SimTag t, int start, int count, List<byte[]> out) {
		int rec = t.m_blockSize + 1;
		int head = cmd == 0x20F0 ? 1 : 10;
		byte[] r = new byte[head + count * rec];
		if (cmd == 0x20F0) {
			r[0] = (byte) (t.m_blockSize - 1);
		} else {
			System.arraycopy(t.WireUid(), 0, r, 0, 8);
			r[8] = (byte) (t.m_blockSize - 1);
			r[9] = (byte) (count - 1);
		}
		for (int i = 0; i < count; i++) {
			r[head + i * rec] = (byte) (t.m_locked[start + i] ? 1 : 0);
			System.arraycopy(t.m_blocks[start + i], 0, r, head + i * rec + 1, t.m_blockSize);
		}
		out.add(Reply(cmd, ST_OK, r));
		if (cmd == 0x23F0)
			out.add(Reply(cmd, ST_OK, null));
	}

	/** Writes nothing when a block in the range is locked or the data falls short. */
	private static byte Write(Iso15693SimTag t, int start, int count, byte[] d, int off) {
		if (d.length < off + count * t.m_blockSize)
			return ST_FORMAT;
		for (int i = 0; i < count; i++)
			if (t.m_locked[start + i])
				return ST_LOCKED;
		for (int i = 0; i < count; i++)
			System.arraycopy(d, off + i * t.m_blockSize, t.m_blocks[start + i], 0, t.m_blockSize);
		return ST_OK;
	}

	private static byte Lock(Iso15693SimTag t, int start, int count) {
		for (int i = 0; i < count; i++)
			if (t.m_locked[start + i])
				return ST_ALREADY_LOCKED;
		for (int i = 0; i < count; i++)
			t.m_locked[start + i] = true;
		return ST_OK;
	}

	private void Rpan(int cmd, byte[] d, List<byte[]> out) {
		switch (cmd) {
		case 0x01F7: {
			// [blk|0x80][n] -> [n][n blocks]
			int blk = d.length < 2 ? CFG_BLOCKS : d[0] & 0x7F;
			int n = d.length < 2 ? 0 : d[1] & 0xFF;
			if (n < 1 || blk + n > CFG_BLOCKS || 1 + n * 14 > 248) {
				out.add(Reply(cmd, ST_FORMAT, null));
				break;
			}
			byte[] r = new byte[1 + n * 14];
			r[0] = (byte) n;
			for (int i = 0; i < n; i++)
				System.arraycopy(m_cfg[blk + i], 0, r, 1 + i * 14, 14);
			out.add(Reply(cmd, ST_OK, r));
			break;
		}
		case 0x02F7: {
			// [blk|0x80][mask u16 LE][14 bytes]: byte i is written when mask bit i is set
			if (d.length < 17 || (d[0] & 0x7F) >= CFG_BLOCKS) {
				out.add(Reply(cmd, ST_FORMAT, null));
				break;
			}
			int mask = (d[1] & 0xFF) | ((d[2] & 0xFF) << 8);
			byte[] b = m_cfg[d[0] & 0x7F];
			for (int i = 0; i < 14; i++)
				if ((mask & (1 << i)) != 0)
					b[i] = d[3 + i];
			out.add(Reply(cmd, ST_OK, null));
			break;
		}
		case 0x03F7:
			LoadDefaults();
			out.add(Reply(cmd, ST_OK, null));
			break;
		case 0x05F7:
			if (d.length < 7) {
				out.add(Reply(cmd, ST_FORMAT, null));
				break;
			}
			m_time = Arrays.copyOf(d, 7);
			out.add(Reply(cmd, ST_OK, null));
			break;
		case 0x00F8: {
			// [recLen][records], as many as one packet holds; no data at all when none is stored
			int n = Math.min(m_records.size(), (251 - 3 - 1) / RECORD_LEN);
			if (n == 0) {
				out.add(Reply(cmd, ST_OK, null));
				break;
			}
			byte[] r = new byte[1 + n * RECORD_LEN];
			r[0] = RECORD_LEN;
			for (int i = 0; i < n; i++)
				System.arraycopy(m_records.get(i), 0, r, 1 + i * RECORD_LEN, RECORD_LEN);
			out.add(Reply(cmd, ST_OK, r));
			break;
		}
		case 0x01F8:
			m_records.clear();
			out.add(Reply(cmd, ST_OK, null));
			break;
		}
	}

	/** [cmd u16 LE][status][data]; the RD5100 NET device answers in the same form. */
	static byte[] Reply(int cmd, byte status, byte[] data) {
		int n = data == null ? 0 : data.length;
		byte[] r = new byte[3 + n];
		r[0] = (byte) cmd;
		r[1] = (byte) (cmd >> 8);
		r[2] = status;
		if (n > 0)
			System.arraycopy(data, 0, r, 3, n);
		return r;
	}
}
