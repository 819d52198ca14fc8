package com.milerio.transport;

/**
 * One byte link under CommTransport. Connect is not here: each link has its own form.
 */
public interface IComm {
	/**
	 * Returns 0 only when every byte went out.
	 */
	public int Send(byte[] buffer, int offset, int m_count);

	/**
	 * Returns within a bounded time: the count copied to bufferRead, 0 when nothing came, or a
	 * negative code when the link is broken.
	 */
	public int Receive(byte[] bufferRead, int LenToRecv);

	public int DisConnect();

	/**
	 * Throws away any input not yet read.
	 */
	public void ResetInputStream();
}
