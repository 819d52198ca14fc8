/*
 * Declares native entry points implemented in the NdkSupport library, which is loaded when the
 * class is first initialized. Serial, TCP client and UDP each have an Open that takes a Long, plus
 * Close, SendBuffer, RecvBuffer and Ioflush that take a long ifd. CommTransport.recv uses
 * SetIntegerValue to report a length through its Integer argument, and the remaining calls take no
 * handle.
 */
package com.milerio.transport;

public class NdkSupport {
	static {
		// If the library cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError and the
		// class fails to initialize, so no method here can be used.
		System.loadLibrary( "NdkSupport");
	}
	
	public static native int COMOpen(String comName, int boadt, String frame, Long iFd);
	public static native int COMClose(long ifd);
	public static native int COMSendBuffer(long ifd, byte[] data, int offset, int len);
	public static native int COMRecvBuffer(long ifd, byte[] data, int len);
	public static native int COMIoflush(long ifd);
	/**
	 * CommTransport computes its frame CRC in Java with cal_crc16 rather than calling this method.
	 */
	public static native int CalCRC16(byte[] data,int offset,int len);
	
	public static native void SetLongValue(Long target, long val);
	public static native void SetIntegerValue(Integer target, int val);
	public static native void SetByteValue(Byte target, byte val);
	
	public static native int TCPClientOpen(String ip, int port, Long iFd);
	public static native int TCPClientClose(long ifd);
	public static native int TCPClientSendBuffer(long ifd, byte[] data, int offset, int len);
	public static native int TCPClientRecvBuffer(long ifd, byte[] data, int len);
	public static native int TCPClientIoflush(long ifd);
	
	public static native int UDPOpen(String ip, int port, Long iFd);
	public static native int UDPClose(long ifd);
	public static native int UDPSendBuffer(long ifd, byte[] data, int offset, int len);
	public static native int UDPRecvBuffer(long ifd, byte[] data, int len);
	public static native int UDPIoflush(long ifd);
	
	public static native int AH2208Init();
	public static native int AH2208UnInit();
	public static native int AH22xxInit(int mode);
	public static native int AH22xxUnInit();

	public static native int M201ModuleInit();
	public static native int M201ModuleUnInit();

	public static native int LoadLid(String lidFile);
	public static native int UnLoadLid(String lidFile);

	public static native int rfidPowerOn();
	public static native int rfidPowerOff();
	
	//外接3v3电源
	public static native int ex3v3PowerOn();
	public static native int ex3v3PowerOff();
}
