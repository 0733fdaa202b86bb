/*
 * Static helpers for the app: unit conversion, stream and text-file copying, a free-space
 * estimate, stopping the current player, and a check on whether a timed ad is due. The methods
 * keep no state of their own. isAppBrainDue is the only one that stores anything: a timestamp in
 * the default shared preferences, refreshed on each due result. Most helpers catch their
 * exceptions and fall back to a default instead of throwing.
 */
package com.belnoro.utlis;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.belnoro.playback.PlaybackManager;
import com.belnoro.playtube2.BannerAdManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class AppUtils {
	public static int dpToPixels(int dp, Context context) {
	    float xdpi = context.getResources().getDisplayMetrics().xdpi;
	    // Scales by horizontal density against the 160 dpi baseline and rounds the result; at an
	    // xdpi of 320, 10 dp gives 20 px.
	    return Math.round((xdpi / 160f) * dp);
	}
	public static void copyStream(InputStream input, OutputStream output) {
	    try {
	        int n = 0;
	        byte[] buffer = new byte[1024];
	        // Copies in 1024-byte chunks until read returns -1. Any exception ends the copy
	        // silently, and neither stream is closed here.
	        while (-1 != (n = input.read(buffer, 0, 1024))) {
	            output.write(buffer, 0, n);
	        }
	    }
	    catch (Exception e){
	        // Do nothing
	    }
	}
	public static float availableSpaceMb(File path) {
        // Fallback of 100 MB in bytes, which the method returns as 100.0 when StatFs fails.
        long total = 1024 * 1024 * 100;
        try {
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // For example, 2560 available blocks of 4096 bytes give 10485760 bytes, which the
            // division below turns into 10.0 MB.
            total = availableBlocks * blockSize;
        } catch (Exception e) {
            // keep the 100 MB default
        }
        return ((float) total) / (float) (1024 * 1024);
    }
	public static String readFileText(String path){
        try
        {
        	File file = new File(path);
        	if (file.exists()){
	            try ( InputStream inputStream = new FileInputStream(file) ) {
	                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
	                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
	                String receiveString = "";
	                StringBuilder stringBuilder = new StringBuilder();
	                // readLine drops line breaks, so a file holding "a" and "b" on two lines comes
	                // back as "ab". A missing file or any read error yields "".
	                while ( (receiveString = bufferedReader.readLine()) != null ) {
	                    stringBuilder.append(receiveString);
	                }
	                return stringBuilder.toString();
	            }
        	}
            return "";
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
	public static void stopPlayback() {
        // Each link of the chain is checked before use; with no now-playing activity or no player,
        // nothing is stopped.
        if (PlaybackManager.getInstance().getNowPlayingActivity() != null && PlaybackManager.getInstance().getNowPlayingActivity().getStreamingPlayer() != null) {
            PlaybackManager.getInstance().getNowPlayingActivity().getStreamingPlayer().reset();
            if (PlaybackManager.getInstance().getNowPlayingActivity().getVideoView() != null)
                PlaybackManager.getInstance().getNowPlayingActivity().getVideoView().stopPlayback();
        }
    }
	public static void writeFileText(String text, String path){
        try
        {
        	File file = new File(path);
            if(!file.exists()){
              file.createNewFile();
            }
            try (FileOutputStream stream = new FileOutputStream(file)) {
                // Replaces any existing content and encodes with the platform default charset.
                stream.write(text.getBytes());
                stream.flush();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	// A timer of "0" means AppBrain is always due; otherwise the timer is in hours.
	public static boolean isAppBrainDue(Activity context){
		if (BannerAdManager.exitAdTimer.equals("0"))
			return true;
		long time = 1000 * 60 * 60 * 24;
		try {
			// Converts hours to milliseconds, so "6" gives 21600000. A value that does not parse
			// keeps the 24-hour default.
			time = Long.valueOf(BannerAdManager.exitAdTimer) * 1000 * 60 * 60;
		} catch (Exception e) {
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		long lastShow = prefs.getLong("AppBrain", 0);
		long currentTime = System.currentTimeMillis();
		if (lastShow == 0) {
			// first run -> due for AppBrain
			editor.putLong("AppBrain", currentTime);
			editor.commit();
			return true;
		}
		long diff = currentTime - lastShow;
		// The test is strictly greater, so exactly one interval after the stored time is not yet
		// due. A due result restarts the interval from now.
		if (diff > time) {
			editor.putLong("AppBrain", currentTime);
			editor.commit();
			return true;
		}
		return false;
	}
}
