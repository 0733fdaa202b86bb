// Stand-in for the Environment2 storage helper (e): a() whether a secondary (SD card) storage is
// present, c() the primary external storage, d() the secondary storage (the primary one when
// there is none). The secondary storage is the root of a further external files dir of the
// running application.
package com.Environment2;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Environment;

import java.io.File;

public class e {

	public static boolean a() {
		return secondary() != null;
	}

	public static File c() {
		return Environment.getExternalStorageDirectory();
	}

	public static File d() {
		File secondary = secondary();
		return secondary != null ? secondary : c();
	}

	private static File secondary() {
		Application application = ActivityThread.currentApplication();
		if (application == null)
			return null;
		File[] dirs = application.getExternalFilesDirs(null);
		for (int i = 1; i < dirs.length; i++) {
			if (dirs[i] != null) {
				String path = dirs[i].getAbsolutePath();
				int appDirs = path.indexOf("/Android/");
				return new File(appDirs > 0 ? path.substring(0, appDirs) : path);
			}
		}
		return null;
	}
}
