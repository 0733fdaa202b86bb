// Stand-in for YouTube's data API v2 feeds (gdata.youtube.com/feeds/api): video search by relevance,
// published date or view count with start-index/max-results paging, one video, playlist and channel
// search, and a playlist's or channel's videos, as Atom in the form the app's parsers read.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import standin.Catalog.Group;
import standin.Catalog.Video;

import static standin.StandIn.esc;

class GdataHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().replaceFirst("^/feeds/api/", "").split("/", -1);
		Map<String, String> q = StandIn.query(ex);
		String term = q.getOrDefault("q", "");
		String body = null;
		if (path[0].equals("videos") && path.length == 1) {
			body = videoFeed("YouTube Videos matching query: " + term, "http://www.youtube.com",
					Catalog.searchVideos(term, q.get("orderby")), q);
		} else if (path[0].equals("videos")) {
			Video v = Catalog.videos.get(path[1]);
			if (v != null) body = "<?xml version='1.0' encoding='UTF-8'?>" + entry(v).replace("<entry>", "<entry " + NS + ">");
		} else if (path[0].equals("playlists") && path.length > 1 && path[1].equals("snippets")) {
			List<Group> found = Catalog.searchGroups(Catalog.playlists, term);
			StringBuilder b = head("YouTube Playlists matching query: " + term, null, found.size(), q);
			for (Group p : Catalog.page(found, q))
				b.append("<entry><updated>").append(p.updated).append("T00:00:00.000Z</updated><title>").append(esc(p.title))
						.append("</title><link rel='alternate' type='text/html' href='http://www.youtube.com/playlist?list=").append(p.id)
						.append("'/><author><name>").append(esc(p.author)).append("</name></author><yt:countHint>").append(p.videos.size())
						.append("</yt:countHint><media:group><media:thumbnail url='http://i.ytimg.com/vi/").append(p.videos.get(0).id)
						.append("/default.jpg' height='90' width='120' yt:name='default'/></media:group><yt:playlistId>").append(p.id)
						.append("</yt:playlistId></entry>");
			body = b.append("</feed>").toString();
		} else if (path[0].equals("playlists")) {
			Group p = Catalog.find(Catalog.playlists, path[1]);
			if (p != null) body = videoFeed(p.title, "http://www.youtube.com/playlist?list=" + p.id, p.videos, q);
		} else if (path[0].equals("channels")) {
			List<Group> found = Catalog.searchGroups(Catalog.channels, term);
			StringBuilder b = head("YouTube Channels matching query: " + term, null, found.size(), q);
			for (Group c : Catalog.page(found, q))
				b.append("<entry><updated>").append(c.updated).append("T00:00:00.000Z</updated><title>").append(esc(c.title))
						.append("</title><link rel='alternate' type='text/html' href='http://www.youtube.com/channel/").append(c.id)
						.append("'/><author><name>").append(esc(c.author)).append("</name></author><yt:channelId>").append(c.id)
						.append("</yt:channelId><gd:feedLink rel='http://gdata.youtube.com/schemas/2007#channel.content' href='https://gdata.youtube.com/feeds/api/users/")
						.append(c.id).append("/uploads?v=2' countHint='").append(c.videos.size())
						.append("'/><media:thumbnail url='http://i.ytimg.com/vi/").append(c.videos.get(0).id)
						.append("/default.jpg'/><yt:channelStatistics subscriberCount='").append(c.subscribers).append("' viewCount='")
						.append(c.videos.stream().mapToLong(v -> v.views).sum()).append("'/></entry>");
			body = b.append("</feed>").toString();
		} else if (path[0].equals("users") && path.length > 2 && path[2].equals("uploads")) {
			Group c = Catalog.find(Catalog.channels, path[1]);
			if (c != null) body = videoFeed("Uploads by " + c.title, "http://www.youtube.com/channel/" + c.id, c.videos, q);
		}
		if (body == null) StandIn.send(ex, 404, "text/plain", "Not found");
		else StandIn.send(ex, 200, "application/atom+xml; charset=UTF-8", body);
	}

	private static final String NS = "xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'"
			+ " xmlns:media='http://search.yahoo.com/mrss/' xmlns:gd='http://schemas.google.com/g/2005' xmlns:yt='http://gdata.youtube.com/schemas/2007'";

	/** The feed's own title, link (videos only) and author come first; the app skips them. */
	private static StringBuilder head(String title, String link, int total, Map<String, String> q) {
		StringBuilder b = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed ").append(NS)
				.append("><updated>2014-06-01T00:00:00.000Z</updated><title>").append(esc(title)).append("</title>");
		if (link != null) b.append("<link rel='alternate' type='text/html' href='").append(link).append("'/>");
		return b.append("<author><name>YouTube</name><uri>http://www.youtube.com/</uri></author><openSearch:totalResults>")
				.append(total).append("</openSearch:totalResults><openSearch:startIndex>").append(q.getOrDefault("start-index", "1"))
				.append("</openSearch:startIndex><openSearch:itemsPerPage>").append(Catalog.pageSize(q)).append("</openSearch:itemsPerPage>");
	}

	private static String videoFeed(String title, String link, List<Video> all, Map<String, String> q) {
		StringBuilder b = head(title, link, all.size(), q);
		for (Video v : Catalog.page(all, q)) b.append(entry(v));
		return b.append("</feed>").toString();
	}

	private static String entry(Video v) {
		// Every entry here has a favoriteCount of 0 and a publish time of noon on the catalog
		// date, whatever the video, where YouTube's feeds gave each video's own favorite count and
		// publish time.
		return "<entry><id>tag:youtube.com,2008:video:" + v.id + "</id><published>" + v.published + "T12:00:00.000Z</published><title>"
				+ esc(v.title) + "</title><link rel='alternate' type='text/html' href='http://www.youtube.com/watch?v=" + v.id
				+ "&amp;feature=youtube_gdata'/><author><name>" + esc(v.author) + "</name></author><media:group><media:thumbnail url='http://i.ytimg.com/vi/"
				+ v.id + "/default.jpg' height='90' width='120' yt:name='default'/><yt:duration seconds='" + v.seconds
				+ "'/><yt:videoid>" + v.id + "</yt:videoid></media:group><yt:statistics favoriteCount='0' viewCount='" + v.views + "'/></entry>";
	}
}
