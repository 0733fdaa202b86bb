// Stands in for the Twitter client library's sign-in callback.
package com.twitterapi.oauth.flow;

import com.twitterapi.oauth.AccessToken;

public interface AuthorizationListener {

    void onAuthorized(AccessToken token);

    void onFailure(String message);

    void onError(String error, String description);
}
