package com.milerio.def;

/**
 * Tag access codes of the RL8000 reader. Each one goes out as a 16-bit little-endian number in
 * the reader's tag-access command (see DriverRL8000.access_transceive). Codes 1 and 2 are taken by
 * the ISO15693 reset and select of RL8600_APL_ISO15693.
 */
public class TAG_CMD_CODING
{
	//ISO15693
	public static final long ISO15693_ACC_GET_SYSINFO = 0x10;
	public static final long ISO15693_ACC_READ_MULTI_BLKS = 0x11;
	public static final long ISO15693_ACC_WRITE_MULTI_BLKS = 0x12;
	public static final long ISO15693_ACC_LOCK_MULTI_BLKS = 0x13;
	public static final long ISO15693_ACC_WRITE_DSFID = 0x14;
	public static final long ISO15693_ACC_LOCK_DSFID = 0x15;
	public static final long ISO15693_ACC_WRITE_AFI = 0x16;
	public static final long ISO15693_ACC_LOCK_AFI = 0x17;

	//NXP ICODE SLI
	public static final long ICODE_SLI_ACC_ENABLE_EAS = 0x20;
	public static final long ICODE_SLI_ACC_DISABLE_EAS = 0x21;
	public static final long ICODE_SLI_ACC_LOCK_EAS = 0x22;
	public static final long ICODE_SLI_ACC_EAS_DETECT = 0x23;

	//NXP ICODE SLIX
	public static final long ICODE_SLIX_ACC_GETRANDOM_NUM = 0x30;
	public static final long ICODE_SLIX_ACC_SETPASSWORD = 0x31;
	public static final long ICODE_SLIX_ACC_WRITEPASSWORD = 0x32;
	public static final long ICODE_SLIX_ACC_LOCKPASSWORD = 0x33;
	public static final long ICODE_SLIX_ACC_PASSWORDPROTECT = 0x34;
	public static final long ICODE_SLIX_ACC_GETRANDOM_AND_SETPASSWORD = 0x35;

	//NXP ICODE SLIX2
	public static final long ICODE_SLIX2_ACC_WRITE_EAS_ID = 0x40;
	public static final long ICODE_SLIX2_ACC_GET_NXP_SYSTEM_INFO = 0x41;
	public static final long ICODE_SLIX2_ACC_READ_SIGNATURE = 0x42;
	public static final long ICODE_SLIX2_ACC_ENABLE_64BIT_PWD = 0x43;
	public static final long ICODE_SLIX2_ACC_PROTECT_PAGE = 0x44;
	public static final long ICODE_SLIX2_ACC_LOCK_PAGE_PROTECTION = 0x45;
	public static final long ICODE_SLIX2_ACC_DESTROY = 0x46;
	public static final long ICODE_SLIX2_ACC_ENABLE_PRIVACY = 0x47;
	public static final long ICODE_SLIX2_ACC_PRESET_COUNTER = 0x48;
	public static final long ICODE_SLIX2_ACC_INCREMENT_COUNTER = 0x49;

	//MIFARE Classic
	public static final long MFCL_ACC_AUTHEN = 0x60;
	public static final long MFCL_ACC_READ = 0x61;
	public static final long MFCL_ACC_WRITE = 0x62;
	public static final long MFCL_ACC_INCREMENT = 0x63;
	public static final long MFCL_ACC_DECREMENT = 0x64;
	public static final long MFCL_ACC_RESTORE = 0x65;

	//MIFARE Ultralight
	public static final long MFULTRALIGHT_ACC_READ_MULTIPLE_PAGES = 0x70;
	public static final long MFULTRALIGHT_ACC_WRITE_MULTIPLE_PAGES = 0x71;
}
