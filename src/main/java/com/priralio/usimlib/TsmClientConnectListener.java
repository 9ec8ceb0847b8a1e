/*
 * Tells a client whether binding to the proxy service succeeded.
 */
package com.priralio.usimlib;

public interface TsmClientConnectListener {
	void onServiceConnected();

	void onServiceConnectFail();
}
