package com.milerio.transport;

public class NdkSupport {
    static {
        // Loading this class loads the native library; if it is missing, the first use throws
        // UnsatisfiedLinkError.
        System.loadLibrary("NdkSupport");
    }

    //  uart op
    public static native int COMOpen(String sPath, int baud, String sFrame, Long handle);
    public static native int COMClose(long handle);
    public static native int COMSendBuffer(long handle, byte[] buffer, int offset, int len);
    public static native int COMRecvBuffer(long handle, byte[] buffer, int len);
    public static native int COMIoflush(long handle);

    public static native int CalCRC16(byte[] data, int offset, int len);
    public static native void SetLongValue(Long ref, long value);
    /**
     * These setters write results back into boxed objects passed as out-parameters, such as the
     * len argument of CommTransport.recv.
     */
    public static native void SetIntegerValue(Integer ref, int value);
    public static native void SetByteValue(Byte ref, byte value);

    //  socket op
    public static native int TCPClientOpen(String remoteIp, int remotePort, Long handle);
    public static native int TCPClientClose(long handle);
    public static native int TCPClientSendBuffer(long handle, byte[] buffer, int offset, int len);
    public static native int TCPClientRecvBuffer(long handle, byte[] buffer, int len);
    public static native int TCPClientIoflush(long handle);

    public static native int M201ModuleInit();
    public static native int M201ModuleUnInit();
}
