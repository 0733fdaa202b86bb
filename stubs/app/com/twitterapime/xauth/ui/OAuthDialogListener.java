// Stands in for Twitter API ME's OAuthDialogListener: the sign-in callback.
package com.twitterapime.xauth.ui;

import com.twitterapime.xauth.Token;

public interface OAuthDialogListener {

    void onAuthorize(Token token);

    void onAccessDenied(String message);

    void onFail(String error, String description);
}
