/*
 * Holds one ISO18000p6C inventory report: EPC bytes with their bit length, tag data, metadata
 * flags, timestamp, frequency, RSSI, read count and the results of tag accesses run during the
 * inventory.
 */
package com.milerio.spec;

import com.milerio.transport.BufferPack;

//ISO18000p6C标签上报数据单元
public class ISO18000p6CTagDataReport extends TagDataReport
{
	//EPC
	public BufferPack m_epc = new BufferPack(64);

	//标签暂存区数据
	public BufferPack m_tagData = new BufferPack(255);

	//EPC长度
	//改数据有效
	public int m_bitsLen = 0;

	//元数据位图（ReadOnly属性通过此位图修改）
	public char m_metaFlags;

	//时间戳
	public long m_timeStamp = 0;

	//频道
	public long m_freq = 0;

	//信号强度
	public byte m_RSSI = 0;

	//帧计数
	public int m_readCnt = 0;

	//盘存时同时执行的标签操作的结果(由阅读器的应答生成)
	public SpecTagAccessSet m_accessSet = SpecTagAccessSet.Create();

	/**
	 * Package-private, so callers outside the package use create or create_2; sets the inherited
	 * air-protocol type to 4 and PICC type to 0.
	 */
	ISO18000p6CTagDataReport()
	{
		m_AIPType = 4;
		m_PICCType = 0;
		m_metaFlags = 0;
		m_bitsLen = 0;
	}

	public static ISO18000p6CTagDataReport create_2()
	{
		return new ISO18000p6CTagDataReport();
	}

	public static TagDataReport create()
	{
		return create_2();
	}
}
