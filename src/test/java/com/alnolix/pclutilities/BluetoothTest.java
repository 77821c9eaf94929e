/*
 * Robolectric tests of the Bluetooth side of PclUtilities. Each test sets the default adapter's
 * bonded devices through its shadow, then checks which of them GetPairedCompanions lists and which
 * one it flags as activated. The flag follows the address kept in the private file named by the
 * constructor's third argument, which a test may write directly or set through ActivateCompanion.
 * The last test checks that calls are logged to PclUtilitiesLog.txt in the external files
 * directory and that the log rotates once a write takes it past 1 MiB.
 */
package com.alnolix.pclutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The Bluetooth terminals are Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	private Application app;
	private PclUtilities pcl;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The third argument names the private file that holds the activated companion; the first
		// test writes a file of that name itself.
		pcl = new PclUtilities(app, app.getPackageName(), "companion");
		// Enabled for every test, because with the adapter disabled GetPairedCompanions gives
		// null, as the first test checks.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	private BluetoothDevice pair(String address, String name) {
		// This only makes the device and names it; it counts as paired once setPaired puts it in
		// the bonded set.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	private void setPaired(BluetoothDevice... devices) {
		// Replaces the whole bonded set on each call, so a test passes every paired device at
		// once.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(devices)));
	}

	/** Also used by the other tests of companions. */
	static Map<String, Boolean> activatedByName(Set<? extends PclUtilities.Companion> companions) {
		// Keyed by name, so two companions with the same name give one entry, and the later one
		// wins.
		Map<String, Boolean> activatedByName = new HashMap<String, Boolean>();
		for (PclUtilities.Companion companion : companions) {
			activatedByName.put(companion.getName(), companion.isActivated());
		}
		return activatedByName;
	}

	private Map<String, Boolean> listing() {
		return activatedByName(pcl.GetPairedCompanions());
	}

	@Test
	public void pairedTerminalsAreListedAndTheStoredOneFlagged() throws Exception {
		// Of the three prefixes, the test expects only the first two to be recognized, so HEADSET
		// is not listed.
		setPaired(pair("00:03:81:00:00:01", "TERM1"), pair("54:7F:54:00:00:02", "TERM2"), pair("AA:BB:CC:00:00:03", "HEADSET"));
		// Stores TERM2's address directly, as if TERM2 had been activated.
		try (FileOutputStream out = app.openFileOutput("companion", Context.MODE_PRIVATE)) {
			out.write("54:7F:54:00:00:02".getBytes());
		}

		Map<String, Boolean> expected = new HashMap<String, Boolean>();
		expected.put("TERM1", false);
		expected.put("TERM2", true);
		assertEquals(expected, listing());
		// The static prefix check gives its answer without any bonded device.
		assertTrue(PclUtilities.isIngenicoBtDevice("00:1D:FA:12:34:56"));
		assertFalse(PclUtilities.isIngenicoBtDevice("AA:BB:CC:00:00:03"));

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// Null rather than an empty set tells a disabled adapter apart from one that has no
		// recognized device.
		assertNull(pcl.GetPairedCompanions());
	}

	@Test
	public void addedPrefixIsMatchedAndMalformedOnesRefused() {
		setPaired(pair("12:34:56:00:00:01", "ADDED"));
		// 12:34:56 is not recognized until the lines below add it.
		assertTrue(listing().isEmpty());

		// Refused because it has only two octets.
		assertFalse(pcl.AddAuthorizedBTAddr("12:34"));
		// Refused because G is not a hex digit, although the length fits.
		assertFalse(pcl.AddAuthorizedBTAddr("12:34:5G"));
		// Three hex octets are accepted, and true is returned.
		assertTrue(pcl.AddAuthorizedBTAddr("12:34:56"));

		assertEquals(new HashSet<String>(Arrays.asList("ADDED")), listing().keySet());
		// The added prefix is also seen by the static check, so added prefixes are held where a
		// static method reads them.
		assertTrue(PclUtilities.isIngenicoBtDevice("12:34:56:00:00:01"));
	}

	@Test
	public void activationStoresThePairedAddress() {
		setPaired(pair("B4:00:16:00:00:01", "TERM1"));
		// Gives an empty string, not null, while nothing is stored.
		assertEquals("", pcl.getActivatedCompanion());

		// Returns 1 because that address is not among the bonded devices, and 0 for the bonded
		// one.
		assertEquals(1, pcl.ActivateCompanion("B4:00:16:00:00:09"));
		assertEquals(0, pcl.ActivateCompanion("B4:00:16:00:00:01"));
		assertEquals("B4:00:16:00:00:01", pcl.getActivatedCompanion());
		assertEquals(Boolean.TRUE, listing().get("TERM1"));
	}

	@Test
	public void messagesGoToTheLogFileWhichRotatesPastOneMebibyte() throws Exception {
		File log = new File(app.getExternalFilesDir(null), "PclUtilitiesLog.txt");
		File log0 = new File(app.getExternalFilesDir(null), "PclUtilitiesLog0.txt");
		// Any call appends to the log; this one writes its start line.
		pcl.getSerialPortDevices();
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("getSerialPortDevices: start search"));

		// The name is logged before and after the open fails, and each of those lines passes 1 MiB.
		char[] name = new char[1100 * 1024];
		// 1100 * 1024 = 1,126,400 characters, more than the 1,048,576 of 1 MiB.
		Arrays.fill(name, 'n');
		assertEquals(1, pcl.activateSerialPortCompanion("/nonexistent/tty", new String(name)));
		// The last over-size line moved the file to PclUtilitiesLog0.txt, which leaves the current
		// log empty.
		assertEquals(0, log.length());
		String rotated = new String(Files.readAllBytes(log0.toPath()));
		assertTrue(rotated.contains("activateSerialPortCompanion device " + new String(name) + " error"));
	}
}
