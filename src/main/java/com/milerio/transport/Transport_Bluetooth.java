/*
 * Connects an RFCOMM socket to the device at the given address and moves bytes through its
 * streams. Connect fills m_socket, m_in and m_out, which Send, Receive and ResetInputStream then
 * use. DisConnect closes the socket and clears all three, also when Connect fails.
 */
package com.milerio.transport;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * RFCOMM serial-port (SPP) link to a paired reader.
 */
@SuppressLint("MissingPermission")
public class Transport_Bluetooth implements IComm {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	// Receive waits at most this long for the first byte.
	private static final int RECV_WAIT_MS = 100;

	private BluetoothSocket m_socket = null;
	private InputStream m_in = null;
	private OutputStream m_out = null;

	/**
	 * Returns 0 when connected, -1 without an adapter or with a bad address, -2 when the connect
	 * fails.
	 */
	public int Connect(String btMac)
	{
		// getDefaultAdapter returns null on a device without Bluetooth, which gives -1 before any
		// socket exists.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || btMac == null || !BluetoothAdapter.checkBluetoothAddress(btMac))
			return -1;
		try {
			BluetoothDevice device = adapter.getRemoteDevice(btMac);
			m_socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			// Discovery is stopped before connecting, since a running scan slows an RFCOMM
			// connect.
			adapter.cancelDiscovery();
			m_socket.connect();
			m_in = m_socket.getInputStream();
			m_out = m_socket.getOutputStream();
		} catch (IOException | SecurityException e) {
			// Closes a socket that was created but never connected, so no half-open state is left
			// behind.
			DisConnect();
			return -2;
		}
		return 0;
	}

	@Override
	public int Send(byte[] buffer, int offset, int m_count) {
		try {
			m_out.write(buffer, offset, m_count);
			m_out.flush();
		} catch (IOException e) {
			return -2;
		}
		return 0;
	}

	/**
	 * Reads only what available() reports, so it never blocks on the stream.
	 */
	@Override
	public int Receive(byte[] bufferRead, int LenToRecv) {
		try {
			// Polls every 10 ms. With no data, the checks run at 0, 10, up to 100 ms waited, so
			// the call returns 0 after about 100 ms of sleep.
			for (int waited = 0; ; waited += 10) {
				int avail = m_in.available();
				if (avail > 0)
					return m_in.read(bufferRead, 0, Math.min(avail, LenToRecv));
				if (waited >= RECV_WAIT_MS)
					return 0;
				Thread.sleep(10);
			}
		} catch (IOException e) {
			return -2;
		} catch (InterruptedException e) {
			// Restores the interrupt flag, which was cleared when the exception was thrown.
			Thread.currentThread().interrupt();
			return 0;
		}
	}

	@Override
	public int DisConnect() {
		if (m_socket != null) {
			try {
				m_socket.close();
			} catch (IOException e) {
			}
		}
		// Cleared even when close failed. DisConnect always returns 0, and CommTransport drops the
		// link on 0.
		m_socket = null;
		m_in = null;
		m_out = null;
		return 0;
	}

	@Override
	public void ResetInputStream() {
		try {
			m_in.skip(m_in.available());
		} catch (IOException e) {
		}
	}
}
