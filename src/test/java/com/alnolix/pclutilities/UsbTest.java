/*
 * Robolectric tests of USB terminal discovery. plug registers a fake device with the shadow
 * UsbManager and, when given a name, makes UsbTerminalShadow answer ATI for that device. The tests
 * check that a device is listed only once its vendor and product ids are authorized, that only
 * devices which have permission and answer ATI become companions named by their answer, and how
 * activation stores a name that a silent device then takes on.
 */
package com.alnolix.pclutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTerminalShadow.class)
public class UsbTest {

	/**
	 * Used as the vendor id of every terminal the tests plug in, with PID as the product id.
	 */
	private static final int INGENICO = 1947;
	private static final int PID = 0x0101;

	private PclUtilities pcl;
	private UsbManager usbManager;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		pcl = new PclUtilities(app, app.getPackageName(), "companion");
		usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		// INGENICO with PID is authorized before each test, so most plugged devices need no
		// further step.
		pcl.AddAuthorizedVidPid(INGENICO, PID);
		// NAMES is static, so this drops names left by an earlier test.
		UsbTerminalShadow.NAMES.clear();
	}

	/** Plugs in a device with one interface and its two bulk endpoints; name answers ATI, null is silent. */
	private UsbDevice plug(String deviceName, int vid, int pid, String name, boolean permission) {
		// A single vendor-specific interface; the driver's open looks for its bulk IN and OUT
		// endpoints, both at address 1 with 64-byte packets.
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		// Of these arguments, only deviceName, vid, pid and the configuration matter to these
		// tests.
		UsbDevice device = new UsbDevice.Builder(deviceName, vid, pid, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[] { configuration }, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		// permission decides whether the manager reports access to the device.
		shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
		if (name != null) {
			UsbTerminalShadow.NAMES.put(deviceName, name);
		}
		return device;
	}

	private Map<String, Boolean> companions() {
		// Reuses the name-to-flag map of the Bluetooth tests.
		return BluetoothTest.activatedByName(pcl.getUsbCompanions());
	}

	@Test
	public void deviceIsFoundOnceItsVidPidIsAuthorized() {
		// Its product id 0x0202 is not authorized yet.
		UsbDevice terminal = plug("/dev/bus/usb/001/001", INGENICO, 0x0202, "USBTERM", true);
		plug("/dev/bus/usb/001/002", 0x10C4, PID, "OTHER", true);
		pcl.AddAuthorizedVidPid(0x10C4, PID);
		// Although 0x10C4 with PID is now authorized, the test expects no device to be listed, so
		// the authorized table alone does not decide what getUsbDevices returns.
		assertTrue(pcl.getUsbDevices().isEmpty());
		// No port for a device whose pair is not authorized.
		assertNull(pcl.getUsbSerialPort(terminal));

		// Returns true because the pair is new.
		assertTrue(pcl.AddAuthorizedVidPid(INGENICO, 0x0202));
		assertEquals(1, pcl.getUsbDevices().size());
		assertTrue(pcl.getUsbDevices().contains(terminal));
		assertNotNull(pcl.getUsbSerialPort(terminal));
	}

	@Test
	public void answeringTerminalsWithPermissionAreNamed() {
		plug("/dev/bus/usb/001/001", INGENICO, PID, "USBTERM1", true);
		plug("/dev/bus/usb/001/002", INGENICO, PID, "USBTERM2", true);
		// Answers ATI but has no permission, so it is expected to be left out.
		plug("/dev/bus/usb/001/003", INGENICO, PID, "USBTERM3", false);

		Map<String, Boolean> expected = new HashMap<String, Boolean>();
		expected.put("USBTERM1", false);
		expected.put("USBTERM2", false);
		assertEquals(expected, companions());
	}

	@Test
	public void activationStoresTheName() {
		UsbDevice terminal = plug("/dev/bus/usb/001/001", INGENICO, PID, "USBTERM1", true);
		plug("/dev/bus/usb/001/002", INGENICO, PID, "USBTERM2", true);

		// Returns 1 for a name that no plugged terminal gives.
		assertEquals(1, pcl.activateUsbCompanion("NOSUCH"));
		assertEquals(0, pcl.activateUsbCompanion("USBTERM1"));
		// Only the name is stored.
		assertEquals("USBTERM1", pcl.getActivatedCompanion());
		assertTrue(pcl.getUsbCompanion(terminal).isActivated());
		assertEquals(Boolean.TRUE, companions().get("USBTERM1"));
		assertEquals(Boolean.FALSE, companions().get("USBTERM2"));
	}

	@Test
	public void silentTerminalTakesTheStoredNameOnlyWhenOneIsStored() {
		plug("/dev/bus/usb/001/001", INGENICO, PID, "USBTERM1", true);
		UsbDevice silent = plug("/dev/bus/usb/001/002", INGENICO, PID, null, true);
		// With the device silent and nothing stored there is no companion, and the listing holds
		// only USBTERM1.
		assertNull(pcl.getUsbCompanion(silent));
		assertEquals(1, companions().size());

		assertEquals(0, pcl.activateUsbCompanion("USBTERM1"));
		// Now the silent device takes the stored name and is flagged.
		PclUtilities.UsbCompanion companion = pcl.getUsbCompanion(silent);
		assertEquals("USBTERM1", companion.getName());
		assertTrue(companion.isActivated());
	}
}
