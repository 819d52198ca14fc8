package com.milerio.discoverdevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

/**
 * Discovery by multicast. A packet is BrodcastSocket.DISC_NAME_IDENTIFIER, id, command, data
 * length (2 bytes, low byte first), data. A reader answers with the same id and the command
 * with bit 7 set. Queries go to the send group; the answers to MULTICAST_QUERY (mac[6] ip[4]
 * mask[4] gw[4]) go to the receive group and port, the answer to MULTICAST_SETIP (mac[8] status,
 * 0 = done) to the sender. A receive group that is not a multicast address is used as a plain
 * address and port.
 */
public class MultiSocket {
    public final static byte MULTICAST_QUERY = 1;
    public final static byte MULTICAST_SETIP = 3;
    final static int HDR_LEN = BrodcastSocket.DISC_NAME_IDENTIFIER.length + 4;

    // Bumped before every query; the receive thread reads it, so it is volatile.
    public volatile byte multicast_id = 0;

    private MulticastSocket m_socket = null;
    private InetAddress m_sendAddr = null;
    private int m_sendPort;

    public int Open(String sendIp, int sendPort, String recvIp, int recvPort) {
        try {
            m_sendAddr = InetAddress.getByName(sendIp);
            m_sendPort = sendPort;
            InetAddress group = InetAddress.getByName(recvIp);
            m_socket = new MulticastSocket(null);
            m_socket.setReuseAddress(true);
            m_socket.bind(new InetSocketAddress(recvPort));
            m_socket.setSoTimeout(BrodcastSocket.RECV_TIMEOUT);
            if (group.isMulticastAddress())
                m_socket.joinGroup(group);
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    public int DisConnect() {
        if (m_socket != null)
            m_socket.close();
        return 0;
    }

    public byte[] GetMulticastCommandBuff(byte id, byte cmd, byte[] data, int dataLen) {
        int idLen = BrodcastSocket.DISC_NAME_IDENTIFIER.length;
        byte[] buff = new byte[HDR_LEN + dataLen];
        System.arraycopy(BrodcastSocket.DISC_NAME_IDENTIFIER, 0, buff, 0, idLen);
        buff[idLen] = id;
        buff[idLen + 1] = cmd;
        buff[idLen + 2] = (byte) dataLen;
        buff[idLen + 3] = (byte) (dataLen >> 8);
        if (data != null)
            System.arraycopy(data, 0, buff, HDR_LEN, dataLen);
        return buff;
    }

    public int Send(byte[] buffer, int offset, int count) {
        try {
            m_socket.send(new DatagramPacket(buffer, offset, count, m_sendAddr, m_sendPort));
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /** Returns the datagram's length, 0 when none came in time, -1 on an error. */
    public int Receive(byte[] buff, int maxLen) {
        return BrodcastSocket.Receive(m_socket, buff, maxLen);
    }

    /**
     * True when in[0..inLen) is the answer to cmd with this id; its data goes to out[0..]. An
     * answer to MULTICAST_QUERY must carry at least mac, ip, mask and gateway (18 bytes), one to
     * MULTICAST_SETIP mac and status (9 bytes).
     */
    public boolean AnalysisMulticastRecv(byte id, byte cmd, byte[] in, int inLen, byte[] out) {
        int idLen = BrodcastSocket.DISC_NAME_IDENTIFIER.length;
        if (inLen < HDR_LEN || !BrodcastSocket.CheckEqual(BrodcastSocket.DISC_NAME_IDENTIFIER, in))
            return false;
        if (in[idLen] != id || in[idLen + 1] != (byte) (cmd | 0x80))
            return false;
        int dataLen = (in[idLen + 2] & 0xFF) | (in[idLen + 3] & 0xFF) << 8;
        if (HDR_LEN + dataLen > inLen || dataLen > out.length || dataLen < (cmd == MULTICAST_QUERY ? 18 : 9))
            return false;
        System.arraycopy(in, HDR_LEN, out, 0, dataLen);
        return true;
    }

    /**
     * Sends the set-IP command to the send group and waits for the answer of the reader with that
     * mac, on a socket of its own. True when the reader took the new address. cb is not called here.
     */
    public boolean SetIp(byte[] mac, byte[] destip, byte[] newip, byte[] mask, byte[] gw, READER_DISCOVER_CALLBACK cb) {
        DatagramSocket s = null;
        try {
            s = new DatagramSocket();
            s.setSoTimeout(BrodcastSocket.RECV_TIMEOUT);
            byte id = multicast_id;
            byte[] data = BrodcastSocket.SetIpData(mac, destip, newip, mask, gw);
            byte[] req = GetMulticastCommandBuff(id, MULTICAST_SETIP, data, data.length);
            s.send(new DatagramPacket(req, req.length, m_sendAddr, m_sendPort));
            long end = System.currentTimeMillis() + BrodcastSocket.SETIP_TIMEOUT;
            byte[] buff = new byte[512];
            byte[] pack = new byte[512];
            while (System.currentTimeMillis() < end) {
                int len = BrodcastSocket.Receive(s, buff, buff.length);
                if (AnalysisMulticastRecv(id, MULTICAST_SETIP, buff, len, pack) && BrodcastSocket.SameMac(mac, pack, 0))
                    return pack[8] == 0;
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
}
