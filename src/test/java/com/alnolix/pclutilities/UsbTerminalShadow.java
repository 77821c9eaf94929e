/*
 * Robolectric uses this shadow in place of UsbDeviceConnection in tests that name it in @Config,
 * so bulk transfers reach a scripted terminal and no hardware. A write is matched against NAMES
 * through the connection's device and may queue a reply, and the next read hands that reply over
 * whole and clears it. NAMES is static and shared by every connection, so a test clears it before
 * filling it.
 */
package com.alnolix.pclutilities;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a payment terminal on USB (no such device is here): the connection to a device named
 * in NAMES answers ATI\r on its bulk endpoints with \r\nNAME\r\n\r\nOK\r\n; any other device stays silent.
 * A read with nothing to give times out, as bulkTransfer does, with -1.
 */
@Implements(UsbDeviceConnection.class)
public class UsbTerminalShadow extends ShadowUsbDeviceConnection {

	/** Terminal names by USB device name. */
	static final Map<String, String> NAMES = new HashMap<String, String>();

	@RealObject
	private UsbDeviceConnection realConnection;
	/**
	 * At most one reply, kept for each connection until its next IN transfer.
	 */
	private byte[] pending;

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			// The connection's device, read from its private field.
			UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
			String name = NAMES.get(device.getDeviceName());
			// Only a single write of exactly ATI\r queues a reply.
			if (name != null && new String(buffer, offset, length).equals("ATI\r")) {
				pending = ("\r\n" + name + "\r\n\r\nOK\r\n").getBytes();
			}
			// A write always reports every byte as sent.
			return length;
		}
		if (pending == null) {
			// With no reply queued, returns -1 at once instead of waiting out timeout.
			return -1;
		}
		int read = pending.length;
		// The whole reply goes into one read with no length check, so the caller's buffer must
		// hold it; for USBTERM1 that is 2 + 8 + 4 + 4 = 18 bytes.
		System.arraycopy(pending, 0, buffer, offset, read);
		pending = null;
		return read;
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		// The overload without an offset goes through the one above, so both paths follow the
		// script.
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}
}
