/*
 * Stand-in for the USB serial library's UsbSerialProber (its published versions lack
 * Cp21xxSerialDriver.AddAuthorizedVidPid, so no package fits), with the members that PclUtilities calls:
 * a device is recognized when Cp21xxSerialDriver's table holds its (vendor id, product id) pair.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

	public static UsbSerialProber getDefaultProber() {
		return new UsbSerialProber();
	}

	public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
		List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			UsbSerialDriver driver = probeDevice(device);
			if (driver != null) {
				drivers.add(driver);
			}
		}
		return drivers;
	}

	/** @return a driver for device, or null when its pair is not authorized */
	public UsbSerialDriver probeDevice(UsbDevice device) {
		// Only pairs added by AddAuthorizedVidPid are recognized here; the library's default
		// prober matches its built-in table of known chips.
		if (!Cp21xxSerialDriver.isAuthorized(device.getVendorId(), device.getProductId())) {
			return null;
		}
		return new Cp21xxSerialDriver(device);
	}
}
