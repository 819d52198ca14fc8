/*
 * Abstract base for an air-protocol layer that keeps a list of registered PICC (tag type) drivers,
 * finds them by Id or hardware Id, and identifies tags by asking each driver in turn. Subclasses
 * supply the protocol Id, name, description and Inventory; the encode, decode and transceive hooks
 * here return -1, null or -7 unless overridden. m_reader holds the low-level reader object, which
 * subclasses cast to their own driver type. Drivers must be registered with RegisterPicc before
 * GetPicc, GetPiccByHardId or IdentifyTag can find them.
 */
package com.milerio.spec;

import com.milerio.transport.BufferPack;

import java.util.Vector;

public abstract class L0_APL
{
	//底层操作句柄
	public Object m_reader = null;

	protected L0_APL()
	{
		m_reader=null;
	}

	//此空中协议Id(AntApl_xx宏定义)
	public abstract long GetId();

	//此空中协议名称
	public abstract String GetName();

	public abstract String GetDesc();

	//注册一种PICC类型用于空中协议的Inventory	
	public void RegisterPicc(L0_PICC picc)
	{
		if(picc == null) return;
		//检查是否重复注册
		for(int i=0; i<m_piccList.size(); ++i)
		{
			L0_PICC p = m_piccList.get(i);
			// Duplicates are judged by GetId only, so a later driver with an Id already present is
			// ignored and the first registered one stays in effect.
			if((p != null) && (p.GetId() == picc.GetId()))
			{
				return;
			}
		}
		m_piccList.add(picc);
	}

	//获得picc驱动句柄
	public L0_PICC GetPicc(long Id)
	{
		L0_PICC result = null;
		// Id 0 means any driver: the first registered one is returned, or null when the list is
		// empty.
		if(Id == 0)
		{
			if(m_piccList.size() <= 0) return null;
			return m_piccList.get(0);
		}
		else
		{
			for(int i=0; i<m_piccList.size(); ++i)
			{
				L0_PICC p = m_piccList.get(i);
				if((p != null) && (p.GetId() == Id))
				{
					result = p;
					break;
				}
			}
		}
		return result;
	}

	//通过HardId获得picc驱动句柄
	public L0_PICC GetPiccByHardId(long Id)
	{
		// Returns the first driver whose GetHardId equals Id, or null when none matches.
		L0_PICC result = null;
		for(int i=0; i<m_piccList.size(); ++i)
		{
			L0_PICC p = m_piccList.get(i);
			if((p != null) && (p.GetHardId() == Id))
			{
				result = p;
				break;
			}
		}
		return result;
	}

	//释放所有注册的piccs
	public void ReleaseRegisPicc()
	{
		m_piccList.clear();
	}

	//通过其pIdfData识别标签类型
	//@pIdfData 识别数据
	//return 返回注册的PICC类型Id，若识别失败，返回0
	public long IdentifyTag(L0_IdentifyData pIdfData)
	{
		// Drivers are asked in registration order and the first whose Identify accepts the data
		// wins, so an earlier driver can shadow a later one; 0 is returned when none matches.
		int picc_type = 0;
		for(int i=0; i<m_piccList.size(); ++i)
		{
			L0_PICC picc = m_piccList.get(i);
			if(picc == null) continue;
			//通过注册的驱动进行标签识别
			if(picc.Identify(pIdfData))
			{
				//识别成功
				picc_type = (int)picc.GetId();
				break;
			}
		}
		return picc_type;
	}

	//编码标签寻卡参数
	//@pSpec 空中协议指定的寻卡参数
	//@binayData 编码后的二进制数据
	//return 错误号
	//TODO:要求编码后的二进制数据与具体底层驱动密切相关，暂未支持
	public int EncodeInvenParam(SpecAirProtocInvenParam pSpec, BufferPack binayData)
	{
		return -1;
	}

	//获得阅读器的底层空中协议主ID
	//@返回空中协议主ID	
	//TODO:注意不同厂家的不同阅读器型号该空中协议的定义值是不同的
	public long GetHardId()
	{
		return 0;
	}

	//解码标签上报数据（From Reader's report data）
	//@返回上报标签数据单元
	public TagDataReport DecodeInvenTagReport(long antID, long tagId, 
		byte[] pReprtData, long dLen)
	{
		return null;
	}

	TagDataReport DecodeInvenTagReport(long antID,long tagId, byte pReprtData, long dLen)
	{
		return null;
	}

	//解码标签上报数据（From GTL export-pack）
	//@返回上报标签数据单元
	public TagDataReport DecodeInvenTagReport(BufferPack reportdata, long nSize)
	{
		return null;
	}

	//非传统意义的寻卡，需要发送请求--响应型指令识别标签类型，如ISO14443B,JIS0047...
	//@accessCode 操作码
	//@parameters 请求参数
	//@result 响应结果 
	//return 错误号
	public int Transceive(L0_PICC_HANDLE h, long accessCode, BufferPack parameters, BufferPack result)
	{
		return -7;
	}

	//按空中协议寻卡参数执行寻卡
	//@AIType 寻卡类型
	//@mTimeout 操作超时时间
	//@AIPInvnParm 空中协议寻卡参数
	//@otherParams 其它寻卡参数
	public abstract int Inventory(byte AIType, int mTimeout, SpecAirProtocInvenParam AIPInvnParm, SpecInvenParamSet otherParams);

	//已注册pICC驱动管理（支持通过Inventory返回的标签类型进行识别）
	protected Vector<L0_PICC> m_piccList = new Vector<>();
}
