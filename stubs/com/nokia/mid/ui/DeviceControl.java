// Stand-in for Nokia's com.nokia.mid.ui.DeviceControl, so the game compiles and runs in
// MicroEmulator. Not the real Nokia UI API: it does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
	}
}
