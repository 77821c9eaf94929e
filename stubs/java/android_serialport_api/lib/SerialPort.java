/*
 * Stand-in for the serial port library's SerialPort (outside code that no package registry serves),
 * with the members that PclUtilities calls. It opens a real serial device for reading and writing and
 * sets its speed and raw mode with stty. Closing the port also ends a read that is blocked on it.
 */
package android_serialport_api.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.security.InvalidParameterException;

public class SerialPort {

	private final FileChannel mChannel;

	/**
	 * @throws SecurityException when the device can't be read and written
	 * @throws InvalidParameterException when the device can't be set to baudrate
	 * @throws IOException when the device can't be opened
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		// Without access this stub throws at once, whereas the library's SerialPort first tries to
		// make the device readable and writable with chmod through su.
		if (!device.canRead() || !device.canWrite()) {
			throw new SecurityException("No read and write access to " + device);
		}
		Process stty = new ProcessBuilder("stty", "-F", device.getPath(), Integer.toString(baudrate), "raw", "-echo")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try {
			if (stty.waitFor() != 0) {
				throw new InvalidParameterException("Cannot set " + device + " to " + baudrate + " baud");
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		mChannel = FileChannel.open(device.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
	}

	public InputStream getInputStream() {
		return Channels.newInputStream(mChannel);
	}

	public OutputStream getOutputStream() {
		return Channels.newOutputStream(mChannel);
	}

	public void close() {
		try {
			mChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
