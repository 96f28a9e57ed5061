package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's UI API, which no registry serves. The host (MicroEmulator) has no
 * backlight and no vibra, so these calls do nothing.
 */
public final class DeviceControl {

	private DeviceControl() {
	}

	public static void setLights(int light, int level) {
	}

	/**
	 * Nokia's API rejects out-of-range light, level, frequency or duration arguments; this stub
	 * accepts any.
	 */
	public static void startVibra(int frequency, long duration) {
	}

	public static void stopVibra() {
	}
}
