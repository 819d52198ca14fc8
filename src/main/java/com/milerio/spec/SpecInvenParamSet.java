/*
 * Inventory parameter set in which per-protocol parameters form a singly linked list through
 * m_next, next to a stop trigger that is disabled by default.
 */
package com.milerio.spec;

//寻卡参数集合
public class SpecInvenParamSet extends Spec
{
	//寻卡停止触发条件
	public static class SpecInvenStopTrigger
	{
		//默认不启用
		public boolean m_enable = false;
		public byte m_triggerType = 0;
		//超时(毫秒)
		public int m_timeout = 0;
		public int m_triggerValue = 0;
	}

	//空中协议寻卡参数链表(通过m_next)
	public SpecAirProtocInvenParam m_AirProtocolParams = null;
	public SpecInvenStopTrigger m_StopTrigger = new SpecInvenStopTrigger();

	public SpecInvenParamSet()
	{
		m_AirProtocolParams = null;
	}

	public static SpecInvenParamSet Create()
	{
		return new SpecInvenParamSet();
	}

	//添加空中协议寻卡参数(加在链表末尾)
	//return 错误号
	public int AddAirProtocol(SpecAirProtocInvenParam param)
	{
		// A null parameter returns -3 and leaves the list unchanged.
		if(param == null) return -3;
		// Clearing m_next first drops any chain the parameter already carried, so exactly one node
		// is appended.
		param.m_next = null;
		if(m_AirProtocolParams == null)
		{
			m_AirProtocolParams = param;
			return 0;
		}
		Spec p = m_AirProtocolParams;
		while(p.m_next != null) p = p.m_next;
		p.m_next = param;
		return 0;
	}
}
