// Stand-in for the search suggestion service (suggestqueries.google.com/complete/search, output=toolbar):
// XML CompleteSuggestion elements for the catalog phrases that fit the typed prefix.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

class SuggestHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange ex) throws IOException {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
		for (String s : Catalog.suggest(StandIn.query(ex).getOrDefault("q", "")))
			b.append("<CompleteSuggestion><suggestion data=\"").append(StandIn.esc(s)).append("\"/></CompleteSuggestion>");
		StandIn.send(ex, 200, "text/xml; charset=UTF-8", b.append("</toplevel>").toString());
	}
}
