/*
 * Robolectric tests of serial port companions against a pseudo-terminal that a Python script runs
 * for each test. setUp starts the script with the name the terminal should give and reads the
 * device path from its first line of output; tearDown closes the script's input and waits for it
 * to exit. The tests check naming by the terminal's answer, that detection leaves no non-daemon
 * thread running, the stored form of an activated companion, and which device files
 * getSerialPortDevices lists.
 */
package com.alnolix.pclutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Set;

/** The serial terminal is the pseudo-terminal of stubs/serial_terminal.py. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {

	private PclUtilities pcl;
	private Process terminal;
	private String path;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		pcl = new PclUtilities(app, app.getPackageName(), "companion");
		terminal = new ProcessBuilder("python3", "stubs/serial_terminal.py", "SERIALTERM").start();
		// Blocks until the script prints the path, so the pseudo-terminal exists before any test
		// opens it.
		path = new BufferedReader(new InputStreamReader(terminal.getInputStream())).readLine();
	}

	@After
	public void tearDown() throws Exception {
		// The tests rely on closing the script's standard input to end it, and waitFor keeps each
		// script from outliving its test.
		terminal.getOutputStream().close();
		terminal.waitFor();
	}

	@Test
	public void companionIsNamedAfterItsAnswerToAti() throws Exception {
		// Threads alive before detection, so that the threads detection starts can be told apart.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		PclUtilities.SerialPortCompanion companion = pcl.getSerialPortCompanion(path);
		companion.getSerialPortDevice().close();
		// Detection's read thread ends once the port is closed; stty's process reaper is a daemon.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && !thread.isDaemon()) {
				// Each new non-daemon thread gets up to 2 s to end; one still alive fails the test
				// under its thread name.
				thread.join(2000);
				assertFalse(thread.getName(), thread.isAlive());
			}
		}
		assertEquals("SERIALTERM", companion.getName());
		assertEquals(path, companion.getDeviceName());
		// Not flagged while nothing is stored.
		assertFalse(companion.isActivated());

		// Null when the device cannot be opened.
		assertNull(pcl.getSerialPortCompanion("/nonexistent/tty"));
	}

	@Test
	public void activationStoresPathAndName() {
		// Returns 1 when the path does not exist.
		assertEquals(1, pcl.activateSerialPortCompanion("/nonexistent/tty", "SERIALTERM"));
		// The store fails for a package that does not exist.
		assertEquals(1, new PclUtilities(RuntimeEnvironment.getApplication(), "no.such.package", "companion")
				.activateSerialPortCompanion(path, "SERIALTERM"));
		assertEquals(0, pcl.activateSerialPortCompanion(path, "SERIALTERM"));
		// Stored as the path and the name separated by one space.
		assertEquals(path + " SERIALTERM", pcl.getActivatedCompanion());

		PclUtilities.SerialPortCompanion companion = pcl.getSerialPortCompanion(path);
		companion.getSerialPortDevice().close();
		// Flagged now that this path and name are stored.
		assertTrue(companion.isActivated());
	}

	@Test
	public void serialDevicesAreTheMachinesSerialDeviceFiles() {
		Set<String> devices = pcl.getSerialPortDevices();
		for (String device : devices) {
			// Every entry must be an existing file under /dev/tty.
			assertTrue(device, device.startsWith("/dev/tty") && new File(device).exists());
		}
		// Pseudo-terminals are not serial drivers.
		assertFalse(devices.contains(path));
		// /dev/ttyS0 is expected to be listed exactly when the machine has it, so the test holds
		// on hosts with or without that port.
		assertEquals(new File("/dev/ttyS0").exists(), devices.contains("/dev/ttyS0"));
	}
}
