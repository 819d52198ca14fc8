package com.milerio.spec;

import com.milerio.transport.BufferPack;

import java.util.Vector;

public abstract class L0_APL {
	
	public Object m_reader;
	protected Vector<L0_PICC> m_piccList;

	protected L0_APL()
	{
		m_reader=null;
		m_piccList=new Vector<L0_PICC>();
	}
	
	/**
	 * PICCs are kept unique by GetId, so the first one registered with an id wins.
	 */
	public void RegisterPicc(L0_PICC picc)
	{
		if(picc==null) return;
		
		for(int i=0;i<m_piccList.size();i++)
		{
			L0_PICC p=m_piccList.get(i);
			if(p!=null)
			{
				if(p.GetId()==picc.GetId())
				{
					return;
				}
			}
		}
		m_piccList.add(picc);
	}
	
	/**
	 * Id 0 means the first registered PICC, or null when the list is empty.
	 */
	public L0_PICC GetPicc(long Id)
	{
		if(Id==0)
		{
			if(m_piccList.size()<=0) return null;
			else
				return m_piccList.get(0);
			
		}
		
		L0_PICC result=null;
		for(int i=0;i<m_piccList.size();i++)
		{
			L0_PICC p=m_piccList.get(i);
			if(p!=null)
			{
				if(p.GetId()==Id)
				{
					result=p;
					break;
				}
			}
		}
		return result;
	}
	
	public L0_PICC GetPiccByHardId(long Id)
	{
		L0_PICC result=null;
		for(int i=0;i<m_piccList.size();i++)
		{
			L0_PICC p=m_piccList.get(i);
			if(p!=null)
			{
				if(p.GetHardId()==Id)
				{
					result=p;
					break;
				}
			}
		}
		return result;
	}
	
	public void ReleaseRegisPicc()
	{
		m_piccList.clear();
	}
	
	/**
	 * Returns the id of the first PICC whose Identify accepts the data, or 0 if none does. The id
	 * is narrowed to int first.
	 */
	public long IdentifyTag(L0_IdentifyData pIdfData)
	{
		int picc_type=0;
		for(int i=0;i<m_piccList.size();i++)
		{
			L0_PICC picc=m_piccList.get(i);
			if(picc!=null)
			{
				if(picc.Identify(pIdfData))
				{
					picc_type=(int)picc.GetId();
					break;
				}	
			}
		}
		
		return picc_type;
	}
	
	//获取一级协议ID
	public abstract long GetId();
	//获取一级协议名称
	public abstract String GetName();
	//获取一级协议简要说明
	public abstract String GetDesc();
	
	/**
	 * 编码空中协议查询参数
	 */
	public int EncodeInvenParam(SpecAirProtocInvenParam pSpec,BufferPack binayData)
	{
		// Default returns -1. Subclasses override this.
		return -1;
	}
	
	/**
	 * 空中协议查询指令，用于主动寻卡
	 * 
	 * @param AIType：寻卡类型
	 * @param mTimeout：超时
	 * @param AIPInvnParm：寻卡参数
	 */
	public abstract int Inventory(byte AIType, int mTimeout,SpecAirProtocInvenParam AIPInvnParm,SpecInvenParamSet otherParams);
	public long GetHardId()
	{
		return 0;
	}
	
	TagDataReport DecodeInvenTagReport(long antID,long tagId, byte pReprtData, long dLen)
	{
		return null;
	}
	
	
	
	public int Transceive( L0_PICC_HANDLE h,long AccessCode,BufferPack parameters,BufferPack result)
	{
		// Default returns -7 for every access code.
		return -7;
	}
	
}
