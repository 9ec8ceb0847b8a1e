/*
 * Crosses binder calls as its JSON text in one parcel string and is rebuilt from that text on the
 * other side.
 */
package com.priralio.usimlib;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/** A request to the TSM server: its JSON body, with the request's type under "type". */
public class TsmRequest extends JSONObject implements Parcelable {
	public TsmRequest(String type) {
		try {
			put("type", type);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(toString());
	}

	public static final Creator<TsmRequest> CREATOR = new Creator<TsmRequest>() {
		@Override
		public TsmRequest createFromParcel(Parcel in) {
			try {
				JSONObject json = new JSONObject(in.readString());
				// getString makes a parcel without "type" fail as IllegalArgumentException. The
				// loop then copies every key, "type" included again, so nested objects and arrays
				// survive as parsed JSON values.
				TsmRequest req = new TsmRequest(json.getString("type"));
				for (Iterator<String> it = json.keys(); it.hasNext(); ) {
					String name = it.next();
					req.put(name, json.get(name));
				}
				return req;
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public TsmRequest[] newArray(int size) {
			return new TsmRequest[size];
		}
	};
}
