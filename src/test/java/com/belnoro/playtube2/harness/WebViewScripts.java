/*
 * The shadow records interface names, and after each loadDataWithBaseURL it posts a task that
 * passes the page to run, which builds a Rhino scope and evaluates each script block in page
 * order.
 */
package com.belnoro.playtube2.harness;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The WebView's part that Robolectric leaves out: running a loaded page's JavaScript. With
 * {@link Shadow} among a test's shadows, a page the app loads with loadDataWithBaseURL has its
 * &lt;script&gt; contents run in Rhino once the load call has returned, as a WebView runs them after
 * loading, with each object the app registered by addJavascriptInterface under its name and the
 * browser's atob.
 */
public final class WebViewScripts {

	/**
	 * Lazy and with DOTALL, the pattern takes each block's body alone even across lines;
	 * attributes are skipped, and a tag with only a src gives an empty body.
	 */
	private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	@Implements(WebView.class)
	public static class Shadow extends ShadowWebView {
		private final List<String> names = new ArrayList<>();

		@Implementation
		protected void addJavascriptInterface(Object object, String name) {
			super.addJavascriptInterface(object, name);
			names.add(name);
		}

		@Implementation
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
			new Handler(Looper.getMainLooper()).post(() -> {
				// The page read is the latest load at the time the task runs, so two quick loads
				// run the second page twice.
				if (!wasDestroyCalled()) run(getLastLoadDataWithBaseURL().data, this);
			});
		}
	}

	/** Runs the page's scripts in order in one scope; a script error ends the run, as in a page. */
	public static void run(String html, Shadow webView) {
		Context cx = Context.enter();
		try {
			// -1 makes Rhino interpret scripts rather than compile them to classes.
			cx.setOptimizationLevel(-1);
			Scriptable scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, "atob", new BaseFunction() {
				@Override
				public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
					// The MIME decoder skips characters outside the alphabet, such as line breaks,
					// and ISO-8859-1 maps each byte to one char from 0 to 255, as atob's result
					// does.
					return new String(Base64.getMimeDecoder().decode(Context.toString(args[0])), StandardCharsets.ISO_8859_1);
				}
			});
			for (String name : webView.names)
				ScriptableObject.putProperty(scope, name, Context.javaToJS(webView.getJavascriptInterface(name), scope));
			Matcher script = SCRIPT.matcher(html);
			while (script.find())
				cx.evaluateString(scope, script.group(1), "page", 1, null);
		} catch (RhinoException e) {
			// The error is printed, not thrown, so the test goes on without the rest of the page.
			System.err.println("page script: " + e.details() + " at line " + e.lineNumber());
		} finally {
			Context.exit();
		}
	}
}
