/*
 * Stand-in for the USB serial library's Cp21xxSerialDriver (its published versions lack
 * AddAuthorizedVidPid, so no package fits), with the members that PclUtilities calls. Each interface of
 * the device is a port, read and written by bulk transfers on its bulk endpoints through the host's
 * UsbDeviceConnection.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Cp21xxSerialDriver implements UsbSerialDriver {

	/** The (vendor id, product id) pairs that the prober recognizes. */
	private static final Set<List<Integer>> sAuthorizedVidPids = Collections.synchronizedSet(new HashSet<List<Integer>>());

	private final UsbDevice mDevice;
	private final List<UsbSerialPort> mPorts = new ArrayList<UsbSerialPort>();

	public Cp21xxSerialDriver(UsbDevice device) {
		mDevice = device;
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			mPorts.add(new Cp21xxSerialPort(device.getInterface(i)));
		}
	}

	/** @return true if the pair was added, false if the table already held it */
	public static boolean AddAuthorizedVidPid(int vid, int pid) {
		return sAuthorizedVidPids.add(Arrays.asList(vid, pid));
	}

	static boolean isAuthorized(int vid, int pid) {
		return sAuthorizedVidPids.contains(Arrays.asList(vid, pid));
	}

	@Override
	public UsbDevice getDevice() {
		return mDevice;
	}

	@Override
	public List<UsbSerialPort> getPorts() {
		return mPorts;
	}

	private class Cp21xxSerialPort implements UsbSerialPort {
		private final UsbInterface mInterface;
		private UsbDeviceConnection mConnection;
		private UsbEndpoint mReadEndpoint;
		private UsbEndpoint mWriteEndpoint;

		Cp21xxSerialPort(UsbInterface usbInterface) {
			mInterface = usbInterface;
		}

		@Override
		public UsbSerialDriver getDriver() {
			return Cp21xxSerialDriver.this;
		}

		@Override
		public void open(UsbDeviceConnection connection) throws IOException {
			// This stub's open only claims the interface and picks its bulk endpoints; the
			// library's Cp21xx port also sends the chip control requests that enable it and set
			// its line.
			if (!connection.claimInterface(mInterface, true)) {
				throw new IOException("Could not claim interface " + mInterface.getId());
			}
			mConnection = connection;
			for (int i = 0; i < mInterface.getEndpointCount(); i++) {
				UsbEndpoint endpoint = mInterface.getEndpoint(i);
				if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
					continue;
				}
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					mReadEndpoint = endpoint;
				} else {
					mWriteEndpoint = endpoint;
				}
			}
			if (mReadEndpoint == null || mWriteEndpoint == null) {
				close();
				throw new IOException("No bulk endpoints on interface " + mInterface.getId());
			}
		}

		@Override
		public int read(byte[] dest, int timeoutMillis) throws IOException {
			return Math.max(mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis), 0);
		}

		@Override
		public int write(byte[] src, int timeoutMillis) throws IOException {
			int written = mConnection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
			if (written < 0) {
				throw new IOException("Bulk write failed");
			}
			return written;
		}

		/** The host holds no write buffer; pending input is read and dropped. */
		@Override
		public boolean purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException {
			// Here purging only drains input in reads of 10 ms and ignores purgeWriteBuffers,
			// whereas the library's Cp21xx port sends the chip a flush control request.
			byte[] buffer = new byte[64];
			while (purgeReadBuffers && read(buffer, 10) > 0) {
			}
			return true;
		}

		@Override
		public void close() throws IOException {
			if (mConnection != null) {
				mConnection.releaseInterface(mInterface);
				mConnection = null;
			}
		}
	}
}
