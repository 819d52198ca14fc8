package com.milerio.def;

/**
 * MIFARE Classic sizes and the access codes of the MFCL_Spec* requests (their m_AccessCode).
 */
public class MIFARE_CLASSIC
{
	public static final int UID_LEN = 4;
	public static final int KEY_LEN = 6;

	public static final long CMD_AUTHEN = 0x60;
	public static final long CMD_READ = 0x61;
	public static final long CMD_WRITE = 0x62;
	public static final long CMD_FORMATVALUEBLOCK = 0x63;
	public static final long CMD_RESTORE = 0x64;
	public static final long CMD_INCREMENT = 0x65;
	public static final long CMD_DECREMENT = 0x66;

	/**
	 * Fills block16 with a value block: the 32-bit value, its inverse and the value again (each
	 * little-endian), then the block address, its inverse, the address and its inverse.
	 */
	public static void create_value_block(byte blkAddr, long value, byte[] block16)
	{
		int v = (int) value;
		for (int i = 0; i < 4; i++)
		{
			block16[i] = (byte) (v >> (8 * i));
			block16[4 + i] = (byte) ~(v >> (8 * i));
			block16[8 + i] = (byte) (v >> (8 * i));
		}
		block16[12] = blkAddr;
		block16[13] = (byte) ~blkAddr;
		block16[14] = blkAddr;
		block16[15] = (byte) ~blkAddr;
	}
}
