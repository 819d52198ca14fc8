/*
 * Static helpers that reverse a byte prefix in place and render bytes as uppercase hex.
 */
package com.milerio.api;

//通用函数
public class GFunction
{
	private static final char[] HEX_DIGITS = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

	//将数组前len个字节倒序
	public static void BytesReverse(byte[] data, int len)
	{
		if(data == null) return;
		if(len > data.length) len = data.length;
		// Swaps from both ends inward, so the middle byte of an odd length stays put.
		for(int i=0, j=len-1; i<j; ++i, --j)
		{
			byte t = data[i];
			data[i] = data[j];
			data[j] = t;
		}
	}

	//转换为十六进制字符串(大写)
	public static String encodeHexStr(byte[] data)
	{
		if(data == null) return "";
		return encodeHexStr(data, data.length);
	}

	//转换前len个字节为十六进制字符串(大写)
	public static String encodeHexStr(byte[] data, int len)
	{
		if(data == null) return "";
		if(len > data.length) len = data.length;
		StringBuilder sb = new StringBuilder(len * 2);
		for(int i=0; i<len; ++i)
		{
			// The mask keeps sign extension out: byte 0xAB is -85, -85 >> 4 is -6, and masking
			// gives 10, which is 'A'.
			sb.append(HEX_DIGITS[(data[i] >> 4) & 0x0F]);
			sb.append(HEX_DIGITS[data[i] & 0x0F]);
		}
		return sb.toString();
	}
}
