/*
 * Provides an Android USB host transport that keeps only devices with one fixed vendor and product
 * id, asks for permission, claims the first interface and exchanges length-prefixed reports over
 * two bulk endpoints. ListUsbDevice must run first, because the permission checks and Connect read
 * the static device list and UsbManager it fills, and these statics are shared by every instance.
 * Each device is picked by its UsbDevice.toString() text, or by the first listed device when the
 * text is empty. Send splits data into reports that each start with a length byte. Receive reads
 * one report and unpacks the length-prefixed segments in it.
 */
package com.milerio.transport;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class Transport_Hid implements IComm
{

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	private static UsbManager manager = null;
	private static Context mContext = null;

	private UsbDeviceConnection mDeviceConnection	= null;
	private UsbEndpoint epOut 		= null;
	private UsbEndpoint epIn 		= null;
	/**
	 * Stays 64 until getEndpoint replaces it with the endpoint's max packet size; this sets the
	 * Send chunk size and the ReadRaw buffer size.
	 */
	private int	mMaxInSize 			= 64;
	private int mMaxOutSize 		= 64;

	private static Vector<UsbDevice> theUsbList = new Vector<UsbDevice>();

	static final String HIDTAG = "HIDTAG";

	private UsbInterface mInterface = null;



	//扫描系统的HIDClass设备
	public static int ListUsbDevice( Context ctx )
	{
		// The list is cleared on every scan, so if UsbManager is unavailable the list stays empty
		// and 0 is returned.
		theUsbList.clear();
		mContext = ctx; 

		manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		if ( manager == null )
		{
			return 0;
		}

		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		ArrayList<String> USBDeviceList = new ArrayList<String>();
		while (deviceIterator.hasNext())
		{
			UsbDevice device = deviceIterator.next();
			USBDeviceList.add(String.valueOf(device.getVendorId()));
			USBDeviceList.add(String.valueOf(device.getProductId()));
			// Only devices with exactly this vendor id and product id are kept for later
			// selection.
			if(device.getVendorId()==65534&&device.getProductId()==145){
				theUsbList.add( device );
			}
		}

		return theUsbList.size();
	}

	public static String GetUsbDescription( int idx )
	{
		// Out-of-range indexes give an empty string, e.g. idx 2 with two listed devices.
		if ( idx < 0 )
		{
			return "";
		}
		if (idx >= theUsbList.size())
		{
			return "";
		}
		return theUsbList.get(idx).toString();
	}

	public static boolean requestUsbPermission( String usbDes )
	{
		if ( theUsbList.size() <= 0 )
		{
			return false;
		}
		UsbDevice device = null;
		// A non-empty description must equal a listed device's toString() exactly, otherwise false
		// is returned.
		if ( !usbDes.equals("") )
		{
			for ( UsbDevice e : theUsbList )
			{
				if ( usbDes.equals(e.toString()) )
				{
					device = e;
					break;
				}
			}
		}
		else
		{
			device = theUsbList.get(0);
		}
		if ( device == null )
		{
			return false;
		}

		// The answer arrives later as a broadcast carrying ACTION_USB_PERMISSION, so true only
		// means the request was made, not granted.
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(mContext, 0,
				new Intent(ACTION_USB_PERMISSION), 0);

		manager.requestPermission(device, mPendingIntent);

		return true;
	}

	/**
	 * Endpoint 1 is used for output and endpoint 0 for input.
	 */
	private void getEndpoint(UsbDeviceConnection connection, UsbInterface intf){
		if (intf.getEndpoint(1) != null)
		{
			epOut = intf.getEndpoint(1);
			mMaxOutSize = epOut.getMaxPacketSize();
		}

		if (intf.getEndpoint(0) != null)
		{
			epIn = intf.getEndpoint(0);
			mMaxInSize = epIn.getMaxPacketSize();
		}
	}
	/**
	 * Uses the same device selection rule as requestUsbPermission.
	 */
	public static boolean hasUsbPermission( String usbDes )
	{
		if ( theUsbList.size() <= 0 )
		{
			return false;
		}
		UsbDevice device = null;
		if ( !usbDes.equals("") )
		{
			for ( UsbDevice e : theUsbList )
			{
				if ( usbDes.equals(e.toString()) )
				{
					device = e;
					break;
				}
			}
		}
		else
		{
			device = theUsbList.get(0);
		}
		if ( device == null )
		{
			return false;
		}
		return manager.hasPermission(device);
	}

	/**
	 * Returns -3 when no device is listed or matched, -2 on no interface, missing permission, open
	 * failure or claim failure, and 0 on success.
	 */
	public int Connect( String usbDes )
	{
		UsbDevice usbDevice = null;

		if ( theUsbList.size() <= 0 )
		{
			return -3;
		}
		if ( !usbDes.equals("") )
		{
			for ( UsbDevice e : theUsbList )
			{
				if ( usbDes.equals(e.toString()) )
				{
					usbDevice = e;
					break;
				}
			}
		}
		else
		{
			usbDevice = theUsbList.get(0);
		}
		if ( usbDevice == null )
		{
			return -3;
		}

		if ( usbDevice.getInterfaceCount() <= 0 )
		{
			return -2;
		}
		UsbInterface intf= usbDevice.getInterface(0);
		UsbDeviceConnection connection = null;
		if ( manager.hasPermission(usbDevice) )
		{
			connection = manager.openDevice(usbDevice);
			if (connection == null)
			{
				return -2;
			}
			// Claiming with force set detaches any kernel driver; on failure the connection is
			// closed before returning so it is not kept open.
			if ( connection.claimInterface(intf, true) )
			{
				mDeviceConnection = connection;
				mInterface = intf;
				getEndpoint( mDeviceConnection, mInterface);
			}
			else
			{
				connection.close();
				mDeviceConnection = null;
				mInterface = null;
				return -2;
			}
		}
		else
		{
			mDeviceConnection = null;
			return -2;
		}

		return 0;
	}

	@Override
	public int DisConnect(){
		// The connection is nulled, so a second call does nothing.
		if (mDeviceConnection != null)
		{
			mDeviceConnection.releaseInterface( mInterface );
			mDeviceConnection.close();
			mDeviceConnection = null;
		}

		return 0;
	}

	/**
	 * Repeats bulk transfers from the current offset until all bytes go out; each non-positive
	 * result costs one of three tries plus a 100 ms pause, and the third returns -1.
	 */
	private int SendRaw( byte[] buffer , int bufferLen , int mTimeout ){
		int ret = 0;
		int offset = 0;
		int mSendLeave	= bufferLen;	//要求发送的字节数
		int mTryCnt		= 3;
		while (mSendLeave > 0 && mTryCnt > 0)
		{
			ret = mDeviceConnection.bulkTransfer(epOut, buffer, offset, mSendLeave, mTimeout);
			if ( ret > 0 )
			{
				mSendLeave -= ret;
				offset += ret;
				continue;
			}
			mTryCnt--;
			try {
				Thread.sleep(100);
			} catch (InterruptedException E) {}
			Log.d(HIDTAG, "send failed="+ret);
			if (mTryCnt <= 0)
			{
				return -1; 
			}
		}
		return offset;
	}

	/**
	 * Makes one bulk read of up to mMaxInSize bytes and returns a copy trimmed to the count read,
	 * or null after a 50 ms pause on timeout or error.
	 */
	private byte[] ReadRaw( int mTimeout )
	{
		byte[] Receiveytes = new byte[mMaxInSize];
		int ret = mDeviceConnection.bulkTransfer(epIn, Receiveytes, Receiveytes.length, mTimeout );
		if ( ret <= 0 )
		{
			try{
				Thread.sleep(50);
			}catch (InterruptedException e) {}
			Log.d(HIDTAG, "recv failed="+ret);
			return null;
		}
		return Arrays.copyOf(Receiveytes, ret);
	}

	/**
	 * Each report holds at most mMaxOutSize - 1 payload bytes after its length byte, e.g. 100
	 * bytes with a size of 64 go as reports carrying 63 and 37 bytes.
	 */
	@Override
	public int Send(byte[] buffer, int offset, int m_count) {
		byte[] m_HIDOutReport;

		if ( offset + m_count > buffer.length )
		{
			return -3;
		}
		int mSendLeave	= m_count;	//要求发送的字节数
		if ( mDeviceConnection == null )
		{
			return -2;
		}
		int send = 0;
		while ( mSendLeave > 0 )
		{
			int BatchesLen =mSendLeave;
			if ( BatchesLen > mMaxOutSize - 1 )
			{
				BatchesLen = mMaxOutSize - 1;
			}

			//报告首字节为本包数据长度
			m_HIDOutReport = new byte[mMaxOutSize];
			m_HIDOutReport[0] = (byte)BatchesLen;
			System.arraycopy( buffer , offset + send, m_HIDOutReport, 1, BatchesLen );

			// Only the length byte plus the payload are sent, e.g. 38 of the 64 report bytes for
			// the 37-byte chunk.
			int dwWritten = SendRaw( m_HIDOutReport , BatchesLen + 1 , 500 );
			if ( dwWritten <= 0 )
			{
				return -2;
			}
			send += BatchesLen;
			mSendLeave -= BatchesLen;
		}

		return 0;
	}

	@Override
	public int Receive(byte[] bufferRead, int LenToRecv) {
		byte[] m_HIDInReport;
		int mBufferLen = 0;
		
		if ( bufferRead.length< LenToRecv )
		{
			return -2;
		}
		if ( mDeviceConnection == null )
		{
			return -2;
		}
		int mReaded = 0;
		m_HIDInReport = ReadRaw( 2000 );
		// At least two bytes must remain (a length byte and data), so a lone trailing byte is
		// ignored.
		while( m_HIDInReport!= null && m_HIDInReport.length - mReaded > 1 )
		{
			if ( mReaded > 0 )
			{
				Log.d(HIDTAG, "Other pack");
			}

			int RecvReportLen = m_HIDInReport[mReaded] & 0xFF;
			mReaded++;

			// A segment that claims more bytes than the report holds stops parsing, and bytes
			// already copied are kept.
			if ( mReaded + RecvReportLen > m_HIDInReport.length)
			{
				Log.d(HIDTAG, "recv unfinish=");
				break;
			}

			// Clips the copy to the space left, e.g. LenToRecv 10 with 4 copied and a 20-byte
			// segment copies 6.
			if ( RecvReportLen > LenToRecv - mBufferLen )
			{
				RecvReportLen = LenToRecv - mBufferLen;
			}
			System.arraycopy( m_HIDInReport , mReaded  , bufferRead, mBufferLen, RecvReportLen );
			mReaded += RecvReportLen;
			mBufferLen += RecvReportLen;
			
		}
		return mBufferLen;
	}

	@Override
	public void ResetInputStream(){
		while(ReadRaw( 50 ) != null);
	}

}
