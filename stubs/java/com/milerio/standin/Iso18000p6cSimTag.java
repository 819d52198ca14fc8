/*
 * Stand-in: one simulated ISO18000-6C (EPC Gen2) tag held by the simulated M60 reader device in
 * stubs/ (not part of the library). Its memory banks, lock state and flags are what the device's
 * inventory, read, write and lock read and change.
 */
package com.milerio.standin;

public class Iso18000p6cSimTag {
	/** Banks 0 reserved (kill and access passwords), 1 EPC (CRC, PC, EPC), 2 TID, 3 user; bytes MSB first. */
	public byte[][] m_banks = new byte[4][];
	/** Lock fields 0 kill password, 1 access password, 2 EPC, 3 TID, 4 user. */
	public boolean[] m_pwdLocked = new boolean[5];
	public boolean[] m_permaLocked = new boolean[5];
	public int m_antenna = 1;
	public byte m_rssi = -50;
	/** SL flag and the inventoried flags of sessions S0..S3 (true = B). */
	public boolean m_sl = false;
	public boolean[] m_invB = new boolean[4];

	/** A tag with a 96-bit EPC 30 08 33 B2 DD D9 01 40 <serial 4>, a 12-byte TID and 32 bytes of user memory. */
	public Iso18000p6cSimTag(int serial, long accessPwd) {
		m_banks[0] = new byte[8];
		for (int i = 0; i < 4; i++)
			m_banks[0][4 + i] = (byte) (accessPwd >> (24 - 8 * i));
		byte[] epc = {0x30, 0x08, 0x33, (byte) 0xB2, (byte) 0xDD, (byte) 0xD9, 0x01, 0x40,
				(byte) (serial >> 24), (byte) (serial >> 16), (byte) (serial >> 8), (byte) serial};
		m_banks[1] = new byte[4 + epc.length];
		m_banks[1][2] = (byte) ((epc.length / 2) << 3);
		System.arraycopy(epc, 0, m_banks[1], 4, epc.length);
		UpdateCrc();
		m_banks[2] = new byte[] {(byte) 0xE2, (byte) 0x80, 0x11, 0x05, 0x20, 0x00,
				0x00, 0x00, (byte) (serial >> 24), (byte) (serial >> 16), (byte) (serial >> 8), (byte) serial};
		m_pwdLocked[3] = m_permaLocked[3] = true;
		m_banks[3] = new byte[32];
	}

	public long AccessPwd() {
		long p = 0;
		for (int i = 4; i < 8; i++)
			p = (p << 8) | (m_banks[0][i] & 0xFF);
		return p;
	}

	/** EPC bank from word 0 to the end of the EPC that the PC's length gives: what an inventory reports. */
	public byte[] EpcImage() {
		int n = 4 + ((m_banks[1][2] & 0xFF) >> 3) * 2;
		byte[] r = new byte[Math.min(n, m_banks[1].length)];
		System.arraycopy(m_banks[1], 0, r, 0, r.length);
		return r;
	}

	/** StoredCRC (word 0) over PC and EPC: CRC-16 preset 0xFFFF, poly 0x1021, complemented. */
	public void UpdateCrc() {
		int n = EpcImage().length;
		int crc = 0xFFFF;
		for (int i = 2; i < n; i++) {
			crc ^= (m_banks[1][i] & 0xFF) << 8;
			for (int j = 0; j < 8; j++)
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		crc = ~crc & 0xFFFF;
		m_banks[1][0] = (byte) (crc >> 8);
		m_banks[1][1] = (byte) crc;
	}

	/** Lock field that guards word ptr of a bank. */
	static int Field(int bank, long ptr) {
		if (bank == 0)
			return ptr < 2 ? 0 : 1;
		return bank + 1;
	}
}
