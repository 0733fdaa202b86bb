// Stands in for Twitter API ME's WebViewOAuthDialogWrapper, the web-view sign-in. It shows nothing and runs
// no OAuth: login() signs in the Twitter stand-in's one account and hands its token to the listener.
package impl.android.com.twitterapime.xauth.ui;

import android.webkit.WebView;

import com.twitterapime.xauth.Token;
import com.twitterapime.xauth.ui.OAuthDialogListener;

public class WebViewOAuthDialogWrapper {

    private OAuthDialogListener listener;

    public WebViewOAuthDialogWrapper(WebView view) {
    }

    public void setConsumerKey(String consumerKey) {
    }

    public void setConsumerSecret(String consumerSecret) {
    }

    public void setCallbackUrl(String callbackUrl) {
    }

    public void addOAuthListener(OAuthDialogListener listener) {
        this.listener = listener;
    }

    public void login() {
        listener.onAuthorize(new Token("1001-standin", "standin-secret", "1001", "playlistfan"));
    }
}
