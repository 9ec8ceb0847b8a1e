/*
 * Parcels as its JSON text and parses it back, so a client gets every field the server or
 * errorResponse put in. Text that is not a JSON object fails the constructor with JSONException,
 * which the parcel reader rethrows unchecked.
 */
package com.priralio.usimlib;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** The TSM server's JSON answer: "result_code" ("0000" is success) and "result_msg" among its fields. */
public class TsmResponse extends JSONObject implements Parcelable {
	public TsmResponse(String json) throws JSONException {
		super(json);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(toString());
	}

	public static final Creator<TsmResponse> CREATOR = new Creator<TsmResponse>() {
		@Override
		public TsmResponse createFromParcel(Parcel in) {
			try {
				return new TsmResponse(in.readString());
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public TsmResponse[] newArray(int size) {
			return new TsmResponse[size];
		}
	};
}
