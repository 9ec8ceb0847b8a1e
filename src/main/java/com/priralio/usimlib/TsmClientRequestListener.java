/*
 * Client-side receiver for a TSM request's progress and its final answer.
 */
package com.priralio.usimlib;

import org.json.JSONObject;

public interface TsmClientRequestListener {
	void onProgressChanged(JSONObject progress);

	void onRequestStopped(TsmRequest req, TsmResponse res);
}
