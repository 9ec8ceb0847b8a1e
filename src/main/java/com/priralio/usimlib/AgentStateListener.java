/*
 * Client-side receiver for agent state codes and ARAM issue progress.
 */
package com.priralio.usimlib;

import org.json.JSONObject;

public interface AgentStateListener {
	void onRequestState(int stateCode);

	void onProgressChanged(JSONObject progress);
}
