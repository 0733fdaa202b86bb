// Stand-in for the Environment2 storage helper (de.jockels.open.Environment2):
// isSecondaryExternalStorageAvailable() whether a secondary (SD card) storage is present,
// getCardDirectory() the secondary storage (the primary one when there is none), and
// getPrimaryExternalStorageDirectory() the primary external storage. The secondary storage is the
// root of a further external files dir of the running application.
package de.jockels.open;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Environment;

import java.io.File;

public class Environment2 {

	public static boolean isSecondaryExternalStorageAvailable() {
		return secondary() != null;
	}

	public static File getPrimaryExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}

	public static File getCardDirectory() {
		File secondary = secondary();
		return secondary != null ? secondary : getPrimaryExternalStorageDirectory();
	}

	private static File secondary() {
		Application application = ActivityThread.currentApplication();
		if (application == null)
			return null;
		File[] dirs = application.getExternalFilesDirs(null);
		for (int i = 1; i < dirs.length; i++) {
			if (dirs[i] != null) {
				String path = dirs[i].getAbsolutePath();
				int androidDir = path.indexOf("/Android/");
				return new File(androidDir > 0 ? path.substring(0, androidDir) : path);
			}
		}
		return null;
	}
}
