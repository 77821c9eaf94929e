/*
 * Stands in for a terminal during IP discovery. The constructor starts a daemon thread at once,
 * and run sends the same prebuilt datagram over loopback; reply builds that datagram from a name
 * and a MAC address.
 */
package com.alnolix.pclutilities;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Stand-in for a payment terminal on the IP network (no such device is here): while discovery
 * listens, it sends its reply datagram to 127.0.0.1:65003 every 200 ms, five times, from a thread of
 * its own. The reply is in the tag-length-value format of stubs/native/pclutilapi.c.
 */
class IpTerminalStandIn extends Thread {

	private final byte[] datagram;

	IpTerminalStandIn(byte[] datagram) {
		this.datagram = datagram;
		setDaemon(true);
		start();
	}

	/** A terminal's reply: tag 1 with the name, tag 2 with the 6 bytes of the MAC address. */
	static byte[] reply(String name, byte[] mac) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		// The length field is one byte, because write(int) keeps only the low 8 bits: IPTERM1
		// gives 01 07 followed by its seven bytes.
		out.write(name.length());
		out.writeBytes(name.getBytes());
		out.write(2);
		out.write(mac.length);
		out.writeBytes(mac);
		return out.toByteArray();
	}

	@Override
	public void run() {
		try (DatagramSocket socket = new DatagramSocket()) {
			for (int i = 0; i < 5; i++) {
				// Sleeping before each send gives discovery time to start listening; the five
				// sends take about one second.
				Thread.sleep(200);
				socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), 65003));
			}
		} catch (Exception e) {
			// A failure ends only this thread, and discovery then gets no reply from it.
			throw new RuntimeException(e);
		}
	}
}
