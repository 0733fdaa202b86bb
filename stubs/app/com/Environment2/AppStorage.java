// Stand-in for the Environment2 helper's AppStorage: the storage root files are kept under and
// whether an SD card is present.
package com.Environment2;

public class AppStorage {

	public static String getStoragePath() {
		return e.c().getAbsolutePath();
	}

	public static boolean isSdCardAvailable() {
		return e.a();
	}
}
