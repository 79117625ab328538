/*
 * Tests SerialPort against a device path printed by a helper Python script, checking a byte round
 * trip, a second open at another rate, writes after close, missing and non-tty files, and the
 * lines logged when UART3 is switched.
 */
package com.dortarix.serialport;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {

	@Test
	public void exchangesBytesWithTheDeviceUntilClosed() throws Exception {
		Process loopback = new ProcessBuilder("python3", "stubs/loopback.py").start();
		try {
			// Only the first line the script prints is read; it is taken as the device path.
			File tty = new File(new Scanner(loopback.getInputStream()).nextLine());
			SerialPort port = new SerialPort(tty, 115200, 0);
			port.getOutputStream().write("hello".getBytes());
			byte[] read = new byte[5];
			// readFully waits for all five bytes, so a short read cannot break the comparison.
			new DataInputStream(port.getInputStream()).readFully(read);
			assertEquals("hello", new String(read));
			assertThrows(IOException.class, () -> new SerialPort(tty, 12345, 0));
			port.close();
			assertThrows(IOException.class, () -> port.getOutputStream().write(1));
		} finally {
			loopback.destroy();
		}
	}

	@Test(expected = SecurityException.class)
	public void refusesADeviceItCannotAccess() throws Exception {
		new SerialPort(new File("/nonexistent"), 115200, 0);
	}

	@Test(expected = IOException.class)
	public void failsOnAFileThatIsNoTty() throws Exception {
		new SerialPort(File.createTempFile("serial", null), 115200, 0);
	}

	@Test
	public void switchesUart3OnAndOff() throws Exception {
		File log = new File("target/ext_ctrl");
		// Deleting first leaves only the lines written by the two calls below.
		log.delete();
		SerialPort.setUart3Enabled(true);
		SerialPort.setUart3Enabled(false);
		assertEquals(Arrays.asList("23 0", "48 1", "50 1", "24 0", "49 0", "51 0"), Files.readAllLines(log.toPath()));
	}
}
