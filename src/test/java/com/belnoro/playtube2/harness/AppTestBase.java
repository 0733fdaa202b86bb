/*
 * Gives every test a fresh simulated device and the calls that drive the app. The @Before methods
 * empty and mount the external storage folder and reset the app's singletons, register free space
 * and an accepting MediaPlayer, and start the local servers once with the app's static addresses
 * pointed at them. launch, search and settle then run the app and wait until its background work
 * and the servers' answers are in.
 */
package com.belnoro.playtube2.harness;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.belnoro.lyrics.SiteManager;
import com.badgetabs.BadgeCounter;
import com.belnoro.model.LocationInfo;
import com.belnoro.playback.ExtractorScriptManager;
import com.belnoro.playback.FavoriteManager;
import com.belnoro.playback.GenreManager;
import com.belnoro.playback.PlaybackManager;
import com.belnoro.playback.PlaylistManager;
import com.belnoro.playback.VideoHistory;
import com.belnoro.playtube2.R;
import com.belnoro.playtube2.TabActivityPlayTube;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandIn;

/**
 * Base of the app's Robolectric tests: the tab host shadows, and before each test the stand-in
 * servers (started once per JVM, their key trusted for https) with the app's fixed-address settings
 * pointed at them. Conscrypt stays off: as the first security provider it breaks the JDK's TLS
 * (EC parameters), which the stand-ins and the app's https calls use.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = {TabHostShadows.TabHostShadow.class, TabHostShadows.TabSpecShadow.class,
		TabHostShadows.TabActivityShadow.class, TabHostShadows.ActivityGroupShadow.class,
		TabHostShadows.LocalActivityManagerShadow.class})
public abstract class AppTestBase {

	/**
	 * The device's external storage, mounted: one folder for the JVM, as the app keeps paths under it
	 * in static fields, emptied before each test.
	 */
	@Before
	public void mountExternalStorage() throws Exception {
		// The process id in the folder name keeps JVMs running at the same time out of each
		// other's folders.
		Path sdCard = new File(System.getProperty("java.io.tmpdir"), "sdcard-" + ProcessHandle.current().pid()).toPath();
		if (Files.exists(sdCard)) {
			try (Stream<Path> files = Files.walk(sdCard)) {
				// Reverse order deletes each file before the folder that holds it, since
				// File.delete fails on a non-empty folder; the root goes too and is recreated
				// below.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		Files.createDirectories(sdCard);
		ShadowEnvironment.setExternalStorageDirectory(sdCard);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		newProcess();
	}

	/**
	 * A new process: the app's singletons start empty and read what is stored. It runs once the
	 * storage is mounted, because their classes take their folders from it when first touched.
	 */
	private static void newProcess() throws Exception {
		reset(PlaybackManager.class, "instance");
		reset(VideoHistory.class, "instance", "videos");
		reset(FavoriteManager.class, "instance", "favorites");
		reset(PlaylistManager.class, "instance", "playlistNames", "playlistVideos");
		reset(LocationInfo.class, "_instance");
		reset(GenreManager.class, "instance", "genres");
		reset(BadgeCounter.class, "instance");
		reset(SiteManager.class, "instance");
	}

	private static void reset(Class<?> type, String... fields) throws Exception {
		for (String name : fields) {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// A field whose name ends in instance, _instance included, becomes null so the next
			// getInstance builds anew; any other field gets a new object from its declared type's
			// no-argument constructor, so that type must be a concrete class, and each named field
			// must be static.
			field.set(null, name.endsWith("instance") ? null : field.getType().getDeclaredConstructor().newInstance());
		}
	}

	/**
	 * A device's media host: free space as StatFs reports it (Robolectric reports none unless told),
	 * and a MediaPlayer that accepts any data source as ten minutes of media.
	 */
	@Before
	public void deviceMedia() {
		// 1 << 20 is 1,048,576 blocks in all and 1 << 19 is 524,288 free and available, so half of
		// the root's space reads as free.
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		// 600000 ms is the ten minutes, and the second argument, the preparation delay, is zero.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	@Before
	public void startStandIns() throws Exception {
		startServers();
		// These static fields are rewritten before every test, which works because toStandIn maps
		// an address it already rewrote to itself.
		ExtractorScriptManager.versionXmlUrl = toStandIn(ExtractorScriptManager.versionXmlUrl);
		ExtractorScriptManager.fullJsXmlUrl = toStandIn(ExtractorScriptManager.fullJsXmlUrl);
		SiteManager.UPDATE_DB = toStandIn(SiteManager.UPDATE_DB);
		LocationInfo.locationUrl = toStandIn(LocationInfo.locationUrl);
	}

	/**
	 * Starts the stand-in servers once per JVM and makes https trust the JDK's authorities and the
	 * stand-in's certificate: HttpsURLConnection and the Apache client's default SSLSocketFactory
	 * (which copies it when first used in a sandbox) both take it.
	 */
	public static synchronized void startServers() throws Exception {
		// A system property is one per JVM, while each Robolectric sandbox loads its own copy of
		// this class with its own statics and lock, so the listener and every sandbox see the same
		// mark.
		if (System.getProperty(StandIn.STARTED) != null) return;
		StandIn.start();
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
			trusted.load(in, "changeit".toCharArray());
		}
		KeyStore standIn = StandIn.keyStore();
		trusted.setCertificateEntry("stand-in", standIn.getCertificate(standIn.aliases().nextElement()));
		// Both factories are asked of SunJSSE by name, so the JDK's implementation is used
		// whatever the order of installed providers.
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		trust.init(trusted);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	/** The same address on the config server's stand-in at 127.0.0.1. */
	private static String toStandIn(String url) {
		// Only an http scheme and its host are replaced, a port in the host part with them, and
		// the path and query are kept; https addresses are left as they are.
		return url.replaceFirst("^http://[^/]+", "http://127.0.0.1");
	}

	/** Starts the app from its launcher intent, as the launcher does, and lets it settle. */
	public static TabActivityPlayTube launch() throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		TabActivityPlayTube home = Robolectric.buildActivity(TabActivityPlayTube.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		settle();
		return home;
	}

	/** Types the term into the search tab's box and presses search; returns the tab's list. */
	public static ListView search(Activity searchTab, String term) throws InterruptedException {
		TextView box = searchTab.findViewById(R.id.editTextSearchYoutube);
		box.setText(term);
		// This settle lets anything the text change posted run before the search action reads the
		// box.
		settle();
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		return searchTab.findViewById(android.R.id.list);
	}

	/**
	 * Runs the main looper, its clock keeping pace, while background tasks and the stand-ins answer,
	 * until nothing has been posted to it for a second (20 seconds at most).
	 */
	public static void settle() throws InterruptedException {
		// quiet counts back-to-back steps that ended with the looper idle; ten steps of 100 ms
		// make the quiet second, and 200 steps make the 20-second cap, after which it returns
		// without failing.
		for (int quiet = 0, step = 0; quiet < 10 && step < 200; step++) {
			// idleFor moves the looper clock 100 ms and runs what falls due; the sleep gives
			// background threads and the servers the same time in real terms.
			shadowMainLooper().idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			quiet = shadowMainLooper().isIdle() ? quiet + 1 : 0;
		}
	}
}
