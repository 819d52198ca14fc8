/*
 * Holds one ISO14443A tag report: a 10-byte UID buffer with a separate length byte, a 128-byte tag
 * data buffer and a metadata flag word. Both factories return a fresh instance.
 */
package com.milerio.spec;

import com.milerio.transport.BufferPack;

//ISO14443A标签上报数据单元
//ISO14443A有UID标签数据上报单元
//m_metaFlags属性待考....------------------!
public class ISO14443ATagDataReport extends TagDataReport
{	//UID
	public byte m_uidlen = 0;
	public byte[] m_uid = new byte[10];

	//标签暂存区数据
	public BufferPack m_tagData = new BufferPack(128);

	//元数据位图（ReadOnly属性通过此位图修改）
	public long m_metaFlags = 0;

	public static ISO14443ATagDataReport create_2()
	{
		return new ISO14443ATagDataReport();
	}

	public static TagDataReport create()
	{
		return create_2();
	}
}
