// Stand-in for YouTube's thumbnail server (i.ytimg.com/vi/<id>/<name>.jpg): a small JPEG for each
// catalog video, its colours drawn from the video's id; hq/mq/sd names get the larger sizes.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class ThumbnailHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().split("/", -1);
		if (path.length != 4 || !path[1].equals("vi") || !Catalog.videos.containsKey(path[2])) {
			StandIn.send(ex, 404, "text/plain", "Not found");
			return;
		}
		boolean large = path[3].matches("(hq|mq|sd|maxres).*|0\\.jpg");
		int w = large ? 480 : 120, h = large ? 360 : 90, seed = path[2].hashCode();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, (seed & 0xffffff) ^ (x * 255 / w) << 8 ^ (y * 255 / h));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		StandIn.send(ex, 200, "image/jpeg", out.toByteArray());
	}
}
