/*
 * Stands in for UsbDeviceConnection so the reader's HID link reaches a StandInServer.
 * claimInterface starts the device on a pipe; OUT bulk transfers write into that pipe; the
 * device's replies are cut into frames and queued as IN reports, and each IN bulk transfer takes
 * one report. releaseInterface closes the pipe. s_device must be set before the interface is
 * claimed.
 */
package com.milerio.transport;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.milerio.standin.StandInServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A HID reader behind a UsbDeviceConnection: OUT reports ([len][data]) reach s_device, and its
 * reply frames come back as IN reports, each frame in reports of its own (a reader sends each
 * frame when it has it), cut into chunks of 1, 40 and 7 bytes in turn, each with its length byte,
 * as many in one report as fit in 64 bytes.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowHidConnection extends ShadowUsbDeviceConnection {
	/**
	 * The serving thread started in claimInterface reads this field.
	 */
	public static StandInServer s_device;
	private static final int[] CHUNKS = { 1, 40, 7 };

	private final LinkedBlockingQueue<byte[]> m_in = new LinkedBlockingQueue<byte[]>();
	private PipedOutputStream m_out;
	/**
	 * An index into CHUNKS that is not reset per frame, so the chunk sizes carry on from one frame
	 * into the next.
	 */
	private int m_chunk = 0;

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		try {
			m_out = new PipedOutputStream();
			final PipedInputStream devIn = new PipedInputStream(m_out, 4096);
			Thread t = new Thread(() -> {
				try {
					s_device.Serve(devIn, new OutputStream() {
						public void write(int b) {
							write(new byte[] { (byte) b }, 0, 1);
						}

						public void write(byte[] b, int off, int len) {
							// A frame's second byte holds its length minus one, so a frame with
							// 0x06 there spans 7 bytes, as the 2-byte INFO request does.
							for (int f = off; f < off + len; f += (b[f + 1] & 0xFF) + 1)
								Report(Arrays.copyOfRange(b, f, f + (b[f + 1] & 0xFF) + 1));
						}
					});
				} catch (IOException e) {
				}
			});
			t.setDaemon(true);
			t.start();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		try {
			// Closing the writing end makes the device's reads see end of stream, so Serve can
			// return.
			m_out.close();
		} catch (IOException e) {
		}
		return true;
	}

	private synchronized void Report(byte[] data) {
		byte[] r = new byte[0];
		for (int i = 0; i < data.length;) {
			int n = Math.min(CHUNKS[m_chunk], data.length - i);
			// A new report starts when the next chunk plus its length byte would push the report
			// past 64 bytes.
			if (r.length + n + 1 > 64) {
				m_in.add(r);
				r = new byte[0];
			}
			// Worked example: a 7-byte frame with m_chunk at 0 gives chunks of 1 and min(40, 6) =
			// 6, so the report is [1][b0][6][b1..b6], 9 bytes, and m_chunk ends at 2.
			r = Arrays.copyOf(r, r.length + n + 1);
			r[r.length - n - 1] = (byte) n;
			System.arraycopy(data, i, r, r.length - n, n);
			i += n;
			m_chunk = (m_chunk + 1) % CHUNKS.length;
		}
		m_in.add(r);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
		return bulkTransfer(ep, buf, 0, len, timeout);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
		try {
			if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
				// buf[off] is the OUT report's length byte; only that many bytes after it go to
				// the device, and len is returned as if the whole report was sent.
				m_out.write(buf, off + 1, buf[off]);
				m_out.flush();
				return len;
			}
			// Waits up to the timeout for a queued report and returns -1 when none arrives.
			byte[] r = m_in.poll(timeout, TimeUnit.MILLISECONDS);
			if (r == null)
				return -1;
			System.arraycopy(r, 0, buf, off, r.length);
			return r.length;
		} catch (IOException | InterruptedException e) {
			return -1;
		}
	}
}
