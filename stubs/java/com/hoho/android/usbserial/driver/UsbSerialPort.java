/*
 * Stand-in for the USB serial library's UsbSerialPort (its published versions lack
 * Cp21xxSerialDriver.AddAuthorizedVidPid, so no package fits), with the members that PclUtilities calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

	UsbSerialDriver getDriver();

	void open(UsbDeviceConnection connection) throws IOException;

	/** @return the number of bytes read, 0 when nothing arrived within timeoutMillis */
	int read(byte[] dest, int timeoutMillis) throws IOException;

	/** @return the number of bytes written */
	int write(byte[] src, int timeoutMillis) throws IOException;

	boolean purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException;

	void close() throws IOException;
}
