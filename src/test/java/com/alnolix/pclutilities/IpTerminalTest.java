/*
 * Robolectric tests of IP terminal discovery. Each test starts IpTerminalStandIn threads that send
 * replies to the loopback port, then calls getIPTerminals, which is expected to return one
 * IpTerminal for each valid reply, carrying the sender's address. Activation is checked through
 * the string that getActivatedCompanion returns and through the flag on a later discovery.
 */
package com.alnolix.pclutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class IpTerminalTest {

	/**
	 * Expected back as lower-case hex pairs joined by colons: MAC1 reads 00:11:22:aa:bb:cc, and
	 * the 0x0D of MAC2 gives 0d.
	 */
	private static final byte[] MAC1 = { 0x00, 0x11, 0x22, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC };
	private static final byte[] MAC2 = { 0x00, 0x11, 0x22, 0x0D, 0x0E, (byte) 0xFF };

	private PclUtilities pcl;
	private final List<Thread> terminals = new ArrayList<Thread>();

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		pcl = new PclUtilities(app, app.getPackageName(), "companion");
	}

	/** No terminal goes on sending into the next test. */
	@After
	public void tearDown() throws InterruptedException {
		for (Thread terminal : terminals) {
			terminal.join();
		}
	}

	@Test
	public void terminalsAreFoundFromTheirRepliesAndOtherDatagramsPassedOver() {
		terminals.add(new IpTerminalStandIn(IpTerminalStandIn.reply("IPTERM1", MAC1)));
		terminals.add(new IpTerminalStandIn(IpTerminalStandIn.reply("IPTERM2", MAC2)));
		// A name with no MAC address is not a reply.
		terminals.add(new IpTerminalStandIn(new byte[] { 1, 3, 'B', 'A', 'D' }));

		Set<String> found = new HashSet<String>();
		// Discovery must keep listening long enough to take the replies of all three threads; each
		// terminal's IP is the loopback address they send from.
		for (PclUtilities.IpTerminal terminal : pcl.getIPTerminals()) {
			found.add(terminal.getName() + " " + terminal.getMac() + " " + terminal.getIp() + " " + terminal.isActivated());
		}
		Set<String> expected = new HashSet<String>();
		expected.add("IPTERM1 00:11:22:aa:bb:cc 127.0.0.1 false");
		expected.add("IPTERM2 00:11:22:0d:0e:ff 127.0.0.1 false");
		// The datagram without a MAC gives no entry, and neither terminal is flagged while nothing
		// is stored.
		assertEquals(expected, found);
	}

	@Test
	public void activatedTerminalIsStoredAndFlagged() {
		terminals.add(new IpTerminalStandIn(IpTerminalStandIn.reply("IPTERM1", MAC1)));
		PclUtilities.IpTerminal terminal = pcl.getIPTerminals().iterator().next();

		// Returns 0 on success.
		assertEquals(0, pcl.activateIpTerminal(terminal));
		// Stored as name, IP, MAC and 0, joined by underscores.
		assertEquals("IPTERM1_127.0.0.1_00:11:22:aa:bb:cc_0", pcl.getActivatedCompanion());

		terminals.add(new IpTerminalStandIn(IpTerminalStandIn.reply("IPTERM1", MAC1)));
		assertTrue(pcl.getIPTerminals().iterator().next().isActivated());
	}
}
