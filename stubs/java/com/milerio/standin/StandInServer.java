/*
 * Stand-in for the reader device (not part of the library): it plays a reader on 127.0.0.1 (TCP)
 * or on any byte stream (pty, FTDI, USB, Bluetooth), framing as CommTransport does: SOF 0x05, LEN
 * (4 + payload length), ADDR, payload, CRC-16 (preset 0xFFFF, reflected poly 0x8408, over LEN to
 * the payload's end, low byte first). Each request's payload goes to a DeviceProtocol, and every
 * reply payload is framed with the request's address.
 */
package com.milerio.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class StandInServer {
	private final DeviceProtocol m_protocol;
	private final ServerSocket m_server;

	public StandInServer(DeviceProtocol p) throws IOException {
		m_protocol = p;
		m_server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::AcceptLoop, "standin-accept");
		t.setDaemon(true);
		t.start();
	}

	public int GetPort() {
		return m_server.getLocalPort();
	}

	public void close() {
		try {
			m_server.close();
		} catch (IOException e) {
		}
	}

	private void AcceptLoop() {
		while (!m_server.isClosed()) {
			final Socket s;
			try {
				s = m_server.accept();
			} catch (IOException e) {
				return;
			}
			Thread t = new Thread(() -> {
				try (Socket c = s) {
					c.setTcpNoDelay(true);
					Serve(c.getInputStream(), c.getOutputStream());
				} catch (IOException e) {
				}
			}, "standin-conn");
			t.setDaemon(true);
			t.start();
		}
	}

	/** Serves one stream link until its end (or an I/O error). */
	public void Serve(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[0];
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) >= 0) {
			if (n == 0)
				continue;
			buf = Arrays.copyOf(buf, buf.length + n);
			System.arraycopy(chunk, 0, buf, buf.length - n, n);
			buf = Drain(buf, out);
		}
	}

	/** Answers every whole frame in buf; returns the bytes that must wait for more input. */
	private byte[] Drain(byte[] buf, OutputStream out) throws IOException {
		while (true) {
			int candidate = -1;
			int found = -1;
			for (int i = 0; i < buf.length; i++) {
				if (buf[i] != 0x05)
					continue;
				if (i + 1 >= buf.length) {
					if (candidate == -1)
						candidate = i;
					break;
				}
				int len = buf[i + 1] & 0xFF;
				if (len < 4)
					continue;
				if (buf.length - i < len + 1) {
					if (candidate == -1)
						candidate = i;
					continue;
				}
				int crc = Crc16(buf, i + 1, len - 2);
				int got = (buf[i + len - 1] & 0xFF) | ((buf[i + len] & 0xFF) << 8);
				if (crc == got) {
					found = i;
					break;
				}
			}
			if (found == -1)
				return candidate == -1 ? new byte[0] : Arrays.copyOfRange(buf, candidate, buf.length);
			int len = buf[found + 1] & 0xFF;
			byte addr = buf[found + 2];
			byte[] payload = Arrays.copyOfRange(buf, found + 3, found + len - 1);
			buf = Arrays.copyOfRange(buf, found + len + 1, buf.length);
			List<byte[]> replies;
			synchronized (m_protocol) {
				replies = m_protocol.Handle(payload);
			}
			if (replies == null)
				continue;
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			for (byte[] r : replies)
				bo.write(Frame(addr, r));
			out.write(bo.toByteArray());
			out.flush();
		}
	}

	public static byte[] Frame(byte addr, byte[] payload) {
		byte[] f = new byte[payload.length + 5];
		f[0] = 0x05;
		f[1] = (byte) (4 + payload.length);
		f[2] = addr;
		System.arraycopy(payload, 0, f, 3, payload.length);
		int crc = Crc16(f, 1, payload.length + 2);
		f[f.length - 2] = (byte) crc;
		f[f.length - 1] = (byte) (crc >> 8);
		return f;
	}

	private static int Crc16(byte[] data, int off, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= data[off + i] & 0xFF;
			for (int j = 0; j < 8; j++)
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
		}
		return crc;
	}
}
