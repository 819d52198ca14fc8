/*
 * Stand-in: part of the simulated reader device in stubs/ (not part of the library). One reader
 * protocol family answers the requests that reach the simulated device.
 */
package com.milerio.standin;

import java.util.List;

public interface DeviceProtocol {
	/**
	 * Answers one request. payload is the frame's content between the address byte and the CRC;
	 * the result is the reply payloads in the order they are sent, each framed by the server with
	 * the request's address. An empty list sends nothing.
	 */
	List<byte[]> Handle(byte[] payload);
}
