/*
 * Finds devices on the local network by sending repeated discovery queries over both a broadcast
 * socket and a multicast socket, and it can also push a new IP, mask and gateway to one device.
 * RDRDISCV_Open must run before the other calls, because it creates the two sockets that every
 * later call reads from the static fields. RDRDISCV_StartSearch starts four worker threads, a
 * sender and a receiver for each transport, which run while runThrd is true. Each receiver decodes
 * replies into MAC and dotted-quad strings and passes them to the registered callback.
 * RDRDISCV_StopSearch clears the flag and waits for the four threads to finish.
 */
package com.milerio.discoverdevice;

import android.util.Log;

public class ReaderDiscover {
    /**
     * Shared by all four worker threads and RDRDISCV_SetNewIp. Every use checks it for null, so if
     * no handler is set, found devices and set-IP results are dropped.
     */
    private static READER_DISCOVER_CALLBACK m_cb = null;

    static BrodcastSocket brodcastSocket = null;
    static MultiSocket multiSocket = null;

    /**
     * Default group and port that queries are sent to. Replies are read from the separate group
     * and port below.
     */
    final static String MULCAST_SEND_IP = "230.57.90.165";
    final static int MULCAST_SEND_PORT = 9800;

    final static String MULCAST_RECV_IP = "230.57.80.160";
    final static int MULCAST_RECV_PORT = 9801;

    static Thread thrdSendBrodcast;
    static Thread thrdSendMulticast;
    static Thread thrdRecvBrodcast;
    static Thread thrdRecvMulticast;

    /**
     * Volatile so the worker loops see the false written by RDRDISCV_StopSearch on their next
     * check.
     */
    static volatile boolean runThrd = false;

    /**
     * Creates both sockets and opens them. It returns 0 whatever the Open calls do, so the return
     * value does not report success.
     */
    public static int RDRDISCV_Open() {

        brodcastSocket = new BrodcastSocket();
        brodcastSocket.Open();

        multiSocket = new MultiSocket();
        // The milerio.discover.* system properties can point both groups at another address.
        multiSocket.Open(System.getProperty("milerio.discover.sendIp", MULCAST_SEND_IP), Integer.getInteger("milerio.discover.sendPort", MULCAST_SEND_PORT),
                System.getProperty("milerio.discover.recvIp", MULCAST_RECV_IP), Integer.getInteger("milerio.discover.recvPort", MULCAST_RECV_PORT));

        return 0;
    }

    /**
     * Requires a prior RDRDISCV_Open. Before that, both socket fields are null and this call
     * throws NullPointerException.
     */
    public static int RDRDISCV_Close() {

        brodcastSocket.DisConnect();
        multiSocket.DisConnect();
        return 0;
    }

    /**
     * Set this before starting a search, since the receive threads read m_cb each time a reply
     * passes the checks.
     */
    public static int RDRDISCV_SetEventHandler(READER_DISCOVER_CALLBACK cb) {
        m_cb = cb;
        return 0;
    }

    public static int RDRDISCV_StartSearch() {


        return InitThrd();
    }


    /**
     * Every call makes and starts four new threads and overwrites the thread fields. Only the
     * latest set is joined by RDRDISCV_StopSearch.
     */
    private static int InitThrd() {

        runThrd = true;
        thrdSendBrodcast = new Thread(new Runnable() {

            public void run() {

                while (runThrd) {
                    // Sends the same command-1 packet every 1000 ms until the flag is cleared. An
                    // interrupt only cuts one sleep short.
                    byte[] dataToSend = brodcastSocket.BuildCommandBuff((byte) 1, null);
                    brodcastSocket.Send(dataToSend, 0, dataToSend.length);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("thrdSendBrodcast", "quit");
            }
        });


        thrdRecvBrodcast = new Thread(new Runnable() {

            @Override
            public void run() {
                while (runThrd) {
                    byte[] buff = new byte[512];
                    int len = brodcastSocket.Receive(buff, 512);
                    // A reply is decoded only if it is longer than the header, carries the
                    // discovery identifier, and has at least HDR_LEN + 20 bytes, so the last
                    // gateway byte at HDR_LEN + 19 lies inside the received data.
                    if (len > BrodcastSocket.HDR_LEN) {
                        if (BrodcastSocket.CheckEqual(BrodcastSocket.DISC_NAME_IDENTIFIER, buff) &&
                                len >= BrodcastSocket.HDR_LEN + 20) {

                            // The last header byte must be 2 to mark a device reply. Other values
                            // are ignored.
                            if (buff[BrodcastSocket.HDR_LEN - 1] == 2) {
                                // payload after the header: mac (6), 2 skipped bytes, ip (4), mask (4), gateway (4)
                                String mac = String.format("%02x-%02x-%02x-%02x-%02x-%02x",
                                        BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN]), BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN + 1]),
                                        BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN + 2]), BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN + 3]),
                                        BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN + 4]), BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN + 5]));

                                // The sign of each byte is fixed before formatting. For example,
                                // the byte -64 becomes 192, so an address prints as 192.168.x.x
                                // and not with negative parts.
                                String ip = String.format("%d.%d.%d.%d", BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN + 8]), BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN + 9]),
                                        BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN + 10]), BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN + 11]));
                                String mask = String.format("%d.%d.%d.%d", BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN + 12]), BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN + 13]),
                                        BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN + 14]), BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN + 15]));

                                String gw = String.format("%d.%d.%d.%d", BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN + 16]), BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN + 17]),
                                        BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN + 18]), BytetoUnsignedInt(buff[BrodcastSocket.HDR_LEN + 19]));

                                if (m_cb != null)
                                    m_cb.NewDeviceFind(mac, ip, mask, gw);
                            }
                        }
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                Log.d("thrdRecvBrodcast", "quit");
            }
        });


        thrdSendMulticast = new Thread(new Runnable() {

            @Override
            public void run() {
                while (runThrd) {

                    // The counter goes up before each query, and that new id is put into the
                    // packet. The receiver reads the same field, so replies are checked against
                    // the latest query's id.
                    multiSocket.multicast_id++;
                    byte[] buffTowrite = multiSocket.GetMulticastCommandBuff(multiSocket.multicast_id, MultiSocket.MULTICAST_QUERY, null, 0);
                    multiSocket.Send(buffTowrite, 0, buffTowrite.length);
                    Log.d("Test", "Send" + multiSocket.multicast_id);
                    try {
                        // Multicast queries go out at a quarter of the broadcast rate.
                        Thread.sleep(4000);//4秒延时
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("thrdSendMulticast", "quit");
            }
        });


        thrdRecvMulticast = new Thread(new Runnable() {

            @Override
            public void run() {
                while (runThrd) {

                    byte[] buff = new byte[512];
                    int recvlen = multiSocket.Receive(buff, buff.length);

                    if (recvlen > 0) {
                        byte[] pack = new byte[512];
                        Log.d("Test", "Recv" + multiSocket.multicast_id);
                        // AnalysisMulticastRecv fills pack from the reply only when it returns
                        // true. The reply is checked against the current id and the query command.
                        if (multiSocket.AnalysisMulticastRecv(multiSocket.multicast_id, MultiSocket.MULTICAST_QUERY, buff, recvlen, pack)) {

                            if (pack.length > 18) {
                                byte[] mac = new byte[6];
                                byte[] ip = new byte[4];
                                byte[] mask = new byte[4];
                                byte[] gw = new byte[4];
                                int t_index = 0;

                                // In the multicast payload the fields sit back to back with no
                                // gap: MAC at 0–5, IP at 6–9, mask at 10–13 and gateway at 14–17.
                                // This leaves t_index at 18. It differs from the broadcast layout,
                                // which has two unused bytes after the MAC.
                                System.arraycopy(pack, t_index, mac, 0, 6);
                                t_index += 6;
                                System.arraycopy(pack, t_index, ip, 0, 4);
                                t_index += 4;
                                System.arraycopy(pack, t_index, mask, 0, 4);
                                t_index += 4;
                                System.arraycopy(pack, t_index, gw, 0, 4);
                                t_index += 4;

                                if (m_cb != null) {
                                    String macstr = String.format("%02x-%02x-%02x-%02x-%02x-%02x",
                                            mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
                                    String ipstr = String.format("%d.%d.%d.%d", BytetoUnsignedInt(ip[0]), BytetoUnsignedInt(ip[1]), BytetoUnsignedInt(ip[2]), BytetoUnsignedInt(ip[3]));
                                    String maskstr = String.format("%d.%d.%d.%d", BytetoUnsignedInt(mask[0]), BytetoUnsignedInt(mask[1]), BytetoUnsignedInt(mask[2]), BytetoUnsignedInt(mask[3]));
                                    String gwstr = String.format("%d.%d.%d.%d", BytetoUnsignedInt(gw[0]), BytetoUnsignedInt(gw[1]), BytetoUnsignedInt(gw[2]), BytetoUnsignedInt(gw[3]));
                                    m_cb.NewDeviceFind(macstr, ipstr, maskstr, gwstr);
                                    Log.d("thrdRecvMulticast", "mac:" + macstr + " ip" + ipstr);

                                }//m_cb
                            }//pack = mac_ip_mask_gw

                        }
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                Log.d("thrdRecvMulticast", "quit");
            }
        });

        thrdSendBrodcast.start();
        thrdRecvBrodcast.start();
        thrdSendMulticast.start();
        thrdRecvMulticast.start();

        return 0;
    }


    /**
     * Requires a prior RDRDISCV_StartSearch, because the thread fields are null until then. Each
     * join waits for the thread's current loop pass to finish, and for the multicast sender that
     * pass includes a sleep of up to 4000 ms. The sockets stay open, so a search can be started
     * again.
     */
    public static int RDRDISCV_StopSearch() {
        runThrd = false;
        try {
            Log.d("RDRDISCV_StopSearch", "call");
            if (thrdSendBrodcast.isAlive())
                thrdSendBrodcast.join();
            if (thrdRecvBrodcast.isAlive())
                thrdRecvBrodcast.join();
            if (thrdSendMulticast.isAlive())
                thrdSendMulticast.join();
            if (thrdRecvMulticast.isAlive())
                thrdRecvMulticast.join();
            Log.d("RDRDISCV_StopSearch", "finished");

        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        return 0;
    }

    public static int RDRDISCV_SetNewIp(String dest_mac, String dest_ip, String new_ip, String new_mask, String new_gw) {
        Log.d("RDRDISCV_SetNewIp", "call");
        // Eight bytes are allocated, but a normal six-part MAC fills only the first six, and the
        // last two stay zero. A string with more than eight parts throws
        // ArrayIndexOutOfBoundsException. A part that is not hex throws NumberFormatException
        // before anything is sent.
        byte[] mac = new byte[8];
        byte[] destip = new byte[4];
        byte[] newip = new byte[4];
        byte[] mask = new byte[4];
        byte[] gw = new byte[4];

        String[] macstr = dest_mac.split("-");
        for (int i = 0; i < macstr.length; i++)
            mac[i] = (byte) Integer.parseInt(macstr[i], 16);


        String[] ipstr = dest_ip.split("\\.");
        // Each part is parsed in decimal and cut to a byte, so "200" is stored as -56, which is
        // the same bit pattern. An address with more than four parts throws
        // ArrayIndexOutOfBoundsException. One with fewer parts leaves the trailing bytes as 0.
        for (int i = 0; i < ipstr.length; i++)
            destip[i] = (byte) Integer.parseInt(ipstr[i], 10);


        ipstr = new_ip.split("\\.");
        for (int i = 0; i < ipstr.length; i++)
            newip[i] = (byte) Integer.parseInt(ipstr[i], 10);


        String[] maskstr = new_mask.split("\\.");
        for (int i = 0; i < maskstr.length; i++)
            mask[i] = (byte) Integer.parseInt(maskstr[i], 10);

        String[] gwstr = new_gw.split("\\.");
        for (int i = 0; i < gwstr.length; i++)
            gw[i] = (byte) Integer.parseInt(gwstr[i], 10);

        boolean broadcastOk = false;
        boolean multicastOk = false;

        // The request is sent over both transports. A transport whose socket was never opened is
        // skipped and counts as failed.
        if (brodcastSocket != null)
            broadcastOk = brodcastSocket.SetIp(mac, destip, newip, mask, gw, m_cb);

        if (multiSocket != null)
            multicastOk = multiSocket.SetIp(mac, destip, newip, mask, gw, m_cb);

        // Exactly one result reaches the callback: true if either transport reported success, and
        // false only if both failed. The method itself always returns 0.
        if (broadcastOk || multicastOk) {
            if (m_cb != null)
                m_cb.NewIPSetResult(true);
        } else {

            if (m_cb != null)
                m_cb.NewIPSetResult(false);
        }


        return 0;
    }

    /**
     * Always returns 0 without reading anything. Found devices reach the caller only through
     * NewDeviceFind.
     */
    public static int RDRDISCV_GetReaderFoundEventData() {
        return 0;
    }

    /**
     * Adds 256 to negative bytes to map the range -128..-1 onto 128..255. For example, -1 becomes
     * 255, and values from 0 to 127 are returned unchanged.
     */
    public static int BytetoUnsignedInt(byte t) {
        if (t < 0)
            return t + 256;
        else
            return t;
    }
}
