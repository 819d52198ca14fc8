package com.milerio.transport;

import static org.junit.Assert.*;

import com.milerio.standin.Iso15693SimTag;
import com.milerio.standin.M201Device;
import com.milerio.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CommTransportTest {
	/**
	 * This request payload asks for device info; the reply payload starts with these two bytes,
	 * then 0x00.
	 */
	private static final byte[] INFO = { 0x01, 0x00 };
	private final CommTransport m_ct = new CommTransport();
	private StandInServer m_dev;
	private ServerSocket m_server;
	private Socket m_peer;
	private Process m_socat;

	@After
	public void Close() throws IOException {
		m_ct.disConnect();
		if (m_socat != null) m_socat.destroy();
		if (m_dev != null) m_dev.close();
		if (m_peer != null) m_peer.close();
		if (m_server != null) m_server.close();
	}

	/** recv, repeated while it gives 0, for at most 3 s; a fresh len box each time, as recv writes it. */
	private int Recv(byte[] buf, int len) {
		long end = System.currentTimeMillis() + 3000;
		int n;
		// recv returns 0 while no whole frame is buffered; any other value, data length or error,
		// ends the loop.
		while ((n = m_ct.recv(buf, Integer.valueOf(len), 0)) == 0 && System.currentTimeMillis() < end)
			;
		return n;
	}

	private M201Device StartDevice() throws IOException {
		M201Device dev = new M201Device(new ArrayList<Iso15693SimTag>());
		m_dev = new StandInServer(dev);
		return dev;
	}

	private void AssertDeviceInfo(M201Device dev) {
		assertEquals(0, m_ct.send(INFO, INFO.length, 0));
		byte[] buf = new byte[1024];
		assertEquals(13, Recv(buf, buf.length));
		// Product type is sent big-endian in three bytes, so 0x680201 becomes 0x68, 0x02, 0x01; 3
		// + 2 + 3 + 5 makes the 13 bytes.
		byte[] want = { 0x01, 0x00, 0x00, dev.m_version[0], dev.m_version[1], (byte) (dev.m_productType >> 16),
				(byte) (dev.m_productType >> 8), (byte) dev.m_productType, dev.m_serial[0], dev.m_serial[1],
				dev.m_serial[2], dev.m_serial[3], dev.m_serial[4] };
		assertArrayEquals(want, Arrays.copyOf(buf, 13));
	}

	@Test
	public void DeviceInfoOverTcp() throws IOException {
		M201Device dev = StartDevice();
		assertEquals(0, m_ct.connectNetClent("127.0.0.1", m_dev.GetPort()));
		assertEquals(CommTransport.COMMTYPE_TCP, m_ct.getCommType());
		AssertDeviceInfo(dev);
	}

	@Test
	public void DeviceInfoOverCom() throws Exception {
		M201Device dev = StartDevice();
		File tty = new File(Files.createTempDirectory("pty").toFile(), "tty");
		m_socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty, "tcp:127.0.0.1:" + m_dev.GetPort())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Waits up to 100 × 50 ms = 5 s for socat to create the link.
		for (int i = 0; i < 100 && !tty.exists(); i++)
			Thread.sleep(50);
		assertEquals(0, m_ct.connectCom(tty.getPath(), 115200, "8N1", (byte) 0x01));
		assertEquals(CommTransport.COMMTYPE_COM, m_ct.getCommType());
		AssertDeviceInfo(dev);
	}

	/** Connects to a raw server in the test, which then plays the reader byte by byte. */
	private void ConnectRaw() throws IOException {
		// A backlog of 1 lets connectNetClent complete before accept runs, so connect and accept
		// can follow one another on the same thread.
		m_server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		assertEquals(0, m_ct.connectNetClent("127.0.0.1", m_server.getLocalPort()));
		m_peer = m_server.accept();
	}

	private void Write(byte[]... parts) throws IOException {
		// The parts are joined so that all the bytes go out in a single write call.
		byte[] all = new byte[0];
		for (byte[] p : parts) {
			all = Arrays.copyOf(all, all.length + p.length);
			System.arraycopy(p, 0, all, all.length - p.length, p.length);
		}
		m_peer.getOutputStream().write(all);
		m_peer.getOutputStream().flush();
	}

	private static final byte[] A = { 0x01, 0x00, 0x00, 0x05, 0x42 };
	private static final byte[] B = { 0x02, 0x00, 0x00 };

	private void AssertRecv(byte[] want) {
		byte[] buf = new byte[1024];
		assertEquals(want.length, Recv(buf, buf.length));
		assertArrayEquals(want, Arrays.copyOf(buf, want.length));
	}

	@Test
	public void CrcOutAndIn() throws IOException {
		ConnectRaw();
		assertEquals(0, m_ct.send(INFO, INFO.length, 0));
		// The 2-byte INFO payload becomes a 7-byte frame on the wire.
		byte[] sent = new byte[7];
		InputStream in = m_peer.getInputStream();
		for (int n = 0; n < sent.length;)
			n += in.read(sent, n, sent.length - n);
		assertArrayEquals(StandInServer.Frame((byte) 0xFF, INFO), sent);
		byte[] bad = StandInServer.Frame((byte) 0xFF, A);
		// Flipping a bit in the last byte spoils frame A, so recv must skip it and return B, which
		// is sent right after it.
		bad[bad.length - 1] ^= 1;
		Write(bad, StandInServer.Frame((byte) 0xFF, B));
		AssertRecv(B);
	}

	@Test
	public void SplitFrameAfterNoise() throws IOException {
		ConnectRaw();
		byte[] f = StandInServer.Frame((byte) 0xFF, A);
		// Four noise bytes come first, then the first 4 bytes of frame A. Both recv calls return 0
		// because no complete frame is buffered yet; the rest of the frame then completes A.
		Write(new byte[] { 0x11, 0x05, 0x02, 0x22 }, Arrays.copyOf(f, 4));
		byte[] buf = new byte[1024];
		assertEquals(0, m_ct.recv(buf, buf.length, 0));
		assertEquals(0, m_ct.recv(buf, buf.length, 0));
		Write(Arrays.copyOfRange(f, 4, f.length));
		AssertRecv(A);
	}

	@Test
	public void TwoFramesInOneRead() throws IOException {
		ConnectRaw();
		// Both frames arrive in one write, so B must remain buffered after A is returned.
		Write(StandInServer.Frame((byte) 0xFF, A), StandInServer.Frame((byte) 0xFF, B));
		AssertRecv(A);
		AssertRecv(B);
	}

	@Test
	public void FrameForAnotherAddressIsDropped() throws IOException {
		ConnectRaw();
		// With NAD 0x01, the frame addressed to 0x02 is dropped and B is returned; the other tests
		// use 0xFF frames with the default address.
		m_ct.m_remoteAddr.setNad((byte) 0x01);
		Write(StandInServer.Frame((byte) 0x02, A), StandInServer.Frame((byte) 0x01, B));
		AssertRecv(B);
	}

	@Test
	public void ShortBufferGetsTheRestNext() throws IOException {
		ConnectRaw();
		byte[] p = new byte[200];
		for (int i = 0; i < p.length; i++)
			p[i] = (byte) i;
		Write(StandInServer.Frame((byte) 0xFF, p));
		byte[] buf = new byte[150];
		// A 200-byte payload read into a 150-byte buffer returns -12 with the first 150 bytes
		// filled.
		assertEquals(-12, Recv(buf, 150));
		assertArrayEquals(Arrays.copyOf(p, 150), buf);
		// 150 lies outside the cached boxed-Integer range, so this box is not shared; recv writes
		// the remaining count, 50, into it.
		Integer len = 150;
		assertEquals(50, m_ct.recv(buf, len, 0));
		assertEquals(50, len.intValue());
		assertArrayEquals(Arrays.copyOfRange(p, 150, 200), Arrays.copyOf(buf, 50));
	}

	@Test
	public void PeerClosedIsAnError() throws IOException {
		ConnectRaw();
		// Once the peer closes, the transport's reads hit end of stream and recv returns -2.
		m_peer.close();
		assertEquals(-2, Recv(new byte[1024], 1024));
	}
}
