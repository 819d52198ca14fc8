/*
 * Stand-in for the M60 UHF reader device (not part of the library), written from DriverM60,
 * spec/m60 and M60_PICC_ISO18000_6C: payload [cmd u16 LE][data], reply [cmd u16 LE][status][data].
 * 0x0001 device info, 0x0006 factory default, 0x0021 inventory (antennas, ISO18000-6C params with
 * select, read and embedded write/lock, stop trigger), 0x0022 fetch of the tags left in its buffer.
 * Each inventory powers the field: tags come up with SL deasserted and every session flag A, the
 * select acts on them, and the tags whose flags match the query take part. The query's Sel 0 means
 * SL when a select on SL was sent, otherwise all tags; 1 all, 2 ~SL, 3 SL. Answers come from its
 * tags' memory and passwords.
 */
package com.milerio.standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class M60Device implements DeviceProtocol {
	/** Largest payload one frame carries (LEN is one byte). */
	static final int MAX_PAYLOAD = 251;

	public final List<Iso18000p6cSimTag> m_tags = new ArrayList<>();
	private final byte[] m_serial = {0x00, 0x00, 0x00, 0x00, 0x01};
	/** Configuration blocks, set back to their defaults by 0x0006. */
	public byte[][] m_cfg = new byte[8][14];
	/** Reports of the last inventory not yet sent. */
	private final List<byte[]> m_buffer = new ArrayList<>();
	private final long m_start = System.currentTimeMillis();

	public M60Device(Iso18000p6cSimTag... tags) {
		m_tags.addAll(Arrays.asList(tags));
		LoadDefaults();
	}

	private void LoadDefaults() {
		for (byte[] b : m_cfg)
			Arrays.fill(b, (byte) 0);
		m_cfg[0][0] = 30;	// RF power, dBm
	}

	@Override
	public List<byte[]> Handle(byte[] p) {
		if (p.length < 2)
			return null;
		int cmd = (p[0] & 0xFF) | ((p[1] & 0xFF) << 8);
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		int sta = 0;
		switch (cmd) {
		case 0x0001:
			d.write(new byte[] {0x01, 0x02, 0x60, 0x00, 0x01}, 0, 5);
			d.write(m_serial, 0, 5);
			break;
		case 0x0006:
			if (p.length < 3 || p[2] != (byte) 0xC0)
				sta = 0x01;
			else
				LoadDefaults();
			break;
		case 0x0021:
			sta = Inventory(new Reader(p, 2), d);
			break;
		case 0x0022:
			sta = GetTagBuffer(p.length > 2 ? p[2] : 0, d);
			break;
		default:
			sta = 0x01;
		}
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.write(p[0]);
		r.write(p[1]);
		r.write(sta);
		r.write(d.toByteArray(), 0, d.size());
		List<byte[]> l = new ArrayList<>();
		l.add(r.toByteArray());
		return l;
	}

	/** Reads the request as DriverM60 and M60_AIP_ISO180006C pack it. */
	static class Reader {
		byte[] m_p;
		int m_pos;

		Reader(byte[] p, int pos) {
			m_p = p;
			m_pos = pos;
		}

		int U8() {
			return m_p[m_pos++] & 0xFF;
		}

		int U16() {
			return U8() | (U8() << 8);
		}

		long U32() {
			return U16() | ((long) U16() << 16);
		}

		long Ebv() {
			long v = 0;
			for (int i = 0; i < 5; i++) {
				int b = U8();
				v |= (long) (b & 0x7F) << (7 * i);
				if ((b & 0x80) == 0)
					break;
			}
			return v;
		}

		byte[] Bytes(int n) {
			byte[] r = Arrays.copyOfRange(m_p, m_pos, m_pos + n);
			m_pos += n;
			return r;
		}
	}

	static void Ebv(ByteArrayOutputStream o, long v) {
		do {
			int b = (int) (v & 0x7F);
			v >>= 7;
			o.write(v != 0 ? b | 0x80 : b);
		} while (v != 0);
	}

	static void U16(ByteArrayOutputStream o, int v) {
		o.write(v);
		o.write(v >> 8);
	}

	/** One embedded access: 0x11 write (bank, pointer, words) or 0x12 lock (mask, action). */
	static class Access {
		int m_code, m_bank, m_mask, m_action;
		long m_ptr;
		byte[] m_data;
	}

	private int Inventory(Reader r, ByteArrayOutputStream d) {
		int flags = r.U16();
		boolean[] ants = new boolean[5];
		if ((flags & 0x01) != 0) {
			int n = r.U8();
			for (int i = 0; i < n; i++) {
				int tx = r.U8();
				r.U8();
				if (tx >= 1 && tx <= 4)
					ants[tx] = true;
			}
		} else
			Arrays.fill(ants, true);

		int sel = 0, session = 0, target = 0, meta = 0, ext = 0;
		boolean slSelect = false;
		int readBank = 0, readCnt = 0;
		long readPtr = 0, pwd = 0;
		List<Access> accesses = new ArrayList<>();
		for (Iso18000p6cSimTag t : m_tags) {
			t.m_sl = false;
			Arrays.fill(t.m_invB, false);
		}
		if ((flags & 0x02) != 0) {
			int n = r.U8();
			for (int i = 0; i < n; i++) {
				int hardId = r.U8();
				int antId = r.U8();
				long len = r.Ebv();
				if (hardId != 0x01) {
					r.m_pos += len;
					continue;
				}
				if (antId != 0 && antId <= 4) {
					boolean on = ants[antId];
					Arrays.fill(ants, false);
					ants[antId] = on;
				}
				int basic = r.U8();
				for (int bit = 0; bit < 7; bit++) {
					if ((basic & (1 << bit)) == 0)
						continue;
					int v = r.U8();
					if (bit == 3)
						sel = v;
					else if (bit == 4)
						session = v & 3;
					else if (bit == 5)
						target = v & 1;
				}
				ext = r.U8();
				if ((ext & 0x01) != 0)
					meta = r.U16();
				if ((ext & 0x02) != 0) {
					int selTarget = r.U8(), action = r.U8(), bank = r.U8();
					long ptr = r.Ebv();
					int bits = r.U8();
					byte[] mask = r.Bytes((bits + 7) / 8);
					r.U8();
					slSelect = selTarget == 4;
					for (Iso18000p6cSimTag t : m_tags)
						Select(t, selTarget, action, Match(t, bank & 3, ptr, mask, bits));
				}
				if ((ext & 0x84) != 0)
					pwd = r.U32();
				if ((ext & 0x04) != 0) {
					readBank = r.U8() & 3;
					readPtr = r.Ebv();
					readCnt = r.U8();
				}
				if ((ext & 0x80) != 0) {
					int n2 = r.U8();
					for (int k = 0; k < n2; k++) {
						Access a = new Access();
						a.m_code = r.U8();
						long plen = r.Ebv();
						int end = r.m_pos + (int) plen;
						if (a.m_code == 0x11) {
							a.m_bank = r.U8() & 3;
							a.m_ptr = r.Ebv();
							a.m_data = r.Bytes(r.U8() * 2);
						} else if (a.m_code == 0x12) {
							a.m_mask = r.U16();
							a.m_action = r.U16();
						}
						r.m_pos = end;
						accesses.add(a);
					}
				}
			}
		}
		if ((flags & 0x04) != 0)
			r.Bytes(7);

		if (sel == 0)
			sel = slSelect ? 3 : 1;
		m_buffer.clear();
		for (Iso18000p6cSimTag t : m_tags) {
			if (!ants[t.m_antenna] || t.m_invB[session] != (target == 1))
				continue;
			if ((sel == 2 && t.m_sl) || (sel == 3 && !t.m_sl))
				continue;
			t.m_invB[session] = !t.m_invB[session];
			m_buffer.add(Report(t, (ext & 0x01) != 0 ? meta : 0x0001, pwd, readBank, readPtr, (ext & 0x04) != 0 ? readCnt : -1, accesses));
		}

		int total = m_buffer.size();
		d.write(0x00);	// stop type: all rounds done
		U16(d, total);
		AddReports(d, 3 + 3);
		return 0;
	}

	/** Moves as many buffered reports as fit in one frame into d, after their count. */
	private void AddReports(ByteArrayOutputStream d, int used) {
		int n = 0, size = used + 1;
		while (n < m_buffer.size() && size + m_buffer.get(n).length <= MAX_PAYLOAD)
			size += m_buffer.get(n++).length;
		d.write(n);
		for (int i = 0; i < n; i++) {
			byte[] b = m_buffer.remove(0);
			d.write(b, 0, b.length);
		}
	}

	private int GetTagBuffer(int type, ByteArrayOutputStream d) {
		if (type == 0) {
			U16(d, m_buffer.size());
			return 0;
		}
		ByteArrayOutputStream rep = new ByteArrayOutputStream();
		AddReports(rep, 3 + 2);
		U16(d, m_buffer.size());
		byte[] b = rep.toByteArray();
		d.write(b, 0, b.length);
		return 0;
	}

	/** [EBV len][0x01][meta u16][sections in meta bit order]. */
	private byte[] Report(Iso18000p6cSimTag t, int meta, long pwd, int readBank, long readPtr, int readCnt, List<Access> accesses) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] epc = t.EpcImage();
		ByteArrayOutputStream emb = new ByteArrayOutputStream();
		for (Access a : accesses) {
			emb.write(a.m_code);
			emb.write(a.m_code == 0x11 ? (Write(t, pwd, a.m_bank, a.m_ptr, a.m_data) ? 1 : 0)
					: (Lock(t, pwd, a.m_mask, a.m_action) ? 1 : 0));
		}
		if (!accesses.isEmpty())
			meta |= 0x0080;
		U16(b, meta);
		if ((meta & 0x0001) != 0) {
			U16(b, epc.length * 8);
			b.write(epc, 0, epc.length);
		}
		if ((meta & 0x0002) != 0) {
			b.write(t.m_antenna);
			b.write(t.m_antenna);
		}
		if ((meta & 0x0004) != 0) {
			long ms = System.currentTimeMillis() - m_start;
			U16(b, (int) ms);
			U16(b, (int) (ms >> 16));
		}
		if ((meta & 0x0008) != 0) {
			int khz = 920625;
			b.write(khz);
			b.write(khz >> 8);
			b.write(khz >> 16);
		}
		if ((meta & 0x0010) != 0)
			b.write(t.m_rssi);
		if ((meta & 0x0020) != 0)
			b.write(1);
		if ((meta & 0x0040) != 0) {
			byte[] data = readCnt >= 0 ? Read(t, pwd, readBank, readPtr, readCnt) : null;
			if (data == null)
				data = new byte[0];
			U16(b, data.length * 8);
			b.write(data, 0, data.length);
		}
		if ((meta & 0x0080) != 0) {
			Ebv(b, emb.size());
			b.write(emb.toByteArray(), 0, emb.size());
		}
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		Ebv(r, b.size() + 1);
		r.write(0x01);
		r.write(b.toByteArray(), 0, b.size());
		return r.toByteArray();
	}

	static boolean Match(Iso18000p6cSimTag t, int bank, long ptr, byte[] mask, int bits) {
		byte[] m = t.m_banks[bank];
		for (int i = 0; i < bits; i++) {
			long bit = ptr + i;
			if (bit / 8 >= m.length)
				return false;
			int tb = (m[(int) (bit / 8)] >> (7 - (int) (bit % 8))) & 1;
			int mb = (mask[i / 8] >> (7 - i % 8)) & 1;
			if (tb != mb)
				return false;
		}
		return true;
	}

	/** Gen2 Select actions 0-7 on SL (target 4) or a session's inventoried flag (0-3). */
	static void Select(Iso18000p6cSimTag t, int target, int action, boolean match) {
		// per action: what matching and non-matching tags do: 1 assert (SL / A), 0 deassert (~SL / B), 2 negate, -1 nothing
		int[][] act = {{1, 0}, {1, -1}, {-1, 0}, {2, -1}, {0, 1}, {0, -1}, {-1, 1}, {-1, 2}};
		int a = act[action & 7][match ? 0 : 1];
		if (a < 0)
			return;
		if (target == 4)
			t.m_sl = a == 2 ? !t.m_sl : a == 1;
		else if (target < 4)
			t.m_invB[target] = a == 2 ? !t.m_invB[target] : a == 0;
	}

	/** Open state with password 0, secured with the right one; a wrong one leaves the tag unreachable. */
	static int State(Iso18000p6cSimTag t, long pwd) {
		if (pwd == 0)
			return t.AccessPwd() == 0 ? 2 : 1;
		return pwd == t.AccessPwd() ? 2 : 0;
	}

	static byte[] Read(Iso18000p6cSimTag t, long pwd, int bank, long ptr, int cnt) {
		int st = State(t, pwd);
		byte[] m = t.m_banks[bank];
		if (st == 0 || (ptr + cnt) * 2 > m.length)
			return null;
		for (long w = ptr; w < ptr + cnt; w++)
			if (bank == 0 && t.m_pwdLocked[Iso18000p6cSimTag.Field(0, w)] && st != 2)
				return null;
		return Arrays.copyOfRange(m, (int) ptr * 2, (int) (ptr + cnt) * 2);
	}

	static boolean Write(Iso18000p6cSimTag t, long pwd, int bank, long ptr, byte[] data) {
		int st = State(t, pwd);
		byte[] m = t.m_banks[bank];
		if (st == 0 || ptr * 2 + data.length > m.length)
			return false;
		for (long w = ptr; w < ptr + data.length / 2; w++) {
			int f = Iso18000p6cSimTag.Field(bank, w);
			if (t.m_pwdLocked[f] && (t.m_permaLocked[f] || st != 2))
				return false;
		}
		System.arraycopy(data, 0, m, (int) ptr * 2, data.length);
		if (bank == 1 && ptr + data.length / 2 > 1)
			t.UpdateCrc();
		return true;
	}

	/** mask and action: 10 bits each, two per field from bit 9 (kill password) down: password lock, permalock. */
	static boolean Lock(Iso18000p6cSimTag t, long pwd, int mask, int action) {
		if (State(t, pwd) != 2)
			return false;
		for (int f = 0; f < 5; f++) {
			int pb = 9 - 2 * f, lb = 8 - 2 * f;
			if (t.m_permaLocked[f] && (((mask >> pb) & 1) != 0 && ((action >> pb) & 1) != (t.m_pwdLocked[f] ? 1 : 0)
					|| ((mask >> lb) & 1) != 0 && ((action >> lb) & 1) == 0))
				return false;
		}
		for (int f = 0; f < 5; f++) {
			int pb = 9 - 2 * f, lb = 8 - 2 * f;
			if (((mask >> pb) & 1) != 0)
				t.m_pwdLocked[f] = ((action >> pb) & 1) != 0;
			if (((mask >> lb) & 1) != 0)
				t.m_permaLocked[f] = ((action >> lb) & 1) != 0;
		}
		return true;
	}
}
