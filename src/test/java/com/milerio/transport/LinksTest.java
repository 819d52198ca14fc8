package com.milerio.transport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.milerio.api.ADReaderInterface;
import com.milerio.api.BluetoothCfg;
import com.milerio.api.ISO15693Interface;
import com.milerio.standin.Iso15693SimTag;
import com.milerio.standin.M201Device;
import com.milerio.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHidConnection.class)
public class LinksTest {
	private ADReaderInterface m_rd = new ADReaderInterface();
	private StandInServer m_dev;

	@After
	public void Close() {
		m_rd.RDR_Close();
		if (m_dev != null)
			m_dev.close();
	}

	private StandInServer Device() throws IOException {
		List<Iso15693SimTag> tags = Arrays.asList(Iso15693SimTag.Sli(1), Iso15693SimTag.Slix(2), Iso15693SimTag.Slix2(3));
		return m_dev = new StandInServer(new M201Device(tags));
	}

	/** Reader info, then an inventory of the stand-in's three tags. */
	private void InfoAndInventory() {
		StringBuffer info = new StringBuffer();
		assertEquals(0, m_rd.RDR_GetReaderInfor(info));
		// The pattern is two lowercase hex bytes joined by a dot, then six and then ten uppercase
		// hex digits, separated by colons, as in "12.ab:680201:0A1B2C3D4E".
		assertTrue(info.toString(), info.toString().matches("[0-9a-f]{2}\\.[0-9a-f]{2}:[0-9A-F]{6}:[0-9A-F]{10}"));
		Object list = ADReaderInterface.RDR_CreateInvenParamSpecList();
		ISO15693Interface.ISO15693_CreateInvenParam(list, (byte) 0, false, (byte) 0, (byte) 0);
		assertEquals(0, m_rd.RDR_TagInventory((byte) 1, null, 0, list));
		assertEquals(3, m_rd.RDR_GetTagReportCount());
	}

	private static UsbDevice Usb(String name, int vid, int pid) {
		// Interface class 3 is HID in USB terms. Both endpoints are interrupt endpoints (attribute
		// 3) of 64 bytes; 0x81 is IN because its top bit is set, and 0x01 is OUT.
		UsbInterface intf = new UsbInterface(0, 0, "hid", 3, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 3, 64, 1), new UsbEndpoint(0x01, 3, 64, 1) });
		UsbConfiguration cfg = new UsbConfiguration(1, "c", 0x80, 50);
		cfg.setInterfaces(new UsbInterface[] { intf });
		// The null proxy fills the serial-reader argument that the builder requires.
		return new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "m", "p", "1.0", new UsbConfiguration[] { cfg }, "sn", false, false,
				false, false, false).build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
	}

	@Test
	public void UsbTpad() throws Exception {
		ShadowHidConnection.s_device = Device();
		Context ctx = RuntimeEnvironment.getApplication();
		UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		// Only this device has both vendor 65534 and product 145; the other two differ in product
		// or in vendor, so enumeration counts one. It is added without permission.
		UsbDevice tpad = Usb("/dev/bus/usb/001/002", 65534, 145);
		shadowOf(um).addOrUpdateUsbDevice(Usb("/dev/bus/usb/001/003", 65534, 146), true);
		shadowOf(um).addOrUpdateUsbDevice(Usb("/dev/bus/usb/001/004", 0x0403, 145), true);
		shadowOf(um).addOrUpdateUsbDevice(tpad, false);
		assertEquals(1, ADReaderInterface.EnumerateUsb(ctx));
		// The description is the UsbDevice's toString; an index past the enumerated count gives an
		// empty string.
		String des = ADReaderInterface.GetUsbDescription(0);
		assertEquals(tpad.toString(), des);
		assertEquals("", ADReaderInterface.GetUsbDescription(1));

		// Open gives -5 until permission exists. RequestUsbPermission returns true but grants
		// nothing; the grant comes from the shadow manager.
		assertFalse(ADReaderInterface.HasUsbPermission(des));
		assertEquals(-5, m_rd.RDR_Open("RDType=TPAD;CommType=USB;Description=" + des));
		assertTrue(ADReaderInterface.RequestUsbPermission(des));
		um.grantPermission(tpad);
		assertTrue(ADReaderInterface.HasUsbPermission(des));
		assertFalse(ADReaderInterface.HasUsbPermission("other"));

		assertEquals(0, m_rd.RDR_Open("RDType=TPAD;CommType=USB;Description=" + des));
		InfoAndInventory();
		assertEquals(0, m_rd.RDR_Close());
		// With no Description given, open still reaches the one enumerated device.
		assertEquals(0, m_rd.RDR_Open("RDType=TPAD;CommType=USB"));
		InfoAndInventory();
		assertEquals(0, m_rd.RDR_Close());
		assertEquals(-5, m_rd.RDR_Open("RDType=TPAD;CommType=USB;Description=other"));
	}

	/** Two bonded devices; the stand-in answers behind the (shared) RFCOMM socket. */
	private void Bonded() throws IOException {
		BluetoothDevice a = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		BluetoothDevice b = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		shadowOf(a).setName("M201-A");
		shadowOf(b).setName("M201-B");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(a, b)));
		// The standard Serial Port Profile UUID.
		BluetoothSocket s = a.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		final ShadowBluetoothSocket ss = shadowOf(s);
		final StandInServer dev = Device();
		Thread t = new Thread(() -> {
			try {
				// The device reads what the reader writes into the socket's output sink and writes
				// its replies into the input feeder that the reader reads.
				dev.Serve(ss.getOutputStreamSink(), ss.getInputStreamFeeder());
			} catch (IOException e) {
			}
		});
		// A daemon thread, so that the blocked serving loop never keeps the JVM running.
		t.setDaemon(true);
		t.start();
	}

	@Test
	public void BluetoothAddr() throws Exception {
		Bonded();
		List<String> found = new ArrayList<String>();
		for (BluetoothCfg c : ADReaderInterface.GetPairBluetooth())
			found.add(c.GetName() + "/" + c.GetAddr());
		// The order of the bonded set is not fixed, so the names are sorted before comparing.
		found.sort(null);
		assertEquals(Arrays.asList("M201-A/00:11:22:33:44:55", "M201-B/66:77:88:99:AA:BB"), found);
		assertEquals(0, m_rd.RDR_Open("RDType=M201;CommType=BLUETOOTH;Addr=66:77:88:99:AA:BB"));
		InfoAndInventory();
	}

	@Test
	public void BluetoothName() throws Exception {
		Bonded();
		// No bonded device is named M201-C, so open gives -3.
		assertEquals(-3, m_rd.RDR_Open("RDType=M201;CommType=BLUETOOTH;Name=M201-C"));
		assertEquals(0, m_rd.RDR_Open("RDType=M201;CommType=BLUETOOTH;Name=M201-A"));
		InfoAndInventory();
	}

	@Test
	public void SerialPortsHoldEveryTtyS() {
		List<String> paths = Arrays.asList(ADReaderInterface.GetSerialPortPath());
		// Every /dev/ttyS plus digits node must appear in the list, and every listed path must
		// exist.
		for (File f : new File("/dev").listFiles((d, n) -> n.matches("ttyS[0-9]+")))
			assertTrue(paths.toString(), paths.contains(f.getPath()));
		for (String p : paths)
			assertTrue(p, new File(p).exists());
	}

	@Test
	public void Udp() throws Exception {
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			peer.setSoTimeout(2000);
			Transport_UdpClient udp = new Transport_UdpClient();
			assertEquals(0, udp.Connect("127.0.0.1", peer.getLocalPort()));
			// Send(buf, 1, 3) sends three bytes from offset 1, so the peer receives {1, 2, 3}
			// without the leading 9.
			assertEquals(0, udp.Send(new byte[] { 9, 1, 2, 3 }, 1, 3));
			DatagramPacket p = new DatagramPacket(new byte[16], 16);
			peer.receive(p);
			assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(p.getData(), p.getLength()));
			// The reply goes to the client's source address so that it reaches the client's
			// socket.
			peer.send(new DatagramPacket(new byte[] { 4, 5 }, 2, p.getSocketAddress()));
			byte[] buf = new byte[16];
			int n = 0;
			// Receive is polled up to 20 times while it returns 0.
			for (int i = 0; i < 20 && n == 0; i++)
				n = udp.Receive(buf, buf.length);
			assertEquals(2, n);
			assertArrayEquals(new byte[] { 4, 5 }, Arrays.copyOf(buf, 2));
			assertEquals(0, udp.DisConnect());
		}
	}
}
