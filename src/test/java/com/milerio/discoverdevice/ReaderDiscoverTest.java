/*
 * Checks ReaderDiscover against a DiscoveryResponder on localhost that simulates two readers, each
 * with its own MAC, IP, mask and gateway. SetUp points discovery's broadcast, send and receive
 * addresses at the responder through system properties, opens discovery and installs a callback
 * that records each reader found and each set-IP result. TearDown closes discovery before the
 * responder. Search clears the found map, starts a search, waits until the map matches, then stops
 * the search and compares.
 */
package com.milerio.discoverdevice;

import static org.junit.Assert.assertEquals;

import com.milerio.standin.DiscoveryResponder;
import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderDiscoverTest {
	private DiscoveryResponder m_dev;
	/**
	 * The callback writes these while the test thread reads them, so both are thread-safe
	 * collections.
	 */
	private final Map<String, String> m_found = new ConcurrentHashMap<>();
	private final List<Boolean> m_setResults = new CopyOnWriteArrayList<>();

	@Before
	public void SetUp() throws Exception {
		int recvPort;
		// Binding port 0 and closing the socket reserves nothing; it only finds a port that is
		// free right now, for discovery to receive on.
		try (DatagramSocket s = new DatagramSocket(0)) {
			recvPort = s.getLocalPort();
		}
		m_dev = new DiscoveryResponder("127.0.0.1", recvPort);
		m_dev.AddReader("02-00-00-00-00-01", "192.168.1.10", "255.255.255.0", "192.168.1.1");
		m_dev.AddReader("02-00-00-00-00-ab", "10.0.0.200", "255.0.0.0", "10.0.0.1");
		System.setProperty("milerio.discover.broadcastIp", "127.0.0.1");
		System.setProperty("milerio.discover.broadcastPort", "" + m_dev.GetBrodcastPort());
		System.setProperty("milerio.discover.sendIp", "127.0.0.1");
		System.setProperty("milerio.discover.sendPort", "" + m_dev.GetMulticastPort());
		System.setProperty("milerio.discover.recvIp", "127.0.0.1");
		System.setProperty("milerio.discover.recvPort", "" + recvPort);
		assertEquals(0, ReaderDiscover.RDRDISCV_Open());
		ReaderDiscover.RDRDISCV_SetEventHandler(new READER_DISCOVER_CALLBACK() {
			public void NewDeviceFind(String mac, String ip, String mask, String gw) {
				m_found.put(mac, ip + "/" + mask + "/" + gw);
			}

			public void NewIPSetResult(boolean ok) {
				m_setResults.add(ok);
			}
		});
	}

	@After
	public void TearDown() {
		ReaderDiscover.RDRDISCV_Close();
		m_dev.close();
	}

	/** Searches until the readers reported are the expected ones (or 5 s pass), then stops. */
	private void Search(Map<String, String> expected) throws Exception {
		m_found.clear();
		assertEquals(0, ReaderDiscover.RDRDISCV_StartSearch());
		// At most 50 waits of 100 ms; the loop ends early as soon as the found map equals the
		// expected one.
		for (int i = 0; i < 50 && !m_found.equals(expected); i++)
			Thread.sleep(100);
		assertEquals(0, ReaderDiscover.RDRDISCV_StopSearch());
		assertEquals(expected, m_found);
	}

	@Test
	public void SearchFindsEachReaderWithItsOwnValues() throws Exception {
		Map<String, String> expected = new HashMap<>();
		expected.put("02-00-00-00-00-01", "192.168.1.10/255.255.255.0/192.168.1.1");
		expected.put("02-00-00-00-00-ab", "10.0.0.200/255.0.0.0/10.0.0.1");
		Search(expected);
	}

	@Test
	public void SetNewIpMovesTheReaderWithThatMacOnly() throws Exception {
		// The first call names a known MAC with its current IP. The second names a MAC that no
		// reader has. The results must be true, then false, and they are checked straight after
		// the calls.
		ReaderDiscover.RDRDISCV_SetNewIp("02-00-00-00-00-ab", "10.0.0.200", "172.16.5.7", "255.255.0.0", "172.16.0.1");
		ReaderDiscover.RDRDISCV_SetNewIp("02-00-00-00-00-77", "10.0.0.77", "172.16.5.8", "255.255.0.0", "172.16.0.1");
		assertEquals(List.of(true, false), m_setResults);
		Map<String, String> expected = new HashMap<>();
		expected.put("02-00-00-00-00-01", "192.168.1.10/255.255.255.0/192.168.1.1");
		// Only the reader whose MAC ends in ab moves; the other keeps its original values.
		expected.put("02-00-00-00-00-ab", "172.16.5.7/255.255.0.0/172.16.0.1");
		Search(expected);
	}
}
