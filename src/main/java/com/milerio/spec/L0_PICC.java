/*
 * Contract for a tag-type driver: Identify matches identify data, Connect stores a handle in hOut,
 * and Access and Disconnect then take that handle. m_reader and m_apl are untyped, so subclasses
 * cast them.
 */
package com.milerio.spec;

//一种标签类型(PICC)在其空中协议上的驱动
public abstract class L0_PICC
{
	//底层操作句柄(阅读器驱动)
	public Object m_reader = null;
	//所属的空中协议(L0_APL)
	public Object m_apl = null;

	public abstract long GetId();

	public abstract String GetName();

	public abstract String GetDesc();

	//阅读器上的标签类型值，默认为0
	public long GetHardId()
	{
		return 0;
	}

	//识别标签类型
	public abstract boolean Identify(L0_IdentifyData pIdfData);

	//连接标签，成功时通过hOut返回句柄
	public abstract int Connect(SpecConnectParams Params, TagOperateHandle hOut);

	public abstract int Disconnect(L0_PICC_HANDLE h);

	//执行标签操作
	public abstract int Access(L0_PICC_HANDLE h, SpecTagAccess tagAccess);
}
