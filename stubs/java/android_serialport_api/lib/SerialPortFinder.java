/*
 * Stand-in for the serial port library's SerialPortFinder (outside code that no package registry
 * serves), with the member that PclUtilities calls: the device files of the serial drivers that
 * /proc/tty/drivers names.
 */
package android_serialport_api.lib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {

	/**
	 * @return the paths of the devices of every driver of type "serial", such as /dev/ttyS0
	 */
	public String[] getAllDevicesPath() {
		List<String> paths = new ArrayList<String>();
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/tty/drivers"))) {
				// name, device root, major, minor range, type
				String[] fields = line.trim().split(" +");
				if (fields.length < 5 || !fields[fields.length - 1].equals("serial")) {
					continue;
				}
				String root = fields[fields.length - 4];
				File[] files = new File(root).getParentFile().listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					if (files[i].getPath().startsWith(root)) {
						paths.add(files[i].getPath());
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return paths.toArray(new String[0]);
	}
}
