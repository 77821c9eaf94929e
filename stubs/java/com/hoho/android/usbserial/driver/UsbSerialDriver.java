/*
 * Stand-in for the USB serial library's UsbSerialDriver (its published versions lack
 * Cp21xxSerialDriver.AddAuthorizedVidPid, so no package fits), with the members that PclUtilities calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

	UsbDevice getDevice();

	List<UsbSerialPort> getPorts();
}
