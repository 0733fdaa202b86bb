// Stand-in for www.youtube.com: the results page (search_query, search_sort) whose data-context-item
// attributes the app scrapes, and the watch page whose url_encoded_fmt_stream_map the extractor script
// reads to find a video's stream.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.Catalog.Video;

import static standin.StandIn.esc;

class YoutubeHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = StandIn.query(ex);
		String path = ex.getRequestURI().getPath();
		if (path.equals("/results")) {
			String sort = q.getOrDefault("search_sort", "");
			List<Video> found = Catalog.searchVideos(q.getOrDefault("search_query", ""),
					sort.equals("video_date_uploaded") ? "published" : sort.equals("video_view_count") ? "viewCount" : "relevance");
			StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><title>").append(esc(q.getOrDefault("search_query", "")))
					.append(" - YouTube</title></head><body><p class=\"num-results\">About ").append(found.size()).append(" results</p>");
			if (!found.isEmpty()) {
				Video top = Catalog.videos.values().stream().max((a, c) -> Long.compare(a.views, c.views)).get();
				b.append("<div class=\"promoted-videos pyv-promoted-videos\">").append(item(top)).append(" </div>");
			}
			b.append("<ol class=\"item-section\">");
			for (Video v : found.subList(0, Math.min(20, found.size()))) b.append(item(v));
			StandIn.send(ex, 200, "text/html; charset=utf-8", b.append("</ol></body></html>").toString());
		} else if (path.equals("/watch") && Catalog.videos.containsKey(q.get("v"))) {
			Video v = Catalog.videos.get(q.get("v"));
			StringBuilder map = new StringBuilder();
			for (String itag : new String[] {"43", "18"}) {
				String type = itag.equals("18") ? "video/mp4" : "video/webm";
				map.append(map.length() == 0 ? "" : ",").append("itag=").append(itag).append("\\u0026url=")
						.append(URLEncoder.encode(StreamHandler.url(v.id, itag), StandardCharsets.UTF_8))
						.append("\\u0026fallback_host=tc.v1.cache1.googlevideo.com\\u0026sig=").append(StreamHandler.signature(v.id))
						.append("\\u0026type=").append(URLEncoder.encode(type, StandardCharsets.UTF_8)).append("\\u0026quality=medium");
			}
			StandIn.send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + esc(v.title)
					+ " - YouTube</title></head><body><div id=\"player\"></div><script>var ytplayer = ytplayer || {};"
					+ "ytplayer.config = {\"args\": {\"video_id\": \"" + v.id + "\", \"url_encoded_fmt_stream_map\": \"" + map
					+ "\", \"title\": \"" + v.title.replace("\"", "\\\"") + "\", \"length_seconds\": \"" + v.seconds
					+ "\"}};</script></body></html>");
		} else {
			StandIn.send(ex, 404, "text/html", "<html><body>This page isn't available.</body></html>");
		}
	}

	private static String item(Video v) {
		return "<li><div class=\"yt-lockup\" data-context-item-id=\"" + v.id + "\" data-video-ids=\"" + v.id
				+ "\" data-context-item-title=\"" + esc(v.title) + "\" data-context-item-user=\"" + esc(v.author)
				+ "\" data-context-item-time=\"" + Catalog.duration(v.seconds) + "\" data-context-item-views=\""
				+ NumberFormat.getIntegerInstance(Locale.US).format(v.views) + " views\"></div></li>";
	}
}
