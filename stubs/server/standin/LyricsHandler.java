// Stand-in for one lyrics site (www.lyricsmode.com/lyrics/<a>/<artist>/<song>.html): the page of a catalog
// song's lyrics in the element the sites file's cropping pattern cuts out, or its no-lyrics page.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import static standin.StandIn.esc;

class LyricsHandler implements HttpHandler {

	static final String HOST = "www.lyricsmode.com";
	/** The sites file's fields for this site: keyword, cropping pattern, no-result text. */
	static final String KEYWORD = "lyricsmode.com/lyrics/", CROP = "<p id=\"lyrics_text\" class=\"ui-annotatable\">(?<lyrics>.*?)</p>",
			NO_RESULT = "No lyrics found";

	/** The page address of a song keyed "artist|song". */
	static String url(String song) {
		String[] parts = song.split("\\|");
		return "http://" + HOST + "/lyrics/" + slug(parts[0]).charAt(0) + "/" + slug(parts[0]) + "/" + slug(parts[1]) + ".html";
	}

	private static String slug(String s) {
		return String.join("_", Catalog.words(s));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		for (String song : Catalog.lyrics.keySet())
			if (url(song).equals("http://" + HOST + ex.getRequestURI().getPath())) {
				String title = esc(song.replace("|", " - ")) + " Lyrics";
				StandIn.send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + title
						+ "</title></head><body><h1>" + title + "</h1>\n<p id=\"lyrics_text\" class=\"ui-annotatable\">"
						+ esc(String.join("\n", Catalog.lyrics.get(song))).replace("\n", "<br />\n")
						+ "</p>\n<div class=\"share\">Share these lyrics</div></body></html>");
				return;
			}
		StandIn.send(ex, 404, "text/html", "<html><body><p>" + NO_RESULT + "</p></body></html>");
	}
}
