/*
 * Stand-in: one simulated ISO15693 tag held by the simulated reader device in stubs/ (not part of
 * the library). Its state is what the device's commands read and change.
 */
package com.milerio.standin;

public class Iso15693SimTag {
	/** UID as shown, most significant byte first (E0 04 01 ...); the wire carries it reversed. */
	public byte[] m_uid = new byte[8];
	public int m_blockSize = 4;
	public byte[][] m_blocks;
	public boolean[] m_locked;
	public byte m_afi = 0;
	public byte m_dsfid = 0;
	public boolean m_afiLocked = false;
	public boolean m_dsfidLocked = false;
	public boolean m_eas = false;
	public boolean m_easLocked = false;
	/** The 32 bytes an EAS alarm answers with while EAS is enabled (here the UID, repeated). */
	public byte[] m_easSequence = new byte[32];
	public byte m_icRef = 1;
	public int m_antenna = 1;
	public boolean m_selected = false;

	/** type: 0 SLI, 2 SLIX, 1 SLIX2, as bits 3-4 of the UID's fourth byte give them. */
	public Iso15693SimTag(int type, int serial, int blocks) {
		m_uid[0] = (byte) 0xE0;
		m_uid[1] = 0x04;
		m_uid[2] = 0x01;
		m_uid[3] = (byte) (type << 3);
		m_uid[4] = (byte) (serial >> 24);
		m_uid[5] = (byte) (serial >> 16);
		m_uid[6] = (byte) (serial >> 8);
		m_uid[7] = (byte) serial;
		m_blocks = new byte[blocks][m_blockSize];
		m_locked = new boolean[blocks];
		for (int i = 0; i < m_easSequence.length; i++)
			m_easSequence[i] = m_uid[i % 8];
	}

	public static Iso15693SimTag Sli(int serial) {
		return new Iso15693SimTag(0, serial, 28);
	}

	public static Iso15693SimTag Slix(int serial) {
		return new Iso15693SimTag(2, serial, 28);
	}

	public static Iso15693SimTag Slix2(int serial) {
		return new Iso15693SimTag(1, serial, 80);
	}

	/** The UID as the wire carries it: least significant byte first. */
	public byte[] WireUid() {
		byte[] r = new byte[8];
		for (int i = 0; i < 8; i++)
			r[i] = m_uid[7 - i];
		return r;
	}

	/** ISO15693: a zero nibble in the requested AFI matches any family or sub-family. */
	public boolean AfiMatches(int req) {
		boolean hi = (req & 0xF0) == 0 || (req & 0xF0) == (m_afi & 0xF0);
		boolean lo = (req & 0x0F) == 0 || (req & 0x0F) == (m_afi & 0x0F);
		return hi && lo;
	}

	public boolean IsUid(byte[] wire, int offset) {
		for (int i = 0; i < 8; i++)
			if (wire[offset + i] != m_uid[7 - i])
				return false;
		return true;
	}
}
