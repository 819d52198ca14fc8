package com.milerio.transport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the serial device nodes of the drivers that /proc/tty/drivers names as "serial".
 */
public class SerialPortFinder {

	/**
	 * Absolute paths such as /dev/ttyS1; an empty array when there are none.
	 */
	public String[] getAllDevicesPath(){
		List<String> paths = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// name, device root, major, minor range, type; the name may hold spaces
				String[] w = line.trim().split(" +");
				if (w.length < 5 || !w[w.length - 1].equals("serial"))
					continue;
				File root = new File(w[w.length - 4]);
				File[] nodes = root.getParentFile() == null ? null : root.getParentFile().listFiles();
				if (nodes == null)
					continue;
				for (File node : nodes) {
					if (node.getName().startsWith(root.getName()) && !paths.contains(node.getAbsolutePath()))
						paths.add(node.getAbsolutePath());
				}
			}
		} catch (IOException e) {
		}
		Collections.sort(paths);
		return paths.toArray(new String[0]);
	}
}
