// Stands in for the Twitter library's web-view sign-in. It shows nothing and runs no OAuth: start()
// signs in the Twitter stand-in's one account and hands its token to the listener.
package oauth.library.android.twitter.ui.webview;

import android.webkit.WebView;

import com.twitterapi.oauth.AccessToken;
import com.twitterapi.oauth.flow.AuthorizationListener;

public class WebAuthorizer {

    private AuthorizationListener listener;

    public WebAuthorizer(WebView view) {
    }

    public void setConsumerKey(String consumerKey) {
    }

    public void setConsumerSecret(String consumerSecret) {
    }

    public void setCallbackUrl(String callbackUrl) {
    }

    public void setListener(AuthorizationListener listener) {
        this.listener = listener;
    }

    public void start() {
        listener.onAuthorized(new AccessToken("1001-standin", "standin-secret", "1001", "playlistfan"));
    }
}
