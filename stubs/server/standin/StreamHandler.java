// Stand-in for the video stream servers (googlevideo.com/videoplayback): a generated video body for
// the catalog video, about 1 KB per second of its duration, served only with the signature the watch
// page handed out, with Range support.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StreamHandler implements HttpHandler {

	static final String HOST = "r1.googlevideo.com";

	static String url(String id, String itag) {
		return "http://" + HOST + "/videoplayback?id=" + id + "&itag=" + itag;
	}

	static String signature(String id) {
		return String.format("%08X.%08X", id.hashCode(), new StringBuilder(id).reverse().toString().hashCode());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = StandIn.query(ex);
		Catalog.Video v = Catalog.videos.get(q.get("id"));
		if (v == null || !signature(v.id).equals(q.get("signature"))) {
			StandIn.send(ex, 403, "text/plain", "Forbidden");
			return;
		}
		// An MP4 'ftyp' box, then an 'mdat' box of bytes drawn from the video's id.
		byte[] body = new byte[v.seconds * 1024];
		new Random(v.id.hashCode()).nextBytes(body);
		ByteBuffer.wrap(body).putInt(24).put("ftypisom".getBytes()).putInt(0x200).put("isommp41".getBytes())
				.putInt(body.length - 24).put("mdat".getBytes());
		String type = "18".equals(q.get("itag")) ? "video/mp4" : "video/webm";
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		Matcher range = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		if (range.matches() && !range.group(1).isEmpty()) {
			int from = Integer.parseInt(range.group(1));
			int to = range.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(range.group(2)));
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
				StandIn.send(ex, 416, type, new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
			StandIn.send(ex, 206, type, Arrays.copyOfRange(body, from, to + 1));
		} else {
			StandIn.send(ex, 200, type, body);
		}
	}
}
