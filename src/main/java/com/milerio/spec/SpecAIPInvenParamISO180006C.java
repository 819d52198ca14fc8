/*
 * ISO18000-6C inventory parameters, grouped into Query, Select and inventory-read settings. Flags
 * turn the Select, inventory-read and metadata parts on, and a tag-access set can be attached to
 * run with the inventory. The constructor sets protocol type 4, the same value
 * SpecConnPrmsISO180006C puts in m_AIPId.
 */
package com.milerio.spec;

import com.milerio.transport.BufferPack;

//ISO18000-6C寻卡参数
public class SpecAIPInvenParamISO180006C extends SpecAirProtocInvenParam
{
	//Query参数
	public static class ProtoParam
	{
		public byte m_selType = 0;
		public byte m_session = 0;
		public byte m_Target = 0;
		//-1表示自动
		public byte m_Q = 0;
	}

	//Select参数
	public static class SelectParam
	{
		public byte m_target = 0;
		public byte m_action = 0;
		public byte m_memBank = 0;
		//起始位地址
		public long m_pointer = 0;
		/**
		 * Capacity is 256 bytes, so a mask longer than 2048 bits cannot be stored.
		 */
		public BufferPack m_maskBits = new BufferPack(256);
		//掩码位数
		public int m_maskBitsLen = 0;
		public byte m_truncate = 0;
	}

	//盘存读参数
	public static class ReadParam
	{
		public byte m_MemBank = 0;
		public long m_WordPtr = 0;
		public long m_WordCount = 0;
	}

	public ProtoParam m_protoParam = new ProtoParam();
	public SelectParam m_selectParam = new SelectParam();
	public ReadParam m_readParam = new ReadParam();
	public boolean m_enSelectParam = false;
	public boolean m_enInventoryRead = false;
	public boolean m_enMetaData = false;
	//元数据选项: 0x01 EPC, 0x02时间戳, 0x04频率, 0x08 RSSI, 0x10读次数, 0x20标签数据
	public long m_metaDataOption = 0;
	//访问密码
	public long m_accessPwd = 0;
	//盘存时同时执行的标签操作
	public SpecTagAccessSet m_accessSet = SpecTagAccessSet.Create();

	public SpecAIPInvenParamISO180006C()
	{
		m_aipType = 4;
	}

	public static SpecAIPInvenParamISO180006C create()
	{
		return new SpecAIPInvenParamISO180006C();
	}
}
