/*
 * Stand-in for an RL8000 reader device (not part of the library), written from DriverRL8000 and the
 * RL8600 tag classes in spec/rl8000. It speaks the driver's protocol (request [cmd][args], reply
 * [cmd][0x00][status][data]) and answers from its own simulated tags: ISO15693 ICODE SLI, SLIX and
 * SLIX2 tags with the NXP state (passwords, EAS id, privacy, destroy, page protection, counter,
 * signature), MIFARE Classic S50 cards (sectors with keys A/B, access after authentication, value
 * blocks) and Ultralight cards (16 pages; pages 0-3, UID, lock and OTP, are not writable here).
 * Command and access codes are its own copy of DriverRL8000's and TAG_CMD_CODING's.
 */
package com.milerio.standin;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RL8000Device implements DeviceProtocol {
	static final int CMD_GETDEVINFO = 1, CMD_INVENTORY = 49, CMD_CONNECT = 50, CMD_DISCONNECT = 51, CMD_ACCESS = 52;

	static final int ACC_RESET = 1, ACC_SELECT = 2;
	static final int GET_SYSINFO = 0x10, READ_MULTI = 0x11, WRITE_MULTI = 0x12, LOCK_MULTI = 0x13, WRITE_DSFID = 0x14,
			LOCK_DSFID = 0x15, WRITE_AFI = 0x16, LOCK_AFI = 0x17;
	static final int ENABLE_EAS = 0x20, DISABLE_EAS = 0x21, LOCK_EAS = 0x22, EAS_DETECT = 0x23;
	static final int GETRANDOM = 0x30, SETPASSWORD = 0x31, WRITEPASSWORD = 0x32, LOCKPASSWORD = 0x33,
			PASSWORDPROTECT = 0x34, GETRANDOM_AND_SETPASSWORD = 0x35;
	static final int WRITE_EAS_ID = 0x40, GET_NXP_SYSINFO = 0x41, READ_SIGNATURE = 0x42, ENABLE_64BIT_PWD = 0x43,
			PROTECT_PAGE = 0x44, LOCK_PAGE_PROTECTION = 0x45, DESTROY = 0x46, ENABLE_PRIVACY = 0x47,
			PRESET_COUNTER = 0x48, INCREMENT_COUNTER = 0x49;
	static final int MFCL_AUTHEN = 0x60, MFCL_READ = 0x61, MFCL_WRITE = 0x62, MFCL_INCREMENT = 0x63,
			MFCL_DECREMENT = 0x64, MFCL_RESTORE = 0x65;
	static final int UL_READ = 0x70, UL_WRITE = 0x71;

	/** Reply status: 0 done; the tag did not answer; the tag refused; bad parameters; not supported. */
	static final int STA_OK = 0, STA_NO_TAG = 1, STA_REFUSED = 2, STA_PARAM = 3, STA_UNSUPPORTED = 4;

	static final int PWD_READ = 0x01, PWD_WRITE = 0x02, PWD_PRIVACY = 0x04, PWD_DESTROY = 0x08, PWD_EAS_AFI = 0x10;
	/** Reply data that still fits one frame. */
	static final int MAX_DATA = 248;

	/** An ISO15693 tag with the NXP ICODE state its commands read and change. */
	public static class NxpTag {
		public final Iso15693SimTag m_tag;
		/** 0 SLI, 1 SLIX2, 2 SLIX (bits 3-4 of the UID's fourth byte) */
		public final int m_type;
		public long[] m_pwd = new long[5];
		public boolean[] m_pwdLocked = new boolean[5];
		/** passwords given (SET PASSWORD) since the last reset, as a mask of password ids */
		public int m_pwdOk = 0;
		public int m_random = -1;
		public boolean m_privacy = false, m_destroyed = false;
		/** PASSWORD PROTECT band 0: EAS id writes, band 1: the EAS commands */
		public boolean m_protEasId = false, m_protEas = false;
		public int m_easId = 0;
		public int m_ppPointer = 0, m_ppCondition = 0;
		public boolean m_ppLocked = false, m_pwd64 = false, m_counterProt = false;
		public long m_features;
		public byte[] m_signature;

		public NxpTag(Iso15693SimTag tag) {
			m_tag = tag;
			m_type = (tag.m_uid[3] >> 3) & 3;
			m_features = (m_type == 1) ? 0x0000000FL : 0;
			try {
				// The signature in this stub is a SHA-256 hash of the UID, so it stays the same
				// for each UID. A real tag's originality signature is a 32-byte elliptic-curve
				// signature of the UID made by the chip maker, so these bytes will not pass a real
				// signature check.
				m_signature = MessageDigest.getInstance("SHA-256").digest(tag.m_uid);
			} catch (Exception e) {
				m_signature = new byte[32];
			}
		}

		boolean Ok(int pwdId) {
			return (m_pwdOk & pwdId) != 0;
		}

		int HardId() {
			return m_type == 0 ? 1 : (m_type == 2 ? 7 : 10);
		}
	}

	/** A MIFARE Classic 1K card: 16 sectors of 4 blocks; each sector's last block holds key A, the access bits and key B. */
	public static class MifareS50 {
		public byte[] m_uid;
		public byte[][] m_blocks = new byte[64][16];
		int m_authSector = -1;

		public MifareS50(byte[] uid, byte[] keyA, byte[] keyB) {
			m_uid = uid.clone();
			System.arraycopy(uid, 0, m_blocks[0], 0, 4);
			m_blocks[0][4] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
			for (int s = 0; s < 16; s++) {
				byte[] t = m_blocks[s * 4 + 3];
				System.arraycopy(keyA, 0, t, 0, 6);
				t[6] = (byte) 0xFF;
				t[7] = 0x07;
				t[8] = (byte) 0x80;
				t[9] = 0x69;
				System.arraycopy(keyB, 0, t, 10, 6);
			}
		}
	}

	/** An Ultralight card: 16 pages of 4 bytes, the 7-byte UID with its check bytes in pages 0-2. */
	public static class Ultralight {
		public byte[] m_uid;
		public byte[][] m_pages = new byte[16][4];

		public Ultralight(byte[] uid) {
			m_uid = uid.clone();
			byte[] p = new byte[12];
			p[0] = uid[0];
			p[1] = uid[1];
			p[2] = uid[2];
			p[3] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
			System.arraycopy(uid, 3, p, 4, 4);
			p[8] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
			for (int i = 0; i < 12; i++)
				m_pages[i / 4][i % 4] = p[i];
		}
	}

	public final List<NxpTag> m_tags15693 = new ArrayList<>();
	public final List<MifareS50> m_s50 = new ArrayList<>();
	public final List<Ultralight> m_ultralights = new ArrayList<>();
	public byte[] m_devInfo = { 0x02, 0x10, (byte) 0x80, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x01 };
	private final Map<Integer, Object> m_conns = new HashMap<>();
	private int m_nextConn = 1;
	private final Random m_rand = new Random(8000);

	public RL8000Device(Iso15693SimTag... tags) {
		for (Iso15693SimTag t : tags)
			m_tags15693.add(new NxpTag(t));
	}

	/** Reads a request's arguments; running past the end throws, which answers STA_PARAM. */
	static class In {
		final byte[] m_b;
		int m_pos;

		In(byte[] b, int pos) {
			m_b = b;
			m_pos = pos;
		}

		int U8() {
			if (m_pos >= m_b.length)
				throw new IndexOutOfBoundsException();
			return m_b[m_pos++] & 0xFF;
		}

		int U16() {
			return U8() | (U8() << 8);
		}

		long U32() {
			return (U16() | ((long) U16() << 16)) & 0xFFFFFFFFL;
		}

		byte[] Bytes(int n) {
			if (n < 0 || m_pos + n > m_b.length)
				throw new IndexOutOfBoundsException();
			m_pos += n;
			return Arrays.copyOfRange(m_b, m_pos - n, m_pos);
		}
	}

	/** The outcome of one command: a status and the reply data. */
	static class Out {
		int m_status = STA_OK;
		ByteArrayOutputStream m_data = new ByteArrayOutputStream();

		Out U8(int v) {
			m_data.write(v);
			return this;
		}

		Out U16(int v) {
			return U8(v).U8(v >> 8);
		}

		Out Bytes(byte[] b) {
			m_data.write(b, 0, b.length);
			return this;
		}

		Out Status(int s) {
			m_status = s;
			return this;
		}
	}

	static byte[] Reply(int cmd, int status, byte[] data) {
		byte[] r = new byte[3 + data.length];
		r[0] = (byte) cmd;
		r[2] = (byte) status;
		System.arraycopy(data, 0, r, 3, data.length);
		return r;
	}

	@Override
	public List<byte[]> Handle(byte[] payload) {
		List<byte[]> replies = new ArrayList<>();
		int cmd = payload.length > 0 ? payload[0] & 0xFF : 0;
		Out out = new Out();
		try {
			In in = new In(payload, 1);
			switch (cmd) {
			case CMD_GETDEVINFO:
				out.Bytes(m_devInfo);
				break;
			case CMD_INVENTORY:
				Inventory(in, replies);
				return replies;
			case CMD_CONNECT:
				Connect(in, out);
				break;
			case CMD_DISCONNECT:
				if (m_conns.remove(in.U8()) == null)
					out.Status(STA_NO_TAG);
				break;
			case CMD_ACCESS:
				Access(in, out);
				break;
			default:
				out.Status(STA_UNSUPPORTED);
			}
		} catch (IndexOutOfBoundsException e) {
			out = new Out().Status(STA_PARAM);
		}
		byte[] data = out.m_data.toByteArray();
		int status = out.m_status;
		if (status == STA_OK && data.length > MAX_DATA)
			status = STA_PARAM;
		if (status != STA_OK)
			data = new byte[0];
		replies.add(Reply(cmd, status, data));
		return replies;
	}

	/** Tag records go out in packets of at most MAX_DATA bytes; a packet without data ends the inventory. */
	private void Inventory(In in, List<byte[]> replies) {
		int antCnt = in.U8();
		byte[] ants = in.Bytes(antCnt);
		int aplCnt = in.U8();
		List<byte[]> records = new ArrayList<>();
		for (int a = 0; a < aplCnt; a++) {
			int hardId = in.U8();
			In prm = new In(in.Bytes(in.U8()), 0);
			if (hardId == 1) {
				int afi = prm.U8();
				for (NxpTag t : m_tags15693) {
					if (t.m_destroyed || t.m_privacy || !OnAntenna(ants, t.m_tag.m_antenna))
						continue;
					if (afi != 0 && (t.m_tag.m_afi & 0xFF) != afi)
						continue;
					byte[] data = Arrays.copyOf(t.m_tag.WireUid(), 9);
					data[8] = t.m_tag.m_dsfid;
					records.add(Record(1, t.m_tag.m_antenna, t.HardId(), data));
				}
			} else if (hardId == 2 && OnAntenna(ants, 1)) {
				for (MifareS50 c : m_s50)
					records.add(Record(2, 1, 2, c.m_uid));
				for (Ultralight c : m_ultralights)
					records.add(Record(2, 1, 1, c.m_uid));
			}
		}
		ByteArrayOutputStream pkt = new ByteArrayOutputStream();
		for (byte[] r : records) {
			if (pkt.size() + r.length > MAX_DATA) {
				replies.add(Reply(CMD_INVENTORY, STA_OK, pkt.toByteArray()));
				pkt.reset();
			}
			pkt.write(r, 0, r.length);
		}
		if (pkt.size() > 0)
			replies.add(Reply(CMD_INVENTORY, STA_OK, pkt.toByteArray()));
		replies.add(Reply(CMD_INVENTORY, STA_OK, new byte[0]));
	}

	static boolean OnAntenna(byte[] ants, int ant) {
		if (ants.length == 0)
			return true;
		for (byte a : ants)
			if ((a & 0xFF) == ant)
				return true;
		return false;
	}

	static byte[] Record(int aplHardId, int ant, int piccHardId, byte[] data) {
		byte[] r = new byte[4 + data.length];
		r[0] = (byte) aplHardId;
		r[1] = (byte) ant;
		r[2] = (byte) piccHardId;
		r[3] = (byte) data.length;
		System.arraycopy(data, 0, r, 4, data.length);
		return r;
	}

	/** [0][aplHardId 2][piccHardId: 2 S50, 1 Ultralight][uidLen][uid]; replies with the connection id. */
	private void Connect(In in, Out out) {
		in.U8();
		int apl = in.U8();
		int picc = in.U8();
		byte[] uid = in.Bytes(in.U8());
		Object card = null;
		if (apl == 2 && picc == 2) {
			for (MifareS50 c : m_s50)
				if (Arrays.equals(c.m_uid, uid))
					card = c;
		} else if (apl == 2 && picc == 1) {
			for (Ultralight c : m_ultralights)
				if (Arrays.equals(c.m_uid, uid))
					card = c;
		}
		if (card == null) {
			out.Status(STA_NO_TAG);
			return;
		}
		if (card instanceof MifareS50)
			((MifareS50) card).m_authSector = -1;
		int id = m_nextConn;
		m_nextConn = m_nextConn % 255 + 1;
		m_conns.put(id, card);
		out.U8(id);
	}

	private void Access(In in, Out out) {
		int connId = in.U8();
		byte[] connParam = in.Bytes(in.U8());
		int acc = in.U16();
		if (connId == 0) {
			Access15693(connParam, acc, in, out);
			return;
		}
		Object card = m_conns.get(connId);
		if (card instanceof MifareS50)
			AccessS50((MifareS50) card, acc, in, out);
		else if (card instanceof Ultralight)
			AccessUltralight((Ultralight) card, acc, in, out);
		else
			out.Status(STA_NO_TAG);
	}

	/** connParam is [mode] (0 the only tag in the field, 2 the selected tag) or [1][uid LSB first]. */
	private NxpTag Addressed(byte[] connParam) {
		int mode = connParam[0];
		NxpTag found = null;
		for (NxpTag t : m_tags15693) {
			if (t.m_destroyed)
				continue;
			if ((mode == 1 && t.m_tag.IsUid(connParam, 1)) || (mode == 2 && t.m_tag.m_selected))
				return t;
			if (mode == 0 && !t.m_privacy) {
				if (found != null)
					return null;
				found = t;
			}
		}
		return found;
	}

	private void Access15693(byte[] connParam, int acc, In in, Out out) {
		NxpTag t = Addressed(connParam);
		if (t == null || (t.m_privacy && acc != GETRANDOM && acc != SETPASSWORD && acc != GETRANDOM_AND_SETPASSWORD)) {
			out.Status(STA_NO_TAG);
			return;
		}
		Iso15693SimTag tag = t.m_tag;
		int nblk = tag.m_blocks.length;
		if (acc >= GETRANDOM && acc < WRITE_EAS_ID && t.m_type == 0) {
			out.Status(STA_UNSUPPORTED);
			return;
		}
		if (acc >= WRITE_EAS_ID && acc <= INCREMENT_COUNTER && t.m_type != 1
				&& !(t.m_type == 2 && (acc == WRITE_EAS_ID || acc == DESTROY || acc == ENABLE_PRIVACY))) {
			out.Status(STA_UNSUPPORTED);
			return;
		}
		switch (acc) {
		case ACC_RESET:
			tag.m_selected = false;
			t.m_pwdOk = 0;
			break;
		case ACC_SELECT:
			for (NxpTag o : m_tags15693)
				o.m_tag.m_selected = false;
			tag.m_selected = true;
			break;
		case GET_SYSINFO:
			out.U8(0x0F).Bytes(tag.WireUid()).U8(tag.m_dsfid).U8(tag.m_afi).U8(nblk - 1).U8(tag.m_blockSize - 1)
					.U8(tag.m_icRef);
			break;
		case READ_MULTI: {
			boolean sec = in.U8() != 0;
			int start = in.U16(), cnt = in.U16();
			if (cnt < 1 || start + cnt > nblk) {
				out.Status(STA_PARAM);
				break;
			}
			out.U16(cnt);
			for (int b = start; b < start + cnt; b++) {
				if (t.m_ppCondition == 2 && b >= t.m_ppPointer && !t.Ok(PWD_READ)) {
					out.Status(STA_REFUSED);
					break;
				}
				if (sec)
					out.U8(tag.m_locked[b] ? 1 : 0);
				out.Bytes(tag.m_blocks[b]);
			}
			break;
		}
		case WRITE_MULTI: {
			int start = in.U16(), cnt = in.U16();
			byte[] data = in.Bytes(cnt * tag.m_blockSize);
			if (cnt < 1 || start + cnt > nblk) {
				out.Status(STA_PARAM);
				break;
			}
			for (int b = start; b < start + cnt; b++)
				if (tag.m_locked[b] || !CanWrite(t, b))
					out.Status(STA_REFUSED);
			if (out.m_status == STA_OK)
				for (int b = start; b < start + cnt; b++)
					System.arraycopy(data, (b - start) * tag.m_blockSize, tag.m_blocks[b], 0, tag.m_blockSize);
			break;
		}
		case LOCK_MULTI: {
			int start = in.U16(), cnt = in.U16();
			if (cnt < 1 || start + cnt > nblk) {
				out.Status(STA_PARAM);
				break;
			}
			for (int b = start; b < start + cnt; b++)
				tag.m_locked[b] = true;
			break;
		}
		case WRITE_DSFID:
			if (tag.m_dsfidLocked)
				out.Status(STA_REFUSED);
			else
				tag.m_dsfid = (byte) in.U8();
			break;
		case LOCK_DSFID:
			tag.m_dsfidLocked = true;
			break;
		case WRITE_AFI:
			if (tag.m_afiLocked)
				out.Status(STA_REFUSED);
			else
				tag.m_afi = (byte) in.U8();
			break;
		case LOCK_AFI:
			tag.m_afiLocked = true;
			break;
		case ENABLE_EAS:
		case DISABLE_EAS:
		case LOCK_EAS:
		case EAS_DETECT:
			if (t.m_protEas && !t.Ok(PWD_EAS_AFI))
				out.Status(STA_REFUSED);
			else if (acc == EAS_DETECT)
				out.Status(tag.m_eas ? STA_OK : STA_NO_TAG);
			else if (acc == LOCK_EAS)
				tag.m_easLocked = true;
			else if (tag.m_easLocked)
				out.Status(STA_REFUSED);
			else
				tag.m_eas = (acc == ENABLE_EAS);
			break;
		case GETRANDOM:
			t.m_random = m_rand.nextInt(0xFFFF) + 1;
			out.U16(t.m_random);
			break;
		case SETPASSWORD: {
			int id = in.U8();
			int random = in.U16();
			boolean right = random == t.m_random;
			t.m_random = -1;
			SetPassword(t, id, right, in, out);
			break;
		}
		case GETRANDOM_AND_SETPASSWORD:
			SetPassword(t, in.U8(), true, in, out);
			break;
		case WRITEPASSWORD: {
			int idx = PwdIndex(t, in.U8());
			long pwd = in.U32();
			if (idx < 0)
				out.Status(STA_PARAM);
			else if (!t.Ok(1 << idx) || t.m_pwdLocked[idx])
				out.Status(STA_REFUSED);
			else
				t.m_pwd[idx] = pwd;
			break;
		}
		case LOCKPASSWORD: {
			int idx = PwdIndex(t, in.U8());
			if (idx < 0)
				out.Status(STA_PARAM);
			else if (!t.Ok(1 << idx))
				out.Status(STA_REFUSED);
			else
				t.m_pwdLocked[idx] = true;
			break;
		}
		case PASSWORDPROTECT: {
			int band = in.U8();
			if (band > 1)
				out.Status(STA_PARAM);
			else if (!t.Ok(PWD_EAS_AFI))
				out.Status(STA_REFUSED);
			else if (band == 0)
				t.m_protEasId = true;
			else
				t.m_protEas = true;
			break;
		}
		case WRITE_EAS_ID: {
			int id = in.U16();
			if (t.m_protEasId && !t.Ok(PWD_EAS_AFI))
				out.Status(STA_REFUSED);
			else
				t.m_easId = id;
			break;
		}
		case GET_NXP_SYSINFO: {
			int lockBits = (tag.m_afiLocked ? 1 : 0) | (tag.m_easLocked ? 2 : 0) | (tag.m_dsfidLocked ? 4 : 0)
					| (t.m_ppLocked ? 8 : 0);
			out.U8(t.m_ppPointer).U8(t.m_ppCondition).U8(lockBits).U16((int) t.m_features)
					.U16((int) (t.m_features >> 16));
			break;
		}
		case READ_SIGNATURE:
			out.Bytes(t.m_signature);
			break;
		case ENABLE_64BIT_PWD:
			if (!t.Ok(PWD_READ) || !t.Ok(PWD_WRITE))
				out.Status(STA_REFUSED);
			else
				t.m_pwd64 = true;
			break;
		case PROTECT_PAGE: {
			int ptr = in.U8(), cond = in.U8();
			if (t.m_ppLocked || !t.Ok(PWD_WRITE))
				out.Status(STA_REFUSED);
			else {
				t.m_ppPointer = ptr;
				t.m_ppCondition = cond;
			}
			break;
		}
		case LOCK_PAGE_PROTECTION:
			in.U8();
			if (!t.Ok(PWD_WRITE))
				out.Status(STA_REFUSED);
			else
				t.m_ppLocked = true;
			break;
		case DESTROY:
		case ENABLE_PRIVACY: {
			long pwd = KeyedPassword(in, out);
			if (out.m_status != STA_OK)
				break;
			if (pwd != t.m_pwd[PwdIndex(t, acc == DESTROY ? PWD_DESTROY : PWD_PRIVACY)])
				out.Status(STA_REFUSED);
			else if (acc == DESTROY)
				t.m_destroyed = true;
			else {
				t.m_privacy = true;
				tag.m_selected = false;
			}
			break;
		}
		case PRESET_COUNTER: {
			// the counter is the last block: [value u16][0][read protection]
			int cnt = in.U16();
			in.U8();
			int prot = in.U8();
			if (t.m_counterProt && !t.Ok(PWD_READ))
				out.Status(STA_REFUSED);
			else {
				byte[] b = tag.m_blocks[nblk - 1];
				b[0] = (byte) cnt;
				b[1] = (byte) (cnt >> 8);
				b[3] = (byte) prot;
				t.m_counterProt = prot != 0;
			}
			break;
		}
		case INCREMENT_COUNTER: {
			byte[] b = tag.m_blocks[nblk - 1];
			int cnt = (b[0] & 0xFF) | ((b[1] & 0xFF) << 8);
			if (cnt < 0xFFFF)
				cnt++;
			b[0] = (byte) cnt;
			b[1] = (byte) (cnt >> 8);
			break;
		}
		default:
			out.Status(STA_UNSUPPORTED);
		}
	}

	static boolean CanWrite(NxpTag t, int blk) {
		return !((t.m_ppCondition == 1 || t.m_ppCondition == 2) && blk >= t.m_ppPointer && !t.Ok(PWD_WRITE));
	}

	/** Index of a password id the tag has (SLIX: privacy, destroy, EAS/AFI; SLIX2 also read, write), or -1. */
	static int PwdIndex(NxpTag t, int pwdId) {
		if (Integer.bitCount(pwdId) != 1 || pwdId > PWD_EAS_AFI)
			return -1;
		if (t.m_type == 2 && (pwdId == PWD_READ || pwdId == PWD_WRITE))
			return -1;
		return Integer.numberOfTrailingZeros(pwdId);
	}

	/** [keySel][pwd u32 when keySel is 0]; this reader keeps no keys, so another keySel is refused. */
	static long KeyedPassword(In in, Out out) {
		if (in.U8() != 0) {
			out.Status(STA_PARAM);
			return 0;
		}
		return in.U32();
	}

	private static void SetPassword(NxpTag t, int pwdId, boolean randomRight, In in, Out out) {
		int idx = PwdIndex(t, pwdId);
		long pwd = KeyedPassword(in, out);
		if (out.m_status != STA_OK)
			return;
		if (idx < 0)
			out.Status(STA_PARAM);
		else if (!randomRight || pwd != t.m_pwd[idx])
			out.Status(STA_REFUSED);
		else {
			t.m_pwdOk |= pwdId;
			if (pwdId == PWD_PRIVACY)
				t.m_privacy = false;
		}
	}

	static boolean IsValueBlock(byte[] b) {
		for (int i = 0; i < 4; i++)
			if (b[i] != b[8 + i] || b[i] != (byte) ~b[4 + i])
				return false;
		return b[12] == b[14] && b[13] == b[15] && b[12] == (byte) ~b[13];
	}

	private void AccessS50(MifareS50 c, int acc, In in, Out out) {
		int blk = in.U8();
		if (blk >= 64) {
			out.Status(STA_PARAM);
			return;
		}
		if (acc == MFCL_AUTHEN) {
			int type = in.U8();
			in.U8();
			byte[] key = in.Bytes(6);
			byte[] trailer = c.m_blocks[blk / 4 * 4 + 3];
			int off = (type == 0x60) ? 0 : (type == 0x61 ? 10 : -1);
			c.m_authSector = -1;
			if (off < 0)
				out.Status(STA_PARAM);
			else if (!Arrays.equals(key, Arrays.copyOfRange(trailer, off, off + 6)))
				out.Status(STA_REFUSED);
			else
				c.m_authSector = blk / 4;
			return;
		}
		if (c.m_authSector != blk / 4) {
			out.Status(STA_REFUSED);
			return;
		}
		byte[] b = c.m_blocks[blk];
		switch (acc) {
		case MFCL_READ:
			if (in.U8() != 1)
				out.Status(STA_PARAM);
			else
				out.Bytes(b);
			break;
		case MFCL_WRITE: {
			int n = in.U8();
			in.U8();
			byte[] data = in.Bytes(16);
			if (n != 1)
				out.Status(STA_PARAM);
			else if (blk == 0)
				out.Status(STA_REFUSED);
			else
				System.arraycopy(data, 0, b, 0, 16);
			break;
		}
		case MFCL_INCREMENT:
		case MFCL_DECREMENT:
		case MFCL_RESTORE: {
			int val = (int) in.U32();
			int transfer = in.U8();
			if (!IsValueBlock(b)) {
				out.Status(STA_REFUSED);
				break;
			}
			int v = (b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | (b[3] << 24);
			if (acc == MFCL_INCREMENT)
				v += val;
			else if (acc == MFCL_DECREMENT)
				v -= val;
			if (transfer != 0)
				for (int i = 0; i < 4; i++) {
					b[i] = b[8 + i] = (byte) (v >> (8 * i));
					b[4 + i] = (byte) ~(v >> (8 * i));
				}
			break;
		}
		default:
			out.Status(STA_UNSUPPORTED);
		}
	}

	private void AccessUltralight(Ultralight c, int acc, In in, Out out) {
		int start = in.U16(), num = in.U16();
		if (acc != UL_READ && acc != UL_WRITE) {
			out.Status(STA_UNSUPPORTED);
			return;
		}
		if (num < 1 || start + num > c.m_pages.length) {
			out.Status(STA_PARAM);
			return;
		}
		if (acc == UL_READ) {
			for (int p = start; p < start + num; p++)
				out.Bytes(c.m_pages[p]);
			return;
		}
		byte[] data = in.Bytes(num * 4);
		if (start < 4) {
			out.Status(STA_REFUSED);
			return;
		}
		for (int p = start; p < start + num; p++)
			System.arraycopy(data, (p - start) * 4, c.m_pages[p], 0, 4);
	}
}
