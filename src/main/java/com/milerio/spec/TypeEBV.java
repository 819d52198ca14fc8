/*
 * Encodes and decodes an unsigned 32-bit value as 1 to 5 bytes, 7 value bits per byte, low group
 * first, with the top bit set when another byte follows. FromDWord fills m_value and m_len from a
 * number, ParseDWordEBV reads the bytes one at a time from a BufferPack into a TypeEBV, and
 * ToDWord rebuilds the number from m_value.
 */
package com.milerio.spec;

import com.milerio.transport.BufferPack;

//可扩展编码的1~5 Bytes 变长整数
//规范：1) 低字节，高字节之间按小端序列（即数值低字节在前，数值高字节在后）
//2) 每字节总计8bit，最高bit位为是否先一子节的标识位, 0表示结束;1表示其后
//   字节也属于该变长数值的组成部分

public class TypeEBV
{
	//组成的值(最高字节表示最低位的的值)
	//若数值位大于5字节，则表示非法数据
	public byte[] m_value = new byte[9];
	
	//组成的数值有效数字字节数
	public long m_len = 0;
	
	//从dword UInt32值中解析赋值
	public void FromDWord(long dw)
	{
		m_len = 1;
		m_value[0] = (byte)(dw & 0x7F);
		// Example: 300 (0x12C) becomes 0xAC then 0x02 with length 2. The fifth byte keeps only 4
		// bits because the first four already carry 28, so 32 bits fit in 5 bytes.
		if(dw > 0x7F)
		{
			m_value[0] |= 0x80;
			m_len = 2;
			dw >>= 7;
			m_value[1] = (byte)(dw & 0x7F);
			if(dw > 0x7F)
			{
				m_value[1] |= 0x80;
				m_len = 3;
				dw >>= 7;
				m_value[2] = (byte)(dw & 0x7F);
				if(dw > 0x7F)
				{
					m_value[2] |= 0x80;
					m_len = 4;
					dw >>= 7;
					m_value[3] = (byte)(dw & 0x7F);
					if(dw > 0x7F)
					{
						m_value[3] |= 0x80;
						m_len = 5;
						dw >>= 7;
						m_value[4] = (byte)(dw & 0x0F);
					}					
				}
			}
		}
	}
	
	//转换成dword UInt32整型数
	public long ToDWord()
	{
		// Bytes are taken only up to the first one whose top bit is clear, so leftover bytes later
		// in m_value are ignored; for 0xAC, 0x02 the result is 0x2C | (2 << 7) = 300.
		long val = (long)(m_value[0] & 0x7F);
		if((m_value[0] & 0x80) == 0x00) return val;
		long tmp = (long)(m_value[1]) & 0xFF;
		tmp = tmp & 0x7F;
		tmp = (tmp << 7) & 0x00003F80;
		val |= tmp;
		
		if((m_value[1] & 0x80) == 0x00) return val;
		tmp = m_value[2] & 0xFF;
		tmp = tmp & 0x7F;
		tmp = (tmp << 14) & 0x001FC000;
		val |= tmp;
		
		if((m_value[2] & 0x80) == 0x00) return val;
		tmp = m_value[3] & 0xFF;
		tmp = tmp & 0x7F;
		tmp = (tmp << 21) & 0x0FE00000;
		val |= tmp;
		
		if((m_value[3] & 0x80) == 0x00) return val;
		tmp = m_value[4] & 0x0F;
		// The fifth byte adds only its low 4 bits at bit 28; the mask keeps just bits 28 to 31, so
		// the result stays within 0 to 0xFFFFFFFF.
		tmp = (tmp << 28) & 0xF0000000;
		val |= tmp;
		return val;
	}
	
	//从缓冲区中解析一个可扩展的4字节数值
	//@返回true解析完成，false数据不足
	public static boolean ParseDWordEBV(BufferPack pck, TypeEBV ebv)
	{
		// Returns false as soon as no byte is left; m_len then tells how many bytes were stored
		// before the shortfall.
		if(pck.readable_length() < 1) return false;
		
		byte val = pck.ReadData();
		ebv.m_value[0] = val;
		ebv.m_len = 1;
		if((val & 0x80) == 0x00) return true;
		
		if(pck.readable_length() < 1) return false;
		val = pck.ReadData();
		ebv.m_value[1] = val;
		ebv.m_len = 2;
		if((val & 0x80) == 0x00) return true;
		
		if(pck.readable_length() < 1) return false;
		val = pck.ReadData();
		ebv.m_value[2] = val;
		ebv.m_len = 3;
		if((val & 0x80) == 0x00) return true;
		
		if(pck.readable_length() < 1) return false;
		val = pck.ReadData();
		ebv.m_value[3] = val;
		ebv.m_len = 4;
		if((val & 0x80) == 0x00) return true;
		
		if(pck.readable_length() < 1) return false;
		val = pck.ReadData();
		// The fifth byte ends the value whatever its top bit holds.
		ebv.m_value[4] = val;
		ebv.m_len = 5;
		return true;
	}
}
