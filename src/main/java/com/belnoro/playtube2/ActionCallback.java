/*
 * A callback with one no-argument method, called when an action has finished.
 */
package com.belnoro.playtube2;

public interface ActionCallback {
	public void onFinished();
}
