package com.milerio.discoverdevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Discovery by UDP broadcast. A packet is DISC_NAME_IDENTIFIER, then a type byte (at HDR_LEN-1),
 * then the data of that type:
 * 1 query (no data); 2 reply: mac[8] ip[4] mask[4] gw[4];
 * 3 set-IP: mac[8] destip[4] newip[4] mask[4] gw[4]; 4 set-IP answer: mac[8] status (0 = done).
 * Readers answer to the sender's address and port. The target address and port come from the
 * system properties milerio.discover.broadcastIp and milerio.discover.broadcastPort.
 */
public class BrodcastSocket {
    public final static byte[] DISC_NAME_IDENTIFIER = { 'R', 'D', 'R', 'D', 'I', 'S', 'C', 'V' };
    public final static int HDR_LEN = DISC_NAME_IDENTIFIER.length + 1;

    final static String BRODCAST_IP = "255.255.255.255";
    final static int BRODCAST_PORT = 9802;

    // A receive returns after this many milliseconds so that a search can stop.
    final static int RECV_TIMEOUT = 200;
    // SetIp waits this long for the reader's answer.
    final static int SETIP_TIMEOUT = 1000;

    private DatagramSocket m_socket = null;
    private InetAddress m_target = null;
    private int m_port;

    public int Open() {
        try {
            m_target = InetAddress.getByName(System.getProperty("milerio.discover.broadcastIp", BRODCAST_IP));
            m_port = Integer.getInteger("milerio.discover.broadcastPort", BRODCAST_PORT);
            m_socket = OpenSocket(RECV_TIMEOUT);
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    private static DatagramSocket OpenSocket(int timeout) throws Exception {
        DatagramSocket s = new DatagramSocket();
        s.setBroadcast(true);
        s.setSoTimeout(timeout);
        return s;
    }

    public int DisConnect() {
        if (m_socket != null)
            m_socket.close();
        return 0;
    }

    public byte[] BuildCommandBuff(byte type, byte[] data) {
        byte[] buff = new byte[HDR_LEN + (data == null ? 0 : data.length)];
        System.arraycopy(DISC_NAME_IDENTIFIER, 0, buff, 0, DISC_NAME_IDENTIFIER.length);
        buff[HDR_LEN - 1] = type;
        if (data != null)
            System.arraycopy(data, 0, buff, HDR_LEN, data.length);
        return buff;
    }

    public int Send(byte[] buffer, int offset, int count) {
        try {
            m_socket.send(new DatagramPacket(buffer, offset, count, m_target, m_port));
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /** Returns the datagram's length, 0 when none came within RECV_TIMEOUT, -1 on an error. */
    public int Receive(byte[] buff, int maxLen) {
        return Receive(m_socket, buff, maxLen);
    }

    static int Receive(DatagramSocket s, byte[] buff, int maxLen) {
        DatagramPacket p = new DatagramPacket(buff, maxLen);
        try {
            s.receive(p);
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (Exception e) {
            return -1;
        }
        return p.getLength();
    }

    public static boolean CheckEqual(byte[] ident, byte[] buf) {
        if (buf.length < ident.length)
            return false;
        for (int i = 0; i < ident.length; i++) {
            if (buf[i] != ident[i])
                return false;
        }
        return true;
    }

    /** Set-IP data: mac[8] destip[4] newip[4] mask[4] gw[4]. */
    static byte[] SetIpData(byte[] mac, byte[] destip, byte[] newip, byte[] mask, byte[] gw) {
        byte[] data = new byte[24];
        System.arraycopy(mac, 0, data, 0, 8);
        System.arraycopy(destip, 0, data, 8, 4);
        System.arraycopy(newip, 0, data, 12, 4);
        System.arraycopy(mask, 0, data, 16, 4);
        System.arraycopy(gw, 0, data, 20, 4);
        return data;
    }

    /**
     * Sends the set-IP command and waits for the answer of the reader with that mac, on a socket of
     * its own so that a running search does not take the answer. True when the reader took the new
     * address. ReaderDiscover reports the result, so cb is not called here.
     */
    public boolean SetIp(byte[] mac, byte[] destip, byte[] newip, byte[] mask, byte[] gw, READER_DISCOVER_CALLBACK cb) {
        DatagramSocket s = null;
        try {
            s = OpenSocket(RECV_TIMEOUT);
            byte[] req = BuildCommandBuff((byte) 3, SetIpData(mac, destip, newip, mask, gw));
            s.send(new DatagramPacket(req, req.length, m_target, m_port));
            long end = System.currentTimeMillis() + SETIP_TIMEOUT;
            byte[] buff = new byte[512];
            while (System.currentTimeMillis() < end) {
                int len = Receive(s, buff, buff.length);
                if (len >= HDR_LEN + 9 && CheckEqual(DISC_NAME_IDENTIFIER, buff) && buff[HDR_LEN - 1] == 4
                        && SameMac(mac, buff, HDR_LEN))
                    return buff[HDR_LEN + 8] == 0;
                if (len < 0)
                    break;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (s != null)
                s.close();
        }
        return false;
    }

    static boolean SameMac(byte[] mac, byte[] buf, int off) {
        for (int i = 0; i < 8; i++) {
            if (buf[off + i] != mac[i])
                return false;
        }
        return true;
    }
}
