package com.milerio.spec;

//ISO18000-6C标签操作码(SpecTagAccess.m_AccessCode)
public class RFIDCOM_ISO180006C
{
	//读(只在连接的标签上, 通过盘存读实现)
	public static final long CMD_READ = 20;
	//写
	public static final long CMD_WRITE = 21;
	//锁
	public static final long CMD_LOCK = 22;
}
