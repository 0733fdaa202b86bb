// Stand-in data: the small catalog of videos, channels, playlists, lyrics and settings
// (stubs/data/catalog.txt) that every stand-in server computes its answers from.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

final class Catalog {

	static final class Video {
		String id, title, author, published, keywords;
		int seconds;
		long views;
	}

	static final class Group {
		String id, title, author, updated;
		long subscribers;
		final List<Video> videos = new ArrayList<>();
	}

	static final Map<String, Video> videos = new LinkedHashMap<>();
	static final List<Group> channels = new ArrayList<>(), playlists = new ArrayList<>();
	/** Lyrics by "artist|song", one line per element. */
	static final Map<String, String[]> lyrics = new LinkedHashMap<>();
	static final Map<String, String> settings = new HashMap<>();

	static {
		try {
			for (String line : Files.readAllLines(Paths.get("stubs/data/catalog.txt"), StandardCharsets.UTF_8)) {
				String[] f = line.split("\\|");
				if (f[0].equals("V")) {
					Video v = new Video();
					v.id = f[1]; v.title = f[2]; v.author = f[3]; v.seconds = Integer.parseInt(f[4]);
					v.views = Long.parseLong(f[5]); v.published = f[6]; v.keywords = f[7];
					videos.put(v.id, v);
				} else if (f[0].equals("C")) {
					Group c = group(f[1], f[2], f[2]);
					c.subscribers = Long.parseLong(f[3]);
					for (Video v : videos.values())
						if (v.author.equals(c.title)) c.videos.add(v);
					c.updated = c.videos.stream().map(v -> v.published).max(String::compareTo).orElse("2014-01-01");
					channels.add(c);
				} else if (f[0].equals("P")) {
					Group p = group(f[1], f[2], f[3]);
					p.updated = f[4];
					for (String id : f[5].split(",")) p.videos.add(videos.get(id));
					playlists.add(p);
				} else if (f[0].equals("L")) {
					lyrics.put(f[1] + "|" + f[2], f[3].split("/"));
				} else if (f[0].equals("S")) {
					settings.put(f[1], f[2]);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("stubs/data/catalog.txt", e);
		}
	}

	private static Group group(String id, String title, String author) {
		Group g = new Group();
		g.id = id; g.title = title; g.author = author;
		return g;
	}

	static Group find(List<Group> groups, String idOrTitle) {
		for (Group g : groups)
			if (g.id.equals(idOrTitle) || g.title.equalsIgnoreCase(idOrTitle)) return g;
		return null;
	}

	static List<String> words(String text) {
		return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
				.filter(w -> !w.isEmpty()).collect(Collectors.toList());
	}

	/** How many of the query's words the text holds. */
	static int hits(List<String> query, String text) {
		List<String> have = words(text);
		int n = 0;
		for (String w : query)
			if (have.contains(w)) n++;
		return n;
	}

	/** Videos holding a word of the query, title words weighing double, in the feed's order. */
	static List<Video> searchVideos(String q, String orderBy) {
		List<String> query = words(q);
		ToIntFunction<Video> score = v -> 2 * hits(query, v.title) + hits(query, v.author + " " + v.keywords);
		// An orderBy of rating falls back to the word-score ranking here, whereas the YouTube feed
		// sorts by rating for that value.
		Comparator<Video> order = "published".equals(orderBy) ? Comparator.comparing((Video v) -> v.published).reversed()
				: "viewCount".equals(orderBy) ? Comparator.comparingLong((Video v) -> v.views).reversed()
				: Comparator.comparingInt(score).reversed().thenComparing(Comparator.comparingLong((Video v) -> v.views).reversed());
		return videos.values().stream().filter(v -> score.applyAsInt(v) > 0).sorted(order).collect(Collectors.toList());
	}

	/** Playlists or channels whose title, owner or videos' keywords hold a word of the query. */
	static List<Group> searchGroups(List<Group> groups, String q) {
		List<String> query = words(q);
		ToIntFunction<Group> score = g -> 2 * hits(query, g.title + " " + g.author)
				+ hits(query, g.videos.stream().map(v -> v.keywords).distinct().collect(Collectors.joining(" ")));
		return groups.stream().filter(g -> score.applyAsInt(g) > 0)
				.sorted(Comparator.comparingInt(score).reversed()).collect(Collectors.toList());
	}

	/** Up to ten artist, song or "artist song" phrases with a word starting with the prefix, phrases starting with it first. */
	static List<String> suggest(String prefix) {
		String p = String.join(" ", words(prefix));
		Map<String, Long> phrases = new LinkedHashMap<>();
		for (Video v : videos.values()) {
			String song = v.title.substring(v.title.indexOf(" - ") + 3).replaceAll("\\(.*\\)", "");
			for (String phrase : new String[] {v.author, song, v.author + " " + song})
				phrases.merge(String.join(" ", words(phrase)), v.views, Long::sum);
		}
		return phrases.entrySet().stream()
				.filter(e -> !p.isEmpty() && (e.getKey().startsWith(p) || e.getKey().contains(" " + p)))
				.sorted(Comparator.comparing((Map.Entry<String, Long> e) -> !e.getKey().startsWith(p))
						.thenComparing(Map.Entry.comparingByValue(Comparator.reverseOrder())))
				.limit(10).map(Map.Entry::getKey).collect(Collectors.toList());
	}

	/** The page that start-index (from 1) and max-results (25 unless given) ask for. */
	static <T> List<T> page(List<T> all, Map<String, String> q) {
		int start = Integer.parseInt(q.getOrDefault("start-index", "1"));
		int from = Math.min(all.size(), Math.max(0, start - 1));
		return all.subList(from, Math.min(all.size(), from + pageSize(q)));
	}

	static int pageSize(Map<String, String> q) {
		return Math.min(50, Integer.parseInt(q.getOrDefault("max-results", "25")));
	}

	static String duration(int seconds) {
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
