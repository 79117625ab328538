/*
 * Opens a serial device through a native library and exposes its descriptor as Java streams, and
 * switches board UART enable and power lines through native control calls. The constructor checks
 * read and write access, asks native open for a descriptor, and wraps that one descriptor in both
 * an input and an output stream. The static helpers map a port and an on/off flag to two control
 * codes, log each code by name, and send the enable code before the power code.
 */
package com.dortarix.serialport;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class SerialPort {

	private static final String TAG = "serial_port";
	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	/**
	 * Fails with SecurityException before any native call when this process cannot both read and
	 * write the device node.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {

		/* Check access permission */
		if (!device.canRead() || !device.canWrite()) {
			throw new SecurityException("Can't access " + device);
		}

		// baudrate and flags go to native code unchecked; a null descriptor is turned into an
		// IOException.
		mFd = open(device.getAbsolutePath(), baudrate, flags);
		if (mFd == null) {
			Log.e(TAG, "native open returns null");
			throw new IOException();
		}
		// Both streams share mFd, and the getters return these same objects on every call.
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);

	}

	// Getters
	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	// JNI
	static native FileDescriptor open(String path, int baudrate, int flags) throws IOException;
	public native void close();

	private static native void setPower(int power);
	public static native void setControll(int ctrl, int value);

	static {
		// Runs once at class load, so every native method below is bound before first use.
		System.loadLibrary("serial_port");
	}

	public static void setUart3Enabled(boolean enabled) {
		setPower(enabled ? 23 : 24);
		// Only port 3 is switched from outside this class.
		setPortPower(3, enabled);
	}

	private static void setPortPower(int port, boolean enabled) {
		int ctrl, power;
		switch (port) {
			case 2:
				ctrl = IOCTL.IOCTL_EXT_UART2_ENABLE;
				power = IOCTL.IOCTL_EXT_UART2_PMU_ON;
				break;
			case 3:
				ctrl = IOCTL.IOCTL_EXT_UART3_ENABLE;
				power = IOCTL.IOCTL_EXT_UART3_PMU_ON;
				break;
			default:
				// Thrown before any native call is made.
				throw new InvalidParameterException("Only port 2 or 3 can be controlled");
		}
		// The DISABLE / PMU_OFF codes directly follow their ENABLE / PMU_ON counterparts
		if (!enabled) {
			// For port 3 disabled, ctrl 48 becomes 49 (UART3_DISABLE) and power 50 becomes 51
			// (UART3_PMU_OFF).
			ctrl +=1;
			power +=1;
		}

		Log.d(TAG,"setPortPower: ioctl(" + IOCTL.getName(ctrl) + ", " + (enabled ? 1 : 0) + ")");
		setControll(ctrl, enabled ? 1 : 0);
		Log.d(TAG,"setPortPower: ioctl(" + IOCTL.getName(power) + ", " + (enabled ? 1 : 0) + ")");
		setControll(power, enabled ? 1 : 0);
	}

	static class IOCTL {
		public static final int IOCTL_EXT_UART2_ENABLE = 32;
		public static final int IOCTL_EXT_UART2_DISABLE = 33;
		public static final int IOCTL_EXT_UART2_PMU_ON = 34;
		public static final int IOCTL_EXT_UART2_PMU_OFF = 35;
		public static final int IOCTL_EXT_UART3_ENABLE = 48;
		public static final int IOCTL_EXT_UART3_DISABLE = 49;
		public static final int IOCTL_EXT_UART3_PMU_ON = 50;
		public static final int IOCTL_EXT_UART3_PMU_OFF = 51;

		/**
		 * Returns null for any code other than the eight constants.
		 */
		final static String getName(int op) {
			switch (op) {
				case IOCTL_EXT_UART2_ENABLE: return "IOCTL_EXT_UART2_ENABLE";
				case IOCTL_EXT_UART2_DISABLE: return "IOCTL_EXT_UART2_DISABLE";
				case IOCTL_EXT_UART2_PMU_ON: return "IOCTL_EXT_UART2_PMU_ON";
				case IOCTL_EXT_UART2_PMU_OFF: return "IOCTL_EXT_UART2_PMU_OFF";
				case IOCTL_EXT_UART3_ENABLE: return "IOCTL_EXT_UART3_ENABLE";
				case IOCTL_EXT_UART3_DISABLE: return "IOCTL_EXT_UART3_DISABLE";
				case IOCTL_EXT_UART3_PMU_ON: return "IOCTL_EXT_UART3_PMU_ON";
				case IOCTL_EXT_UART3_PMU_OFF: return "IOCTL_EXT_UART3_PMU_OFF";
			}
			return null;
		}
	}
}
