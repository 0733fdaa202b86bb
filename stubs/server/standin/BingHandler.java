// Stand-in for the Bing web search results page (www.bing.com/search?q=): result links in the
// sb_tlst headings the lyrics finder reads, pointing at the lyrics site's pages for catalog songs whose
// artist and title words the query holds; a YouTube result too unless the query excludes that site.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;

import static standin.StandIn.esc;

class BingHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String q = StandIn.query(ex).getOrDefault("q", "");
		List<String> words = Catalog.words(q);
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><title>").append(esc(q))
				.append(" - Bing</title></head><body><ol id=\"b_results\">");
		// Only this literal text drops the video result. Other search operators count as plain
		// words here, whereas Bing applies them as filters.
		if (!q.contains("-site:youtube.com"))
			Catalog.searchVideos(q, "relevance").stream().limit(1)
					.forEach(v -> b.append(result("http://www.youtube.com/watch?v=" + v.id, v.title + " - YouTube")));
		for (String song : Catalog.lyrics.keySet())
			if (words.containsAll(Catalog.words(song)))
				b.append(result(LyricsHandler.url(song), song.replace("|", " - ") + " Lyrics"));
		StandIn.send(ex, 200, "text/html; charset=utf-8", b.append("</ol></body></html>").toString());
	}

	private static String result(String url, String title) {
		return "<li class=\"b_algo\"><div class=\"sb_tlst\"><h3><a href=\"" + esc(url) + "\" h=\"ID=SERP,5001.1\">"
				+ esc(title) + "</a></h3></div><div class=\"b_caption\"><cite>" + esc(url) + "</cite></div></li>";
	}
}
