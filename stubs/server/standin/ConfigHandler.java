// Stand-in for the app's own config server (reached at a fixed address, here 127.0.0.1): extractor
// script version and FullJS script, lyrics sites version and sites file, and the caller's country code.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

class ConfigHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String here = "http://" + ex.getRequestHeaders().getFirst("Host");
		if (path.equals("/apps/android_init/FullJS.xml")) {
			// The stand-in's extractor script (stubs/data/extractor.html), Base64 in "html" as the app expects.
			StandIn.send(ex, 200, "application/json", "{\"html\": \"" + b64(Files.readString(Paths.get("stubs/data/extractor.html")))
					+ "\", \"url\": \"http://www.youtube.com/watch?v=%s\"}");
		} else if (path.startsWith("/apps/android_init/")) {
			StandIn.send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><playtube><country><fulljsversion>"
					+ Catalog.settings.get("fulljsversion") + "</fulljsversion></country></playtube>");
		} else if (path.equals("/apps/LyricsFinderLocalService/version.xml")) {
			StandIn.send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><LyricsFinder><Version>"
					+ Catalog.settings.get("sitesversion") + "</Version><link>" + here
					+ "/apps/LyricsFinderLocalService/Sites.txt</link></LyricsFinder>");
		} else if (path.equals("/apps/LyricsFinderLocalService/Sites.txt")) {
			StandIn.send(ex, 200, "text/plain; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><sites><site><searchurl>"
					+ b64(LyricsHandler.KEYWORD) + "</searchurl><croppingRegex>" + b64(LyricsHandler.CROP)
					+ "</croppingRegex><noResultStrings>" + b64(LyricsHandler.NO_RESULT) + "</noResultStrings></site></sites>");
		} else if (path.equals("/apps/GetLocationCode/GetLocation.aspx")) {
			// The country of the caller's first Accept-Language, else the catalog's.
			String language = String.valueOf(ex.getRequestHeaders().getFirst("Accept-Language"));
			StandIn.send(ex, 200, "text/plain", language.matches("[a-zA-Z]{2}-[a-zA-Z]{2}.*")
					? language.substring(3, 5).toLowerCase() : Catalog.settings.get("country"));
		} else {
			StandIn.send(ex, 404, "text/plain", "Not found");
		}
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
