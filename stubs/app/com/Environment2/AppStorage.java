// Stand-in for AppStorage, the storage helper beside Environment2: the storage root files are kept
// under and whether an SD card is present.
package com.Environment2;

import de.jockels.open.Environment2;

public class AppStorage {

	public static String getStoragePath() {
		return Environment2.getPrimaryExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean isSdCardAvailable() {
		return Environment2.isSecondaryExternalStorageAvailable();
	}
}
