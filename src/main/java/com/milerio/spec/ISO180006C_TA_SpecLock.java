/*
 * Holds the Mask and Action words of one ISO18000-6C Lock request, sent with the Lock access code.
 */
package com.milerio.spec;

//ISO18000-6C锁标签(Lock命令的Mask和Action, 各10位)
public class ISO180006C_TA_SpecLock extends SpecTagAccess
{
	public char m_mask = 0;
	public char m_action = 0;

	public ISO180006C_TA_SpecLock()
	{
		m_AccessCode = RFIDCOM_ISO180006C.CMD_LOCK;
	}

	public static ISO180006C_TA_SpecLock Create_2()
	{
		return new ISO180006C_TA_SpecLock();
	}
}
