// Stand-in for the MobileCore ad SDK's CallbackResponse: told when the offer wall is done.
package com.ironsource.mobilcore;

public interface CallbackResponse {

	enum TYPE {
		NO_AD
	}

	void onConfirmation(TYPE type);
}
