/*
 * Drives an FTDI serial adapter through the D2XX library. ListUsbDevice builds the device list and
 * stores the count and context in shared static fields. Connect then opens a port by 1-based
 * number and configures it. Receive reads only the bytes already queued, and ResetInputStream
 * drains input through Receive.
 */
package com.milerio.transport;

import android.content.Context;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

public class Transport_Ztek implements IComm{

	private static D2xxManager ftdid2xx = null;
	private FT_Device ftDev = null;
	
	private static Context DeviceUARTContext = null;
	private static int DevCount = 0;

	public static int ListUsbDevice( Context ctx , int vid, int pid ){

		try{
			ftdid2xx = D2xxManager.getInstance( ctx );
		}catch(D2xxManager.D2xxException e){
			return 0;
		}
		// When nothing is found or the vendor and product ids cannot be set, 0 is returned and
		// DevCount and the context from any earlier scan are left unchanged.
		int tempDevCount = ftdid2xx.createDeviceInfoList(ctx);
		if ( tempDevCount <= 0 )
		{
			return 0;
		}

		if ( !ftdid2xx.setVIDPID(vid, pid) )
		{
			return 0;
		}
		DevCount = tempDevCount;
		DeviceUARTContext = ctx;
		return DevCount;
	}

	/**
	 * Frame has three characters: data bits 7 or 8, parity N, O or E, and stop bits 1 or 2, e.g.
	 * "8N1"; anything else gives -3.
	 */
	public int Connect(int PortNo, int bandrate, String Frame)
	{
		byte BaudDataBit;
		byte BaudStopBit;
		byte BaudCheckBit;

		if ( Frame.length() != 3 )
		{
			return  -3; 
		}

		//数据位
		switch ( Frame.charAt( 0 ) )
		{
		case '7':
			BaudDataBit = D2xxManager.FT_DATA_BITS_7;
			break;
		case '8':
			BaudDataBit = D2xxManager.FT_DATA_BITS_8;
			break;
		default:
			return  -3;
		}
		//校验位
		switch( Frame.charAt( 1 ) )
		{
		case 'N':
			BaudCheckBit = D2xxManager.FT_PARITY_NONE;
			break;
		case 'O':
			BaudCheckBit = D2xxManager.FT_PARITY_ODD;
			break;
		case 'E':
			BaudCheckBit = D2xxManager.FT_PARITY_EVEN;
			break;
		default:
			return  -3;
		}
		//停止位
		switch ( Frame.charAt( 2 ) )
		{
		case '1':
			BaudStopBit = D2xxManager.FT_STOP_BITS_1;
			break;
		case '2':
			BaudStopBit = D2xxManager.FT_STOP_BITS_2;
			break;
		default:
			return -3;
		}
		// PortNo counts from 1, e.g. with DevCount 2, PortNo 2 opens index 1 and PortNo 3 gives
		// -3.
		if( DevCount < PortNo )
		{
			return -3;
		}
		ftDev = ftdid2xx.openByIndex(DeviceUARTContext, PortNo-1);
		
		if(( ftDev == null ) || (!ftDev.isOpen()))
		{
			return -2;
		}
		ftDev.setBitMode( (byte)0, (byte)D2xxManager.FT_BITMODE_RESET);
		ftDev.setBaudRate(bandrate);
		ftDev.setDataCharacteristics(BaudDataBit, BaudStopBit, BaudCheckBit);
		ftDev.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte)0x0b, (byte)0x0d);
		
		return 0;
	}

	@Override
	public int Send(byte[] buffer, int offset, int m_count)
	{
		byte[] bufferWrite = new byte[m_count];
		System.arraycopy(buffer, offset, bufferWrite, 0, m_count);
		int iret = ftDev.write(bufferWrite, m_count);
		// Returns 0 only when every byte was written, else -2.
		return (iret == m_count ? 0 : -2);
	}

	@Override
	public int Receive(byte[] bufferRead, int LenToRecv) 
	{
		// Reads the smaller of the queued byte count and LenToRecv, e.g. 30 queued and LenToRecv
		// 16 reads 16; nothing queued returns 0 without waiting.
		int lenTmp = ftDev.getQueueStatus();
		if ( lenTmp < 0 )
		{
			return -2;
		}
		if (lenTmp> LenToRecv)
		{
			lenTmp = LenToRecv;
		}


		final int iavailable = lenTmp;
		if( iavailable <= 0 )
		{
			return 0;
		}
		final byte[] bufferRecv = new byte[iavailable];


		class ReadDataThrd extends Thread
		{
			public int mRecvLen = -1;
			public void run()
			{
				mRecvLen = ftDev.read( bufferRecv, iavailable);
			}
		}
		
		// The read runs on its own thread but is joined at once, so the caller still waits; if the
		// join is interrupted, mRecvLen may still be -1, and that is returned.
		ReadDataThrd readThrd = new ReadDataThrd();
		readThrd.start();
		try {
			readThrd.join();
		} catch (InterruptedException e) {
		}
		
		int recvLen = readThrd.mRecvLen;
		readThrd = null;
		
		if (recvLen > 0)
		{
			System.arraycopy( bufferRecv, 0 , bufferRead, 0, recvLen );
		}

		return recvLen;
	}

	@Override
	public int DisConnect() {
		if ( ftDev != null && ftDev.isOpen() ) 
		{
			ftDev.close();
		}
		ftDev = null;
		return 0;
	}

	@Override
	public void ResetInputStream() {
		byte[] b;
	
		// Reads up to 256 bytes at a time until Receive returns 0 or a negative value.
		do
		{
			b = new byte[256];
		} while ( Receive( b, b.length ) > 0);
	}
}
