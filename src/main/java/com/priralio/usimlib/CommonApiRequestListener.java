/*
 * Client-side receiver for the device and SIM identifiers the common API answers, one method each,
 * plus its errors as JSON.
 */
package com.priralio.usimlib;

import org.json.JSONObject;

public interface CommonApiRequestListener {
	void onRequestDeviceId(String deviceId);

	void onRequestImei(String imei);

	void onRequestMeid(String meid);

	void onRequestSimSerialNumber(String simSerialNumber);

	void onRequestSubscriberId(String subscriberId);

	void onRequestSerial(String serial);

	void onError(JSONObject error);
}
