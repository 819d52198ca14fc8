/*
 * Stand-in for the RD5100 reader reached over the network (CommType=NET), not part of the library.
 * Written from DriverRD5100Net and spec/rd5100net: request payload = [cmd u16 LE][data], reply
 * payload = [cmd u16 LE][status][data]. Answers come from the device's own tags.
 */
package com.milerio.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RD5100NetDevice implements DeviceProtocol {
	public static final int CMD_DEVICE_INFO = 0x0001;
	public static final int CMD_INVENTORY = 0x0010;
	public static final int CMD_TAG_ACCESS = 0x0011;

	/** Tag access ops: [antenna][picc id][op u16 LE][address mode][uid 8, LSB first][0x00]. */
	public static final int OP_SELECT = 0x0001;
	public static final int OP_EAS_ENABLE = 0x000D;
	public static final int OP_EAS_DISABLE = 0x000E;
	public static final int OP_EAS_LOCK = 0x000F;
	public static final int OP_EAS_CHECK = 0x0010;

	public static final byte ST_OK = 0x00;
	public static final byte ST_NOT_SUPPORTED = 0x01;
	public static final byte ST_FORMAT = 0x02;
	public static final byte ST_ALREADY_LOCKED = 0x11;
	public static final byte ST_LOCKED = 0x12;
	/** No tag answered on that antenna (none there, none with that UID, none selected). */
	public static final byte ST_NO_TAG = 0x1F;
	/** EAS check: the tag's EAS is not set. */
	public static final byte ST_NO_EAS = 0x20;

	/** The tags in the field, as the test put them (the list is kept, not copied). */
	public final List<Iso15693SimTag> m_tags;
	public byte[] m_version = { 0x02, 0x01 };
	public int m_productType = 0x510001;
	public byte[] m_serial = { 0x11, 0x22, 0x33, 0x44, 0x55 };

	public RD5100NetDevice(List<Iso15693SimTag> tags) {
		m_tags = tags;
	}

	/** The reader's tag type ids: SLI 1, SLIX 7, SLIX2 10 (bits 3-4 of the UID's fourth byte). */
	private static byte HardId(Iso15693SimTag t) {
		switch ((t.m_uid[3] >> 3) & 3) {
		case 0:
			return 1;
		case 2:
			return 7;
		case 1:
			return 10;
		default:
			return 0;
		}
	}

	@Override
	public List<byte[]> Handle(byte[] p) {
		List<byte[]> out = new ArrayList<>();
		if (p.length < 2)
			return out;
		int cmd = (p[0] & 0xFF) | ((p[1] & 0xFF) << 8);
		byte[] d = Arrays.copyOfRange(p, 2, p.length);
		switch (cmd) {
		case CMD_DEVICE_INFO: {
			byte[] r = new byte[10];
			System.arraycopy(m_version, 0, r, 0, 2);
			r[2] = (byte) (m_productType >> 16);
			r[3] = (byte) (m_productType >> 8);
			r[4] = (byte) m_productType;
			System.arraycopy(m_serial, 0, r, 5, 5);
			out.add(Reply(cmd, ST_OK, r));
			break;
		}
		case CMD_INVENTORY:
			Inventory(cmd, d, out);
			break;
		case CMD_TAG_ACCESS:
			out.add(TagAccess(cmd, d));
			break;
		default:
			out.add(Reply(cmd, ST_NOT_SUPPORTED, null));
			break;
		}
		return out;
	}

	/** [mode] (bit 1: [0x01][afi] follows); a reply per tag, then the end reply. */
	private void Inventory(int cmd, byte[] d, List<byte[]> out) {
		if (d.length < 1 || ((d[0] & 0x02) != 0 && (d.length < 3 || d[1] != 0x01))) {
			out.add(Reply(cmd, ST_FORMAT, null));
			return;
		}
		boolean afiOn = (d[0] & 0x02) != 0;
		int afi = afiOn ? d[2] & 0xFF : 0;
		for (Iso15693SimTag t : m_tags) {
			if (afiOn && !t.AfiMatches(afi))
				continue;
			byte[] r = new byte[11];
			r[0] = HardId(t);
			r[1] = t.m_dsfid;
			System.arraycopy(t.WireUid(), 0, r, 2, 8);
			r[10] = (byte) t.m_antenna;
			out.add(Reply(cmd, ST_OK, r));
		}
		out.add(Reply(cmd, ST_OK, null));
	}

	private byte[] TagAccess(int cmd, byte[] d) {
		if (d.length < 13)
			return Reply(cmd, ST_FORMAT, null);
		int ant = d[0] & 0xFF;
		int op = (d[2] & 0xFF) | ((d[3] & 0xFF) << 8);
		int mode = d[4] & 0xFF;
		if (mode > 2 || (op == OP_SELECT && mode != 1))
			return Reply(cmd, ST_FORMAT, null);
		Iso15693SimTag t = null;
		for (Iso15693SimTag s : m_tags) {
			if (s.m_antenna == ant && (mode == 0 || (mode == 1 && s.IsUid(d, 5)) || (mode == 2 && s.m_selected))) {
				t = s;
				break;
			}
		}
		if (t == null)
			return Reply(cmd, ST_NO_TAG, null);
		switch (op) {
		case OP_SELECT:
			for (Iso15693SimTag s : m_tags)
				s.m_selected = s == t;
			return Reply(cmd, ST_OK, null);
		case OP_EAS_ENABLE:
		case OP_EAS_DISABLE:
			if (t.m_easLocked)
				return Reply(cmd, ST_LOCKED, null);
			t.m_eas = op == OP_EAS_ENABLE;
			return Reply(cmd, ST_OK, null);
		case OP_EAS_LOCK:
			if (t.m_easLocked)
				return Reply(cmd, ST_ALREADY_LOCKED, null);
			t.m_easLocked = true;
			return Reply(cmd, ST_OK, null);
		case OP_EAS_CHECK:
			if (!t.m_eas)
				return Reply(cmd, ST_NO_EAS, null);
			return Reply(cmd, ST_OK, t.m_easSequence);
		default:
			return Reply(cmd, ST_NOT_SUPPORTED, null);
		}
	}

	private static byte[] Reply(int cmd, byte status, byte[] data) {
		return M201Device.Reply(cmd, status, data);
	}
}
