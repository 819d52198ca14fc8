/*
 * Stand-in for network readers answering discovery (com.milerio.discoverdevice.ReaderDiscover);
 * not part of the library. Each simulated reader keeps its own mac, ip, mask and gateway,
 * answers the broadcast and the multicast query with them and takes a new address from the
 * set-IP command addressed to its mac. It listens on 127.0.0.1 on two free ports (broadcast
 * channel, multicast send group); search answers on the multicast channel go to the receive
 * group address and port given to the constructor, every other answer to the sender.
 */
package com.milerio.standin;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryResponder implements Closeable {
	// The readers' own copy of the discovery packet layout.
	static final byte[] IDENT = { 'R', 'D', 'R', 'D', 'I', 'S', 'C', 'V' };
	static final int BC_HDR = IDENT.length + 1; // identifier, type
	static final int MC_HDR = IDENT.length + 4; // identifier, id, command, data length (2)

	static class Reader {
		byte[] m_mac = new byte[6];
		byte[] m_ip = new byte[4];
		byte[] m_mask = new byte[4];
		byte[] m_gw = new byte[4];
	}

	private final List<Reader> m_readers = new CopyOnWriteArrayList<>();
	private final SocketAddress m_group;
	private final DatagramSocket m_brodcast;
	private final DatagramSocket m_multi;

	public DiscoveryResponder(String groupIp, int groupPort) throws Exception {
		m_group = new InetSocketAddress(groupIp, groupPort);
		m_brodcast = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		m_multi = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Start(m_brodcast, false);
		Start(m_multi, true);
	}

	public int GetBrodcastPort() {
		return m_brodcast.getLocalPort();
	}

	public int GetMulticastPort() {
		return m_multi.getLocalPort();
	}

	/** Adds a reader; mac as "02-00-00-00-00-01", the others dotted decimal. */
	public void AddReader(String mac, String ip, String mask, String gw) {
		Reader r = new Reader();
		String[] parts = mac.split("-");
		for (int i = 0; i < 6; i++)
			r.m_mac[i] = (byte) Integer.parseInt(parts[i], 16);
		Dotted(ip, r.m_ip);
		Dotted(mask, r.m_mask);
		Dotted(gw, r.m_gw);
		m_readers.add(r);
	}

	static void Dotted(String s, byte[] out) {
		String[] parts = s.split("\\.");
		for (int i = 0; i < 4; i++)
			out[i] = (byte) Integer.parseInt(parts[i]);
	}

	@Override
	public void close() {
		m_brodcast.close();
		m_multi.close();
	}

	private void Start(DatagramSocket s, boolean multicast) throws Exception {
		s.setSoTimeout(200);
		Thread t = new Thread(() -> {
			byte[] buf = new byte[512];
			while (!s.isClosed()) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
					if (p.getLength() >= (multicast ? MC_HDR : BC_HDR) && IsIdent(buf)) {
						if (multicast)
							HandleMulticast(s, buf, p.getLength(), p.getSocketAddress());
						else
							HandleBrodcast(s, buf, p.getLength(), p.getSocketAddress());
					}
				} catch (SocketTimeoutException e) {
					// poll the closed state
				} catch (Exception e) {
					break;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static boolean IsIdent(byte[] buf) {
		for (int i = 0; i < IDENT.length; i++) {
			if (buf[i] != IDENT[i])
				return false;
		}
		return true;
	}

	// type 1 query -> type 2 per reader: mac[6], 2 unused, ip, mask, gw;
	// type 3 set-IP (mac[8] destip newip mask gw) -> type 4: mac[8], status 0, from the reader with that mac.
	private synchronized void HandleBrodcast(DatagramSocket s, byte[] buf, int len, SocketAddress from) throws Exception {
		byte type = buf[BC_HDR - 1];
		if (type == 1) {
			for (Reader r : m_readers) {
				byte[] out = Header(BC_HDR, 20);
				out[BC_HDR - 1] = 2;
				System.arraycopy(r.m_mac, 0, out, BC_HDR, 6);
				System.arraycopy(r.m_ip, 0, out, BC_HDR + 8, 4);
				System.arraycopy(r.m_mask, 0, out, BC_HDR + 12, 4);
				System.arraycopy(r.m_gw, 0, out, BC_HDR + 16, 4);
				s.send(new DatagramPacket(out, out.length, from));
			}
		} else if (type == 3 && len >= BC_HDR + 24 && TakeNewIp(buf, BC_HDR)) {
			byte[] out = Header(BC_HDR, 9);
			out[BC_HDR - 1] = 4;
			System.arraycopy(buf, BC_HDR, out, BC_HDR, 8);
			s.send(new DatagramPacket(out, out.length, from));
		}
	}

	// command 1 query -> 0x81 per reader to the group: mac[6] ip mask gw;
	// command 3 set-IP -> 0x83 to the sender: mac[8], status 0. The id is echoed.
	private synchronized void HandleMulticast(DatagramSocket s, byte[] buf, int len, SocketAddress from) throws Exception {
		byte id = buf[IDENT.length];
		byte cmd = buf[IDENT.length + 1];
		int dataLen = (buf[IDENT.length + 2] & 0xFF) | (buf[IDENT.length + 3] & 0xFF) << 8;
		if (cmd == 1) {
			for (Reader r : m_readers) {
				byte[] out = McHeader(id, (byte) 0x81, 18);
				System.arraycopy(r.m_mac, 0, out, MC_HDR, 6);
				System.arraycopy(r.m_ip, 0, out, MC_HDR + 6, 4);
				System.arraycopy(r.m_mask, 0, out, MC_HDR + 10, 4);
				System.arraycopy(r.m_gw, 0, out, MC_HDR + 14, 4);
				s.send(new DatagramPacket(out, out.length, m_group));
			}
		} else if (cmd == 3 && dataLen >= 24 && len >= MC_HDR + dataLen && TakeNewIp(buf, MC_HDR)) {
			byte[] out = McHeader(id, (byte) 0x83, 9);
			System.arraycopy(buf, MC_HDR, out, MC_HDR, 8);
			s.send(new DatagramPacket(out, out.length, from));
		}
	}

	static byte[] Header(int hdrLen, int dataLen) {
		byte[] out = new byte[hdrLen + dataLen];
		System.arraycopy(IDENT, 0, out, 0, IDENT.length);
		return out;
	}

	static byte[] McHeader(byte id, byte cmd, int dataLen) {
		byte[] out = Header(MC_HDR, dataLen);
		out[IDENT.length] = id;
		out[IDENT.length + 1] = cmd;
		out[IDENT.length + 2] = (byte) dataLen;
		return out;
	}

	/** Set-IP data at off: mac[8] destip[4] newip[4] mask[4] gw[4]; false when no reader has the mac. */
	private boolean TakeNewIp(byte[] buf, int off) {
		for (Reader r : m_readers) {
			boolean same = true;
			for (int i = 0; i < 6; i++)
				same &= r.m_mac[i] == buf[off + i];
			if (same) {
				System.arraycopy(buf, off + 12, r.m_ip, 0, 4);
				System.arraycopy(buf, off + 16, r.m_mask, 0, 4);
				System.arraycopy(buf, off + 20, r.m_gw, 0, 4);
				return true;
			}
		}
		return false;
	}
}
