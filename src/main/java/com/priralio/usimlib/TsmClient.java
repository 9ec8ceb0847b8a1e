/*
 * Talks to a bound remote service about applets on the UICC and gives an app two ways in:
 * asynchronous server-side requests and synchronous card commands. Connecting binds the service,
 * registers a listener stub and keeps the returned registration id, which every later call passes
 * back. Request methods fill a TsmRequest with JSON fields and hand it to the service. Progress,
 * results and identifier answers come back on binder callbacks, are reposted through mHandler and
 * reach the app's listeners on the handler's thread. The card helpers open a logical channel,
 * exchange APDUs, decode fixed byte layouts into JSON and close the channel on every exit.
 */
package com.priralio.usimlib;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.priralio.tsmproxy.ITsmClientService;
import com.priralio.tsmproxy.ITsmClientServiceListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is tied to the Context given at construction and to the thread that constructs it,
 * because mHandler is created with the default Handler constructor.
 */
public class TsmClient {
	static final String TAG = "UsimLib";

	/**
	 * requestAgentState and requestAgentStateWithUI fall back to STATE_CODE_UNUSABLE when the
	 * remote call fails. Any other value is whatever the service returns.
	 */
	public static final int STATE_CODE_USABLE = 2000;
	public static final int STATE_CODE_UNUSABLE = 2001;
	public static final int STATE_CODE_WAITING = 2002;
	public static final int STATE_CODE_REQUIRE_REBOOT = 2003;
	public static final int STATE_CODE_UNUSABLE_FROM_SERVER = 2004;
	public static final int STATE_CODE_SMSGW_SMSC_UNSUPPORTED = 2006;

	public static final int STATE_CODE_USIM_REMOUNT			= 2007;
	
	/**
	 * setIssueType accepts only these two values. The chosen one becomes the isTest field: Y for
	 * ISSUE_TYPE_TEST and N otherwise.
	 */
	public static final int ISSUE_TYPE_REAL = 0;
	public static final int ISSUE_TYPE_TEST = 1;

	/**
	 * getUICCState returns UICC_STATE_CODE_UNUSABLE when the remote call throws.
	 */
	public static final int UICC_STATE_CODE_USABLE = 3000;
	public static final int UICC_STATE_CODE_UNUSABLE = 3001;
	public static final int UICC_STATE_CODE_REBOOT = 3002;

	/**
	 * Number of two-byte entries that getCreditCards reads from its first GET DATA response, so
	 * that response must hold at least 20 data bytes.
	 */
	static final int MAX_CARD_COUNT			= 10;

	// Common API
	CommonApiRequestListener mCommonApiListener;
	/**
	 * Sent with every common API identifier request. It is read at call time, so it must be set
	 * before requestDeviceId and its siblings are called.
	 */
	String mCommonApiAuthKey;

	// AID
	static final byte[] AID_CREDITCARD		= {0x32, 0x50, 0x41, 0x59, 0x2E, 0x53, 0x59, 0x53, 0x2E, 0x44, 0x44, 0x46, 0x30, 0x31};
	/**
	 * Like AID_CREDITCARD above, each of these is passed to openChannel with its own byte at index
	 * 3 as the P2 argument.
	 */
	static final byte[] AID_TCASH			= {(byte) 0xD4, 0x10, 0x00, 0x00, 0x03, 0x00, 0x01};
	static final byte[] AID_CASHBEE			= {(byte) 0xD4, 0x10, 0x00, 0x00, 0x14, 0x00, 0x01};
	static final byte[] AID_CONFIGDF		= {(byte) 0xA0, 0x00, 0x00, 0x04, 0x52, 0x00, 0x01};
	static final byte[] AID_MOBILETOUCH_SMARTPAY	= {(byte) 0xD4, 0x10, 0x00, 0x00, 0x11, 0x4B, 0x54, 0x10, 0x00, 0x01, 0x01, 0x00, 0x01};

	// Const
	static final byte READ_COUPON_SFI			= 0x14;
	/**
	 * SEARCH_COUPON_SFI goes into the search command built by the getCouponsInfo methods, and
	 * READ_MEMBERSHIP_SFI into the record read of getMembershipByPartner. READ_COUPON_SFI above
	 * goes into each coupon record read.
	 */
	static final byte SEARCH_COUPON_SFI			= 0x02;
	static final byte READ_MEMBERSHIP_SFI		= 0x0C;
	/**
	 * Of these markers only BYTE_PAYMENT_SYS_NOEXIST is tested: getCreditCards skips an entry
	 * whose second byte equals it.
	 */
	static final byte BYTE_PAYMENT_SYS_EXIST		= 0x0f;
	static final byte BYTE_PAYMENT_SYS_NOEXIST		= 0x00;
	static final byte BYTE_PAYMENT_SYS_MASTER		= (byte)0xFF;
	/**
	 * getCreditCards accepts a card response only if it begins with this byte, and
	 * getMainPostPayTrans steps into it as a container tag.
	 */
	static final byte BYTE_TAG_FCI_TEMPLATE 		= (byte)0xA5;

	/**
	 * What-codes that carry binder callbacks over to mHandler. Each stub method posts one of them
	 * with its payload in msg.obj.
	 */
	static final int MSG_SESERVICE_CONNECTED		= 1;
	static final int MSG_PROGRESS_UPDATE		= 2;
	static final int MSG_REQUEST_STOPPED		= 3;
	static final int MSG_AGENT_STATE			= 4;
	static final int MSG_ARAM_PROGRESS_UPDATE	= 5;
	static final int MSG_COMMON_API_REQUEST_DEVICE_ID = 6;
	static final int MSG_COMMON_API_REQUEST_IMEI = 7;
	static final int MSG_COMMON_API_REQUEST_MEID = 8;
	static final int MSG_COMMON_API_REQUEST_SIM_SERIAL_NUMBER = 9;
	static final int MSG_COMMON_API_REQUEST_SUBSCRIBER_ID = 10;
	static final int MSG_COMMON_API_REQUEST_SERIAL = 11;
	static final int MSG_COMMON_API_REQUEST_ERROR = 12;
	
	/**
	 * Assigned by registerClient when the service connects and passed as the first argument of
	 * every remote call to identify this client. Disconnecting does not reset it.
	 */
	int mRegId;
	/**
	 * mServerType and mServerAddr are cached so that onServiceConnected can push them to the
	 * service even when they were set before binding.
	 */
	int mServerType;
	String mServerAddr;
	String mClientId;
	String mAppKey;
	int mIssueType;		//REAL_ISSUE 0, TEST_ISSUE 1
	/**
	 * Sent as uiccid_key by all three of the set…Info helpers.
	 */
	String mUiccIdEncKey;
	/**
	 * Set in startRequest. It is cleared only when a stopped callback is handled on mHandler, or
	 * when the remote start throws. While it is true, startRequest refuses new work.
	 */
	boolean isRequesting;
	String mPkgName;
	Context mContext;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect. Most public methods
	 * check it and throw IllegalStateException when it is null.
	 */
	ITsmClientService mService;
	ServiceConnection mConnection;
	ITsmClientServiceListener.Stub mServiceListenerStub;
	TsmRequest mReq;

	TsmClientConnectListener mConnectListener;
	TsmClientRequestListener mRequestListener;
	AgentStateListener mAgentStateListener;

	/**
	 * Only builds the listener stub and the connection object; nothing is bound until
	 * connectToService. Every stub callback arrives on a binder thread and only posts a message,
	 * so listener code runs on mHandler's thread.
	 */
	public TsmClient(Context context) {
		mContext = context;
		mPkgName = mContext.getPackageName();
		TsmUtil.logd(TAG, "pkgName: " + mPkgName);
		mServiceListenerStub = new ITsmClientServiceListener.Stub() {
			@Override
			public void onSEServiceConnected() throws RemoteException {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SESERVICE_CONNECTED));
			}
			
			// Wraps the two strings in a JSON object with keys progress and msg, so that one
			// object can travel in msg.obj. If building the object fails, the update is dropped
			// after logging.
			@Override
			public void onProgressChanged(String progress, String msg) throws RemoteException {
				TsmUtil.logd(TAG, "onProgressChanged");
				JSONObject p;
				try {
					p = new JSONObject();
					p.put("progress", progress);
					p.put("msg", msg);
					mHandler.sendMessage(mHandler.obtainMessage(MSG_PROGRESS_UPDATE, p));
				} catch (JSONException e) {
					TsmUtil.loge(TAG, "onProgressChanged, e: " + e.getMessage(), e);
				}
			}

			// The response is forwarded untouched. isRequesting is cleared later on the handler
			// thread, not here.
			@Override
			public void onRequestStopped(TsmResponse res) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_REQUEST_STOPPED, res));
			}

			@Override
			public void onRequestState(int stateCode) throws RemoteException {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_AGENT_STATE, stateCode));
			}

			// Same JSON layout as onProgressChanged, but it is routed to the agent state listener
			// through MSG_ARAM_PROGRESS_UPDATE.
			@Override
			public void onAgentStateProgressChanged(String progress, String msg) throws RemoteException {
				try {
					JSONObject p = new JSONObject();
					p.put("progress", progress);
					p.put("msg", msg);
					mHandler.sendMessage(mHandler.obtainMessage(MSG_ARAM_PROGRESS_UPDATE, p));
				} catch (Exception e) {
					TsmUtil.loge(TAG, "onAgentStateProgressChanged, e: " + e.getMessage(), e);
				}
			}
			
			// Each of the six identifier callbacks carries one string answer to the matching
			// request method at the end of the class, and mHandler routes it to
			// mCommonApiListener.
			@Override
			public void onRequestDeviceId(String deviceId) throws RemoteException {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_COMMON_API_REQUEST_DEVICE_ID, deviceId));
			}

			@Override
			public void onRequestImei(String imei) throws RemoteException {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_COMMON_API_REQUEST_IMEI, imei));
			}

			@Override
			public void onRequestMeid(String meid) throws RemoteException {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_COMMON_API_REQUEST_MEID, meid));
			}

			@Override
			public void onRequestSimSerialNumber(String simSerialNumber) throws RemoteException {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_COMMON_API_REQUEST_SIM_SERIAL_NUMBER, simSerialNumber));
			}

			@Override
			public void onRequestSubscriberId(String subscriberId) throws RemoteException {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_COMMON_API_REQUEST_SUBSCRIBER_ID, subscriberId));
			}

			@Override
			public void onRequestSerial(String serial) throws RemoteException {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_COMMON_API_REQUEST_SERIAL, serial));
			}

			// The message is posted even if filling the JSON failed, so the listener may receive
			// an object lacking some of errorCode, errorMsg and reqType.
			@Override
			public void onError(String errorCode, String errorMsg, String reqType) throws RemoteException {
				JSONObject json = new JSONObject();
				try {
					json.put("errorCode", errorCode);
					json.put("errorMsg", errorMsg);
					json.put("reqType", reqType);
				} catch (Exception e) {
					TsmUtil.loge(TAG, "onError, e: " + e.getMessage(), e);
				}
			
				mHandler.sendMessage(mHandler.obtainMessage(MSG_COMMON_API_REQUEST_ERROR, json));
			}
		};
		
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				// Registration must come first because it yields mRegId, which the two setter
				// calls and every later call need. The connect listener is not told here: it hears
				// onServiceConnected only when the service later calls onSEServiceConnected on the
				// stub.
				mService = ITsmClientService.Stub.asInterface(service);
				try {
					mRegId = mService.registerClient(mServiceListenerStub);
					mService.setServerType(mRegId, mServerType);
					mService.setServerAddr(mRegId, mServerAddr);
					TsmUtil.logd(TAG, "mRegId: " + mRegId);
				} catch (RemoteException e) {
					TsmUtil.loge("UsumLib", "TsmClient, onServiceConnected", e);
				}

				TsmUtil.logd(TAG, "service onServiceConnected");
			}

			public void onServiceDisconnected(ComponentName className) {
				// Only the binder reference is dropped; mRegId and the listeners remain. Methods
				// that check mService throw until a new connection runs onServiceConnected and
				// registers again.
				mService = null;
				TsmUtil.logd(TAG, "service onServiceDisconnected");
			}
		};

	}

	public void setServerType(int serverType) {
		// The value is stored for the next connection and, if a service is already connected,
		// forwarded at once. So this may be called before or after connectToService.
		mServerType = serverType;
		if (mService != null) {
			try {
				mService.setServerType(mRegId, mServerType);
			} catch (RemoteException e) {
				TsmUtil.loge("UsumLib", "TsmClient, setServerType", e);
			}
		}
	}

	public void setServerAddr(String serverAddr) {
		// Follows the same caching rule as setServerType.
		mServerAddr = serverAddr;
		if (mService != null) {
			try {
				mService.setServerAddr(mRegId, mServerAddr);
			} catch (RemoteException e) {
				TsmUtil.loge("UsumLib", "TsmClient, setServerAddr", e);
			}
		}
	}

	/**
	 * mClientId and mAppKey are read each time a request is built, where they form the tsm_agent
	 * field together with the package name.
	 */
	public void setClientId(String clientId) {
		mClientId = clientId;
	}

	public void setAppKey(String appKey) {
		mAppKey = appKey;
	}

	public void setIssueType(int issueType) {
		// Out-of-range values are ignored and the previous type is kept. The field starts at 0,
		// which is ISSUE_TYPE_REAL.
		if (issueType != ISSUE_TYPE_REAL && issueType != ISSUE_TYPE_TEST)
			return;

		mIssueType = issueType;
	}

	public void setConnectListener(TsmClientConnectListener l) {
		mConnectListener = l;
	}

	public void setRequestListener(TsmClientRequestListener l) {
		mRequestListener = l;
	}

	public void setStateListener(AgentStateListener l) {
		mAgentStateListener = l;
	}
	
	public void setUiccIdEncKey(String uiccIdEncKey) {
		mUiccIdEncKey = uiccIdEncKey;
	}

	/**
	 * Binds by explicit package and class name with BIND_AUTO_CREATE. A true result only means
	 * binding has started; mService is set later in onServiceConnected. On a false result,
	 * onServiceConnectFail is called synchronously on the caller's thread.
	 */
	public void connectToService() {
		Intent intent = new Intent();
		intent.setClassName("com.priralio.tsmproxy", "com.priralio.tsmproxy.TsmClientService");
		intent.setAction("com.priralio.tsmproxy.ITsmClientService");
		if (mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
			TsmUtil.logd(TAG, "bindService successful");
		} else {
			TsmUtil.logd(TAG, "bindService fail");
			mConnectListener.onServiceConnectFail();
		}
	}

	public void disconnectFromService() {
		// Unregisters before unbinding, so the service can drop the listener while the binder is
		// still usable. A failure to unbind, such as when nothing was bound, is logged and
		// ignored.
		if (mService != null) try {
			TsmUtil.loge("UsumLib", "TsmClient, unregsiterClient: " + mRegId);
			mService.unregisterClient(mRegId);
		} catch (RemoteException e) {
			TsmUtil.loge("UsumLib", "TsmClient, disconnectFromService unregisterClient", e);
		}

		try {
			mContext.unbindService(mConnection);
		} catch (Exception e) {
			TsmUtil.loge("UsumLib", "TsmClient, disconnectFromService unbindService", e);
		}

		// Clearing mService makes the checking methods throw IllegalStateException until a new
		// connection is made.
		mReq = null;
		mService = null;
	}

	/**
	 * Rejects overlapping requests: a second call before the stopped callback is handled throws
	 * RuntimeException. The flag is set before the remote call and rolled back only if that call
	 * throws RemoteException. Every caller checks that mService is non-null before calling this.
	 */
	private void startRequest(TsmRequest req) {
		if (isRequesting) {
			throw new RuntimeException("A Task did not stopped, call stopRequest() first.");
		}

		try {
			isRequesting = true;
			mService.startRequest(mRegId, req);
		} catch (RemoteException e) {
			isRequesting = false;
			TsmUtil.loge(TAG, "TsmClient, startRequest", e);
		}
	}

	/**
	 * Asks the service to stop and does nothing when not connected. isRequesting stays set until
	 * the resulting stopped callback is handled.
	 */
	public void stopRequest() {
		if (mService == null) return;
		try {
			mService.stopRequest(mRegId);
		} catch (RemoteException e) {
			TsmUtil.loge("UsumLib", "TsmClient, stopRequest", e);
		}
	}

	/**
	 * The default constructor binds this handler to the Looper of the thread that builds the
	 * TsmClient, so that thread needs a Looper, and every listener callback runs there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			TsmResponse res;
			JSONObject progress;
			int stateCode;
			switch (msg.what) {
				case MSG_SESERVICE_CONNECTED:
					if (mConnectListener != null) {
						mConnectListener.onServiceConnected();
					}
					break;

				case MSG_PROGRESS_UPDATE:
					if (mRequestListener != null) {
						progress = (JSONObject) msg.obj;
						mRequestListener.onProgressChanged(progress);
					}
					break;

				case MSG_REQUEST_STOPPED:
					// Cleared before the listener check, so a new request is allowed even when no
					// request listener is set.
					isRequesting = false;
					if (mRequestListener != null) {
						res = (TsmResponse) msg.obj;
						TsmUtil.logd(TAG, "mReq = " + mReq + ", res = " + res);
						// mReq is the request object this client built most recently; here it is
						// paired with the service's response.
						mRequestListener.onRequestStopped(mReq, res);
					}
					break;

				case MSG_AGENT_STATE:
					if (mAgentStateListener != null) {
						// onRequestState boxed the int into msg.obj, and it is unboxed here.
						stateCode = (int) msg.obj;
						mAgentStateListener.onRequestState(stateCode);
					}
					break;

				case MSG_ARAM_PROGRESS_UPDATE:
					if (mAgentStateListener != null) {
						progress = (JSONObject) msg.obj;
						mAgentStateListener.onProgressChanged(progress);
					}
					break;

				case MSG_COMMON_API_REQUEST_DEVICE_ID:
					if (mCommonApiListener != null) {
						String deviceId = (String) msg.obj;
						mCommonApiListener.onRequestDeviceId(deviceId);
					}
					break;
					
				case MSG_COMMON_API_REQUEST_IMEI:
					if (mCommonApiListener != null) {
						String imei = (String) msg.obj;
						mCommonApiListener.onRequestImei(imei);
					}
					break;
					
				case MSG_COMMON_API_REQUEST_MEID:
					if (mCommonApiListener != null) {
						String meid = (String) msg.obj;
						mCommonApiListener.onRequestMeid(meid);
					}
					break;
					
				case MSG_COMMON_API_REQUEST_SIM_SERIAL_NUMBER:
					if (mCommonApiListener != null) {
						String simSerialNumber = (String) msg.obj;
						mCommonApiListener.onRequestSimSerialNumber(simSerialNumber);
					}
					break;
					
				case MSG_COMMON_API_REQUEST_SUBSCRIBER_ID:
					if (mCommonApiListener != null) {
						String subscriberId = (String) msg.obj;
						mCommonApiListener.onRequestSubscriberId(subscriberId);
					}
					break;
					
				case MSG_COMMON_API_REQUEST_SERIAL:
					if (mCommonApiListener != null) {
						String serial = (String) msg.obj;
						mCommonApiListener.onRequestSerial(serial);
					}
					break;

					case MSG_COMMON_API_REQUEST_ERROR:
						if (mCommonApiListener != null) {
							JSONObject errorJson = (JSONObject) msg.obj;
							mCommonApiListener.onError(errorJson);
						}
						break;
			}
		}
	};

	/**
	 * Fills the fields shared by the applet-management requests and requires mReq to be assigned
	 * first. tsm_agent joins four values with semicolons: client id C1, package p.q and key K give
	 * PHONE;C1;p.q;K. aid is omitted when null.
	 */
	void setRequestInfo(String aid) throws JSONException {
		mReq.put("tsm_agent", "PHONE;" + mClientId + ";" + mPkgName + ";" + mAppKey);
		mReq.put("package_name", mPkgName);
		mReq.put("app_key", mAppKey);
		mReq.put("uiccid", getUiccId(mContext));
		mReq.put("uiccid_key", mUiccIdEncKey);

		if (aid != null)
			mReq.put("aid", aid);

		if (mIssueType == ISSUE_TYPE_TEST)
			mReq.put("isTest", "Y");
		else
			mReq.put("isTest", "N");
	}
	
	/**
	 * Every applet-management request follows the same steps: check the connection, replace mReq,
	 * add the shared fields, set applet_run_type and start. A JSONException while filling is
	 * logged and nothing is sent. The outcome arrives later through the request listener.
	 */
	public void requestIssueApplet(String aid) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
		
		mReq = new TsmRequest("issueApplet");
		try {
			setRequestInfo(aid);
			mReq.put("applet_run_type", "INSTALL");

			startRequest(mReq);
		} catch (JSONException e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestInstallApplet", e);
		}
	}
	
	public void requestDeleteApplet(String aid) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
		
		mReq = new TsmRequest("deleteApplet");
		try {
			setRequestInfo(aid);
			mReq.put("applet_run_type", "DELETE");
	
			startRequest(mReq);
		} catch (JSONException e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestDeleteApplet", e);
		}
	}
	
	public void requestLockApplet(String aid) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
		
		mReq = new TsmRequest("lockApplet");
		try {
			setRequestInfo(aid);
			mReq.put("applet_run_type", "LOCK");
	
			startRequest(mReq);
		} catch (JSONException e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestLockApplet", e);
		}
	}
	
	public void requestUnlockApplet(String aid) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
		
		mReq = new TsmRequest("unlockApplet");
		try {
			setRequestInfo(aid);
			mReq.put("applet_run_type", "UNLOCK");
	
			startRequest(mReq);
		} catch (JSONException e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestUnlockApplet", e);
		}
	}
	
	public void requestEnableApplet(String aid) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
		
		mReq = new TsmRequest("enableApplet");
		try {
			setRequestInfo(aid);
			mReq.put("applet_run_type", "ENABLE");
	
			startRequest(mReq);
		} catch (JSONException e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestEnableApplet", e);
		}
	}
	
	public void requestBlockApplet(String aid) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
		
		mReq = new TsmRequest("blockApplet");
		try {
			setRequestInfo(aid);
			mReq.put("applet_run_type", "BLOCKING");
	
			startRequest(mReq);
		} catch (JSONException e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestBlockApplet", e);
		}
	}
	
	/**
	 * Same as the calls above, plus applet_ver with the caller's version string.
	 */
	public void requestSetPPSE(String aid, String appletVer) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
	
		mReq = new TsmRequest("setPpse");
		try {
			setRequestInfo(aid);
			mReq.put("applet_run_type", "SETPPSE");
			mReq.put("applet_ver", appletVer);
	
			startRequest(mReq);
		} catch (JSONException e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestSetPPSE", e);
		}
	}
	
	public void requestSetCreditMainCard(String aid, String appletVer) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
	
		mReq = new TsmRequest("setCreditMaincard");
		try {
			setRequestInfo(aid);
			mReq.put("applet_run_type", "SETCREDITMAINCARD");
			mReq.put("applet_ver", appletVer);
	
			startRequest(mReq);
		} catch (JSONException e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestSetCreditMainCard", e);
		}
	}
	
	public void requestSetTransportMainCard(String aid, String appletVer) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
	
		mReq = new TsmRequest("setTransportMaincard");
		try {
			setRequestInfo(aid);
			mReq.put("applet_run_type", "SETTRANSMAINCARD");
			mReq.put("applet_ver", appletVer);
	
			startRequest(mReq);
		} catch (JSONException e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestSetTransportMainCard", e);
		}
	}
	
	/**
	 * ota_body is nested as a JSON object, not as a string.
	 */
	public void requestSetConfigDF(String aid, JSONObject otaBody) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
	
		mReq = new TsmRequest("setConfigDf");
		try {
			setRequestInfo(aid);
			mReq.put("applet_run_type", "SETCONFIGDF");
			mReq.put("ota_body", otaBody);
	
			startRequest(mReq);
		} catch (JSONException e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestSetConfigDF", e);
		}
	}
	
	public void requestLockTransportCard(String aid) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
	
		mReq = new TsmRequest("lockTransportCard");
		try {
			setRequestInfo(aid);
			mReq.put("applet_run_type", "LOCKTRANS");
	
			startRequest(mReq);
		} catch (JSONException e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestLockTransportCard", e);
		}
	}
	
	/**
	 * Shared fields for the query requests: the same tsm_agent, uiccid_key and isTest as
	 * setRequestInfo, but without package_name, app_key, uiccid or aid, which each caller adds as
	 * needed.
	 */
	void setOpenApiInfo() throws Exception {
		mReq.put("tsm_agent", "PHONE;" + mClientId + ";" + mPkgName + ";" + mAppKey);
		mReq.put("uiccid_key", mUiccIdEncKey);

		if (mIssueType == ISSUE_TYPE_TEST)
			mReq.put("isTest", "Y");
		else
			mReq.put("isTest", "N");
	}
	
	/**
	 * Returns without sending when both values are null or empty. Otherwise birthGender takes
	 * precedence whenever it is non-null, even if it is empty, and ci is sent only when
	 * birthGender is null. ctn comes from getCtn and may be null.
	 */
	public void requestIsMnoUser(String birthGender, String ci) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
		if ((birthGender == null || birthGender.isEmpty()) && (ci == null || ci.isEmpty()))
			return;

		mReq = new TsmRequest("isMnoUser");
		try {
			setOpenApiInfo();
			mReq.put("ctn", getCtn(mContext));
			if (birthGender != null)
				mReq.put("birth_gender", birthGender);
			else
				mReq.put("ci", ci);

			startRequest(mReq);
		} catch (Exception e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestFindIsMnoUser", e);
		}
		
	}
	
	/**
	 * This query and requestUsimInfo identify the subscriber by the normalized line number instead
	 * of the SIM serial.
	 */
	public void requestUiccId() {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		mReq = new TsmRequest("uiccId");
		try {
			setOpenApiInfo();
			mReq.put("ctn", getCtn(mContext));

			startRequest(mReq);
		} catch (Exception e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestFindUiccId", e);
		}
	}

	public void requestUsimInfo() {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		mReq = new TsmRequest("usimInfo");
		try {
			setOpenApiInfo();
			mReq.put("ctn", getCtn(mContext));

			startRequest(mReq);
		} catch (Exception e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestFindUsimInfo", e);
		}
	}

	/**
	 * Unlike the neighbouring queries, it sends no uiccid or ctn, only the aid.
	 */
	public void requestAppletInfo(String aid) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		mReq = new TsmRequest("appletInfo");
		try {
			setOpenApiInfo();
			mReq.put("aid", aid);

			startRequest(mReq);
		} catch (Exception e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestFindAppletInfo", e);
		}
	}

	public void requestAppletVersion(String aid) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		mReq = new TsmRequest("appletVersion");
		try {
			setOpenApiInfo();
			mReq.put("uiccid", getUiccId(mContext));
			mReq.put("aid", aid);

			startRequest(mReq);
		} catch (Exception e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestFindAppletVersion", e);
		}
	}

	public void requestIssuedList() {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		mReq = new TsmRequest("issuedList");
		try {
			setOpenApiInfo();
			mReq.put("uiccid", getUiccId(mContext));

			startRequest(mReq);
		} catch (Exception e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestListApplets", e);
		}
	}

	public void requestAppletStatus(String aid) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		mReq = new TsmRequest("appletStatus");
		try {
			setOpenApiInfo();
			mReq.put("uiccid", getUiccId(mContext));
			mReq.put("aid", aid);

			startRequest(mReq);
		} catch (Exception e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestFindAppletStatus", e);
		}
	}

	/**
	 * shopCode is sent under the key partner_code, as it is in requestTransportCardList.
	 */
	public void requestCreditCardList(String shopCode) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		mReq = new TsmRequest("creditCardList");
		try {
			setOpenApiInfo();
			mReq.put("uiccid", getUiccId(mContext));
			mReq.put("partner_code", shopCode);

			startRequest(mReq);
		} catch (Exception e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestListCreditCards", e);
		}
	}

	public void requestTransportCardList(String transType, String shopCode) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		mReq = new TsmRequest("transportCardList");
		try {
			setOpenApiInfo();
			mReq.put("uiccid", getUiccId(mContext));
			mReq.put("trans_type", transType);
			mReq.put("partner_code", shopCode);

			startRequest(mReq);
		} catch (Exception e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestListTransportCards", e);
		}
	}

	public void requestRegisterPerso(String aid) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		mReq = new TsmRequest("registerPerso");
		try {
			setOpenApiInfo();
			mReq.put("uiccid", getUiccId(mContext));
			mReq.put("aid", aid);

			startRequest(mReq);
		} catch (Exception e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestRegisterPerso", e);
		}
	}

	/**
	 * Wallet requests get only tsm_agent and uiccid_key here and no isTest field.
	 * requestWalletServiceList sends its own test_yn from its argument instead of using
	 * mIssueType.
	 */
	void setWalletApiInfo() throws Exception {
		mReq.put("tsm_agent", "PHONE;" + mClientId + ";" + mPkgName + ";" + mAppKey);
		mReq.put("uiccid_key", mUiccIdEncKey);
	}

	public void requestWalletServiceList(String partnerCode, String serviceType, String svcStatus, boolean isTest) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		mReq = new TsmRequest("serviceList");
		try {
			setWalletApiInfo();
			mReq.put("uiccid", getUiccId(mContext));
			mReq.put("partner_code", partnerCode);
			mReq.put("service_type", serviceType);
			mReq.put("svc_status", svcStatus);
			mReq.put("test_yn", (isTest)? "Y" : "N");

			startRequest(mReq);
		} catch (Exception e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestWalletServiceList", e);
		}
	}

	public void requestWalletSpInfo(String partnerCode) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		mReq = new TsmRequest("spInfomation");
		try {
			setWalletApiInfo();
			mReq.put("partner_code", partnerCode);

			startRequest(mReq);
		} catch (Exception e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestWalletSpInfo", e);
		}
	}

	public void requestWalletBanner(String partnerCode, String serviceType) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		mReq = new TsmRequest("banner");
		try {
			setWalletApiInfo();
			mReq.put("partner_code", partnerCode);
			mReq.put("service_type", serviceType);

			startRequest(mReq);
		} catch (Exception e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestWalletBanner", e);
		}
	}

	public void requestWalletServiceImage(String partnerCode, String serviceAid, String imageSize) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		mReq = new TsmRequest("serviceImage");
		try {
			setWalletApiInfo();
			mReq.put("partner_code", partnerCode);
			mReq.put("service_aid", serviceAid);
			mReq.put("image_size", imageSize);

			startRequest(mReq);
		} catch (Exception e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestWalletServiceImage", e);
		}
	}

	public void requestWalletServiceAppInstallInfo(String partnerCode, String serviceAid) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		mReq = new TsmRequest("serviceAppInstallInfo");
		try {
			setWalletApiInfo();
			mReq.put("partner_code", partnerCode);
			mReq.put("service_aid", serviceAid);

			startRequest(mReq);
		} catch (Exception e) {
			TsmUtil.loge("UsumLib", "TsmClient, requestWalletServiceAppInstallInfo", e);
		}
	}

	/**
	 * A synchronous remote query. A failing call is logged and reported as
	 * UICC_STATE_CODE_UNUSABLE instead of being thrown.
	 */
	public int getUICCState() {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		try {
			return mService.getUICCState();
		} catch (Exception e) {
			TsmUtil.loge("UsumLib", "TsmClient, getUICCState", e);
		}

		return UICC_STATE_CODE_UNUSABLE;
	}

	/**
	 * Uses 0 as the P2 argument.
	 */
	public boolean openChannel(byte[] aid) throws Exception {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		return openChannel(aid, 0);
	}
	
	/**
	 * The hex string is decoded by TsmUtil.hexToBytes before the channel is opened.
	 */
	public boolean openChannel(String aid) throws Exception {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		return openChannel(TsmUtil.hexToBytes(aid));
	}

	/**
	 * Opens the channel the service holds for this mRegId and reports whether it opened.
	 * getSelectResponse, transmitApdu and closeChannel then act on that same channel, and remote
	 * errors propagate to the caller.
	 */
	public boolean openChannel(byte[] aid, int p2) throws Exception {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		return mService.openChannel(mRegId, aid, p2);
	}

	/**
	 * The card helpers below read the last two bytes of this response as the status of the select.
	 */
	public byte[] getSelectResponse() throws Exception {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		return mService.getSelectResponse(mRegId);
	}

	public byte[] transmitApdu(byte[] apdu) throws Exception {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		return mService.transmitApdu(mRegId, apdu);
	}

	/**
	 * There is no connection check here; the byte[] overload performs it.
	 */
	public byte[] transmitApdu(String apduHex) throws Exception {
		return transmitApdu(TsmUtil.hexToBytes(apduHex));
	}

	public void closeChannel() throws Exception {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}

		mService.closeChannel(mRegId);
	}
	
	/**
	 * Returns null for a missing or empty line number. Otherwise the first +82 becomes 0, and a
	 * number that then starts with 1 gets a leading 0, so +8210… and 10… both become 010….
	 */
	@SuppressLint("MissingPermission") protected static String getCtn(Context context) {
		TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String ctn = tMgr.getLine1Number();
		if (ctn == null) return null;
		if (ctn.equals("")) return null;
		ctn = ctn.replaceFirst("\\+82", "0");
		if (ctn.startsWith("1")) ctn = "0" + ctn;

		return ctn;
	}

	/**
	 * Reads the SIM serial only below API level 29; from 29 on it returns the initial value
	 * without asking the system. A serial without a trailing F or f gets one appended, so …123
	 * becomes …123F. A null serial stays null.
	 */
	@SuppressLint("MissingPermission") static String getUiccId(Context context) {
		String uiccId = "";
		if (Build.VERSION.SDK_INT < 29) {
			TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			uiccId = tMgr.getSimSerialNumber();
			if (uiccId != null && !uiccId.endsWith("F") && !uiccId.endsWith("f")) uiccId += "F";
		}

		return uiccId;
	}

	/**
	 * There is no connection check. If mService is null, the resulting exception is caught like a
	 * remote failure and STATE_CODE_UNUSABLE is returned.
	 */
	public int requestAgentState() {
		try {
			return mService.requestAgentState(mRegId, getCtn(mContext));
		} catch (Exception e) {
			TsmUtil.loge(TAG, "requestAgentState, error: " + e.getMessage(), e);
		}
		
		return STATE_CODE_UNUSABLE;
	}

	/**
	 * Same fallback rule as requestAgentState.
	 */
	public int requestAgentStateWithUI() {
		try {
			return mService.requestAgentStateWithUI(mRegId, getCtn(mContext));
		} catch (Exception e) {
			TsmUtil.loge(TAG, "requestAgentStateWithUI, error: " + e.getMessage(), e);
		}
		
		return STATE_CODE_UNUSABLE;
	}
	
	/**
	 * A null message is stored as the string null, so even the NONE results carry an errorMsg key.
	 */
	void setJsonResult(JSONObject obj, String errorCode, String errorMsg) throws JSONException {
		obj.put("errorCode", errorCode);
		obj.put("errorMsg", errorMsg==null?"null":errorMsg);
	}

	/**
	 * Returns errorCode 0000 with an aids array of hex strings, or EXCP with a reason. The finally
	 * block closes the channel on every exit, including the early returns and the case where
	 * opening failed.
	 */
	public JSONObject getCreditCards() {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
		JSONObject result = new JSONObject();
		byte[] r;

		byte[][] cardAids = new byte[MAX_CARD_COUNT][2];

		try {
			if (mService.openChannel(mRegId, AID_CREDITCARD, AID_CREDITCARD[3]) == false) {
				TsmUtil.loge("Payment", "channel opening failed");
				setJsonResult(result, "EXCP", "channel opening failed");
				return result;
			}

			// Le is 0 on this first read. The data is then taken as MAX_CARD_COUNT byte pairs
			// starting at offset 0.
			byte[] apdu = {0x00, (byte)0xCA, 0x01, 0x00, 0x00};
			r = mService.transmitApdu(mRegId, apdu);

			TsmUtil.logi("Payment", "getCreditCards, getData res:" + TsmUtil.bytesToHex(r));
			// Any status other than 90 00 in the last two bytes ends with EXCP and the status as
			// four hex digits, so 6A 82 is reported as 6A82.
			if(r == null || r[r.length-2] != (byte)0x90 || r[r.length-1] != 0x00) {
				String exceptionMsg = String.format("%02X%02X", r[r.length-2], r[r.length-1] );
				setJsonResult(result, "EXCP", exceptionMsg);
				return result;
			}

			// pairs of (P2 for the next GET DATA, non-zero if the card is present)
			for (int i = 0; i < MAX_CARD_COUNT; i++) {
				int offset = i * 2;
				cardAids[i][0] = r[offset];
				cardAids[i][1] = r[offset + 1];
			}

			JSONArray array = new JSONArray();
			for (int i = 0; i < MAX_CARD_COUNT; i++) {
				if (cardAids[i][1] != BYTE_PAYMENT_SYS_NOEXIST) {
					// The pair's first byte becomes P2 of the same command, and Le restarts at 0
					// for each card.
					apdu[3] = cardAids[i][0];
					apdu[4] = 0x00;
					r = mService.transmitApdu(mRegId, apdu);
					if (r == null) continue;
					// 6Cxx: resend with the expected length
					if (r[0] == 0x6C) {
						// r[1] is the length the card asked for, so a reply of 6C 20 is resent
						// with Le 0x20.
						apdu[4] = r[1];
						r = mService.transmitApdu(mRegId, apdu);
						if (r == null) continue;
					}
					// Only responses that start with BYTE_TAG_FCI_TEMPLATE and end in 90 00 count.
					// Others are skipped silently, so a card missing from aids is not reported as
					// an error.
					if (r[0] != BYTE_TAG_FCI_TEMPLATE || r[r.length - 2] != (byte)0x90 || r[r.length - 1] != 0x00) continue;

					// The byte at offset 8 is passed as the length of the value that starts at
					// offset 9.
					array.put(TsmUtil.bytesToHex(r, 9, r[8]));
					TsmUtil.logi("Payment", "getCreditCards, cardAids[" + i + "] SUCCESS!!");
				}
			}

			setJsonResult(result, "0000", "Success");
			result.put("aids", array);
		} catch (Exception ex) {
			TsmUtil.loge("Payment", ex.getMessage());
			try {
				setJsonResult(result, "EXCP", ex.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			try {
				mService.closeChannel(mRegId);
			} catch (Exception ce) {
				TsmUtil.loge("Payment", "closeChannel: " + ce.getMessage());
			}
		}

		return result;
	}

	/**
	 * Reads nothing beyond the select response. When it is longer than 27 bytes, the byte at
	 * offset 26 is taken as the length of the value at offset 27. Success is still reported when
	 * the response is shorter, just without an aid key.
	 */
	public JSONObject getMainCard() {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
		JSONObject result = new JSONObject();
		byte[] r;

		try {
			if (mService.openChannel(mRegId, AID_CREDITCARD, AID_CREDITCARD[3]) == false) {
				TsmUtil.loge("Payment", "channel opening failed");
				setJsonResult(result, "EXCP", "channel opening failed");
				return result;
			}

			r = mService.getSelectResponse(mRegId);
			TsmUtil.logi("Payment", "getMainCard, res:" + TsmUtil.bytesToHex(r));
			
			setJsonResult(result, "0000", "Success");
			if (r.length > 27)
				result.put("aid", TsmUtil.bytesToHex(r, 27, r[26]));
		} catch (Exception ex) {
			TsmUtil.loge("Payment", ex.getMessage());
			try {
				setJsonResult(result, "EXCP", ex.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			try {
				mService.closeChannel(mRegId);
			} catch (Exception ce) {
				TsmUtil.loge("Payment", "closeChannel: " + ce.getMessage());
			}
		}

		return result;
	}

	/**
	 * Shared by the two balance getters below; aid chooses which application is read. Errors are
	 * reported in the JSON, and the channel is closed in finally.
	 */
	JSONObject getBalance(byte[] aid) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
		JSONObject result = new JSONObject();

		try {
			if (mService.openChannel(mRegId, aid, aid[3]) == false) {
				TsmUtil.loge("Payment", "channel opening failed");
				setJsonResult(result, "EXCP", "channel opening failed");
				return result;
			}

			byte[] r = mService.getSelectResponse(mRegId);
			if (r == null || r[r.length-2] != (byte)0x90 || r[r.length-1] != 0x00) {
				String exceptionMsg = String.format("%02X%02X", r[r.length-2], r[r.length-1] );
				setJsonResult(result, "EXCP", exceptionMsg);
				return result;
			}
			
			TsmUtil.logd("Payment", "r: " + TsmUtil.bytesToHex(r));
			TsmUtil.logd("Payment", "r: " + r.length);

			byte[] apdu = {(byte)0x90, 0x4C, 0x00, 0x00, 0x04};
			r = mService.transmitApdu(mRegId, apdu);
			TsmUtil.logd("Payment", "r: " + TsmUtil.bytesToHex(r));
			TsmUtil.logd("Payment", "r: " + r.length);

			// big-endian balance in the first apdu[4] bytes
			long balance = 0;
			for (int i = 0; i < apdu[4]; i++) {
				// Each byte is masked to 0..255 and shifted into place. With Le 4 and data 00 00
				// 27 10, the shifts are 24, 16, 8 and 0, and the balance is 10000.
				balance |= ((r[i] & 0xff) << ((apdu[4] - i - 1) * 8));
			}
			setJsonResult(result, "0000", "Success");
			result.put("balance", balance);
		} catch (Exception ex) {
			TsmUtil.loge("Payment", ex.getMessage());
			try {
				setJsonResult(result, "EXCP", ex.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			try {
				mService.closeChannel(mRegId);
			} catch (Exception ce) {
				TsmUtil.loge("Payment", "closeChannel: " + ce.getMessage());
			}
		}

		return result;
	}
	
	public JSONObject getTmoneyBalance() {
		return getBalance(AID_TCASH);
	}

	public JSONObject getCashbeeBalance() {
		return getBalance(AID_CASHBEE);
	}

	/**
	 * Selects the AID_CONFIGDF application and looks in its select response for the first 4F tag.
	 * The result stays EXCP with message NONE when no 4F tag is found.
	 */
	public JSONObject getMainPostPayTrans() {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
		JSONObject result = new JSONObject();
		byte[] r;

		try {
			if (mService.openChannel(mRegId, AID_CONFIGDF, AID_CONFIGDF[3]) == false) {
				TsmUtil.loge("Payment", "channel opening failed");
				setJsonResult(result, "EXCP", "channel opening failed");
				return result;
			}

			r = mService.getSelectResponse(mRegId);
			if (r == null || r[r.length - 2] != (byte)0x90 || r[r.length - 1] != 0x00) {
				String exceptionMsg = String.format("%02X%02X", r[r.length-2], r[r.length-1] );
				setJsonResult(result, "EXCP", exceptionMsg);
				return result;
			}
			
			// walk the TLVs of the select response until the 4F (AID) tag
			setJsonResult(result, "EXCP", "NONE");
			for (int i = 0; i < r.length; i++) {
				// For 6F and BYTE_TAG_FCI_TEMPLATE, the extra step skips the one-byte length so
				// that the next pass lands on the first inner tag. Other tags are skipped with
				// their values. A two-byte tag (low five bits all set) jumps 2 plus the length at
				// i+2; a one-byte tag jumps 1 plus the length at i+1. The loop's own increment
				// then lands on the next tag. Lengths are read as single bytes.
				if (r[i] == 0x6F || r[i] == BYTE_TAG_FCI_TEMPLATE) i++;
				else if (r[i] == 0x4F) {
					setJsonResult(result, "0000", "Success");
					// The value starts two bytes after the tag, and its length is the byte in
					// between.
					result.put("aid", TsmUtil.bytesToHex(r, i + 2, r[i + 1]));
					break;
				} else if ((r[i] & 0x1f) == 0x1f) i += 2 + r[i + 2];
				else i += 1 + r[i + 1];
			}
		} catch (Exception ex) {
			TsmUtil.loge("Payment", ex.getMessage());
			try {
				setJsonResult(result, "EXCP", ex.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			try {
				mService.closeChannel(mRegId);
			} catch (Exception ce) {
				TsmUtil.loge("Payment", "closeChannel: " + ce.getMessage());
			}
		}

		return result;
	}

	/**
	 * Reads a list of AIDs from the AID_CONFIGDF application with one command, which is resent
	 * once if the card asks for a different length.
	 */
	public JSONObject getPostPayTransList() {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
		JSONObject result = new JSONObject();
		byte[] r;

		try {
			if (mService.openChannel(mRegId, AID_CONFIGDF, AID_CONFIGDF[3]) == false) {
				TsmUtil.loge("Payment", "channel opening failed");
				setJsonResult(result, "EXCP", "channel opening failed");
				return result;
			}

			r = mService.getSelectResponse(mRegId);
			if (r == null || r[r.length - 2] != (byte)0x90 || r[r.length - 1] != 0x00) {
				String exceptionMsg = String.format("%02X%02X", r[r.length-2], r[r.length-1] );
				setJsonResult(result, "EXCP", exceptionMsg);
				return result;
			}
			
			byte[] apdu = {(byte)0x80, 0x42, 0x00, 0x01, 0x00};
			r = mService.transmitApdu(mRegId, apdu);
			if (r == null) {
				setJsonResult(result, "EXCP", "response APDU nothing.");
				return result;
			}
			TsmUtil.logd("Payment", "getPostPayTransList, res:" + TsmUtil.bytesToHex(r));

			// 6Cxx: resend with the expected length
			if (r[0] == 0x6C) {
				apdu[4] = r[1];
				r = mService.transmitApdu(mRegId, apdu);
				if (r == null) {
					setJsonResult(result, "EXCP", "response APDU nothing.");
					return result;
				}
				TsmUtil.logd("Payment", "getPostPayTransList, res:" + TsmUtil.bytesToHex(r));
			}

			JSONArray array = new JSONArray();
			// Parses back-to-back 4F entries in the data part, leaving out the two status bytes,
			// and stops at the first byte that is not 4F. For example, 4F 02 AA BB 4F 01 CC gives
			// AABB and CC. Stepping 1 plus the length, plus the loop's increment, moves past the
			// tag, length and value.
			for (int i = 0; i < r.length - 2; i++) {
				if (r[i] == 0x4F) {
					array.put(TsmUtil.bytesToHex(r, i + 2, r[i + 1]));
					i += 1 + r[i + 1];
				} else break;
			}

			setJsonResult(result, "0000", "Success");
			result.put("aids", array);
		} catch (Exception ex) {
			TsmUtil.loge("Payment", ex.getMessage());
			try {
				setJsonResult(result, "EXCP", ex.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			try {
				mService.closeChannel(mRegId);
			} catch (Exception ce) {
				TsmUtil.loge("Payment", "closeChannel: " + ce.getMessage());
			}
		}

		return result;
	}

	/**
	 * Reads one membership record whose record number is bPartnerId. A first data byte of FF means
	 * there is no membership and gives errorCode NONE. Otherwise the fields come from fixed
	 * offsets of 1+1+20+1+20+1 bytes, which total the 0x2c (44) bytes requested.
	 */
	public JSONObject getMembershipByPartner(byte bPartnerId) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
		JSONObject result = new JSONObject();
		byte[] r;

		try {
			if (mService.openChannel(mRegId, AID_MOBILETOUCH_SMARTPAY, AID_MOBILETOUCH_SMARTPAY[3]) == false) {
				TsmUtil.loge("MobileTouch", "channel opening failed");
				setJsonResult(result, "EXCP", "channel opening failed");
				return result;
			}

			r = mService.getSelectResponse(mRegId);
			if (r == null || r[r.length-2] != (byte)0x90 || r[r.length-1] != 0x00) {
				String exceptionMsg = String.format("%02X%02X", r[r.length-2], r[r.length-1] );
				setJsonResult(result, "EXCP", exceptionMsg);
				return result;
			}

			byte[] apdu = {0x00, (byte)0xb2, bPartnerId, READ_MEMBERSHIP_SFI, 0x2c};
			r = mService.transmitApdu(mRegId, apdu);
			if (r == null || r[r.length-2] != (byte)0x90 || r[r.length-1] != 0x00) {
				String exceptionMsg = String.format("%02X%02X", r[r.length-2], r[r.length-1] );
				setJsonResult(result, "EXCP", exceptionMsg);
				return result;
			}

			if (r[0] == (byte)0xff) {
				setJsonResult(result, "NONE", null);
			} else {
				result = new JSONObject();
				result.put("partnerId", TsmUtil.bytesToHex(r, 0, 1));
				result.put("affiliateID", TsmUtil.bytesToHex(r, 1, 1));
				String track = TsmUtil.bytesToHex(r, 2, 20);
				result.put("track", track);
				result.put("status", TsmUtil.bytesToHex(r, 22, 1));
				result.put("name", TsmUtil.bytesToHex(r, 23, 20));
				result.put("extend", TsmUtil.bytesToHex(r, 43, 1));
				// track is a hex string split on D. Only when exactly two parts result is it
				// broken into memNumber, a 4-character expire and a 3-character cvc. For example,
				// 1234D9876543 gives 1234, 9876 and 543.
				String[] tracks = track.split("D");
				if (tracks.length == 2) {
					result.put("memNumber", tracks[0]);
					result.put("expire", tracks[1].substring(0, 4));
					result.put("cvc", tracks[1].substring(4, 7));
				}

				setJsonResult(result, "0000", "Success");
			}
		} catch (Exception ex) {
			TsmUtil.loge("MobileTouch", ex.getMessage());
			try {
				setJsonResult(result, "EXCP", ex.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			try {
				mService.closeChannel(mRegId);
			} catch (Exception ce) {
				TsmUtil.loge("Payment", "closeChannel: " + ce.getMessage());
			}
		}

		return result;
	}

	/**
	 * Selects the AID_MOBILETOUCH_SMARTPAY application, sends the caller's search command, then
	 * reads one coupon record per data byte of the answer. A first data byte of FF means there are
	 * no coupons (NONE). Any failed record read ends the whole list with EXCP, even after earlier
	 * records were parsed.
	 */
	JSONObject getCoupons(byte[] reqAPDU) {
		if (mService == null) {
			throw new IllegalStateException("service not connected");
		}
		JSONObject result = new JSONObject();
		byte[] r;

		try {
			if (mService.openChannel(mRegId, AID_MOBILETOUCH_SMARTPAY, AID_MOBILETOUCH_SMARTPAY[3]) == false) {
				TsmUtil.loge("MobileTouch", "channel opening failed");
				setJsonResult(result, "EXCP", "channel opening failed");
				return result;
			}

			r = mService.getSelectResponse(mRegId);
			if (r == null || r[r.length-2] != (byte)0x90 || r[r.length-1] != 0x00) {
				String exceptionMsg = String.format("%02X%02X", r[r.length-2], r[r.length-1] );
				setJsonResult(result, "EXCP", exceptionMsg);
				return result;
			}

			r = mService.transmitApdu(mRegId, reqAPDU);
			if (r == null || r[r.length-2] != (byte)0x90 || r[r.length-1] != 0x00) {
				String exceptionMsg = String.format("%02X%02X", r[r.length-2], r[r.length-1] );
				setJsonResult(result, "EXCP", exceptionMsg);
				return result;
			}

			if (r[0] == (byte)0xff) {
				setJsonResult(result, "NONE", null);
			} else {
				JSONArray array = new JSONArray();
				// each data byte is a record number of a coupon
				for (int i = 0; i < r.length - 2; i++) {
					// Le 0x45 asks for 69 bytes, which matches the field offsets below; the last
					// field is the single byte at offset 68.
					byte[] apdu = {0x00, (byte)0xb2, r[i], READ_COUPON_SFI, 0x45};
					byte[] resp = mService.transmitApdu(mRegId, apdu);
					if (resp == null || resp[resp.length-2] != (byte)0x90 || resp[resp.length-1] != 0x00) {
						String exceptionMsg = String.format("%02X%02X", resp[resp.length-2], resp[resp.length-1] );
						setJsonResult(result, "EXCP", exceptionMsg);
						return result;
					}

					JSONObject json = new JSONObject();
					json.put("partnerId", TsmUtil.bytesToHex(resp, 0, 1));
					json.put("affiliateID", TsmUtil.bytesToHex(resp, 1, 1));
					json.put("franchiseID", TsmUtil.bytesToHex(resp, 2, 10));
					json.put("id", TsmUtil.bytesToHex(resp, 12, 10));
					byte[] attribute = {resp[22], resp[23]};
					json.put("attribute", TsmUtil.bytesToHex(attribute));
					String validityDate = TsmUtil.bytesToHex(resp, 24, 8);
					json.put("validityDate", validityDate);
					json.put("name", TsmUtil.bytesToHex(resp, 32, 20));
					json.put("discount", TsmUtil.bytesToHex(resp, 52, 3));
					json.put("adjustmentId", TsmUtil.bytesToHex(resp, 55, 3));
					// The four bytes are parsed as one unsigned hex number, so 00002710 gives
					// 10000.
					json.put("basePayment", Long.parseLong(TsmUtil.bytesToHex(resp, 58, 4), 16));
					json.put("status", TsmUtil.bytesToHex(resp, 62, 1));
					json.put("count", TsmUtil.bytesToHex(resp, 63, 1));
					json.put("authCode", TsmUtil.bytesToHex(resp, 64, 3));
					json.put("extendLocation", TsmUtil.bytesToHex(resp, 67, 1));
					json.put("extendNo", TsmUtil.bytesToHex(resp, 68, 1));

					// validityDate is 16 hex characters: the first 8 become the start date and the
					// last 8 the end date.
					json.put("startValidityDate", validityDate.substring(0, 8));
					json.put("endValidityDate", validityDate.substring(8, 16));

					// First attribute byte: bits 7-5 form useCondition, bit 4 is discountType and
					// bits 3-0 are flags. For 0xA9 this gives useCondition 5, discountType 0,
					// isUsePoint true, isUseMileage false, isUseMembership false and isDupUse
					// true.
					json.put("useCondition", (attribute[0] & 0xE0) >> 5);
					json.put("discountType", (attribute[0] & 0x10) >> 4);
					json.put("isUsePoint", (attribute[0] & 0x08) != 0);
					json.put("isUseMileage", (attribute[0] & 0x04) != 0);
					json.put("isUseMembership", (attribute[0] & 0x02) != 0);
					json.put("isDupUse", (attribute[0] & 0x01) != 0);

					// Second byte: bit 7 is isSelected, bits 6-5 are useType, bits 4-2 are
					// useLimit and bit 1 is isEvent. isIssue is true when bit 0 is clear, the
					// reverse of the other flags.
					json.put("isSelected", (attribute[1] & 0x80) != 0);
					json.put("useType", (attribute[1] & 0x60) >> 5);
					json.put("useLimit", (attribute[1] & 0x1C) >> 2);
					json.put("isEvent", ((attribute[1] & 0x02) >> 1 != 0));
					json.put("isIssue", (attribute[1] & 0x01) == 0x00);

					array.put(json);
				}
				setJsonResult(result, "0000", "Success");
				result.put("coupons", array);
			}
		} catch (Exception ex) {
			TsmUtil.loge("MobileTouch", ex.getMessage());
			try {
				setJsonResult(result, "EXCP", ex.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			try {
				mService.closeChannel(mRegId);
			} catch (Exception ce) {
				TsmUtil.loge("Payment", "closeChannel: " + ce.getMessage());
			}
		}

		return result;
	}

	/**
	 * Builds the partner-only search command. It differs from the affiliate variant below in P2,
	 * in its length byte and in lacking the affiliate byte.
	 */
	public JSONObject getCouponsInfoByPartner(byte bPartnerId) {
		byte[] reqAPDU = {(byte)0xA0, (byte)0xA2, SEARCH_COUPON_SFI, 0x03, 0x02, bPartnerId, 0x00};
		return getCoupons(reqAPDU);
	}

	public JSONObject getCouponsInfoByPartnerAffiliate(byte bPartnerId, byte bAffiliateId) {
		byte[] reqAPDU = {(byte)0xA0, (byte)0xA2, SEARCH_COUPON_SFI, 0x05, 0x03, bPartnerId, bAffiliateId, 0x00};
		return getCoupons(reqAPDU);
	}

	// Common API
	public void setCommonApiListener(CommonApiRequestListener l) {
		// Receives the identifier answers and errors that mHandler routes from the stub.
		mCommonApiListener = l;
	}
	
	public void setCommonApiAuthKey(String authKey) {
		mCommonApiAuthKey = authKey;
	}
	
	/**
	 * Returns at once. The answer comes back through onRequestDeviceId on the stub and then
	 * through mCommonApiListener. There is no connection check here, unlike the request methods
	 * above.
	 */
	public void requestDeviceId() throws Exception {
		mService.requestDeviceId(mRegId, mCommonApiAuthKey);
	}
	
	/**
	 * Follows the same pattern as requestDeviceId; the answer arrives through onRequestImei.
	 */
	public void requestImei() throws Exception {
		mService.requestImei(mRegId, mCommonApiAuthKey);
	}

	public void requestMeid() throws Exception {
		mService.requestMeid(mRegId, mCommonApiAuthKey);
	}
	
	/**
	 * Follows the same pattern as requestDeviceId; the answer arrives through
	 * onRequestSimSerialNumber, or through onError on failure.
	 */
	public void requestSimSerialNumber() throws Exception {
		mService.requestSimSerialNumber(mRegId, mCommonApiAuthKey);
	}
	
	public void requestSubscriberId() throws Exception {
		mService.requestSubscriberId(mRegId, mCommonApiAuthKey);
	}
	
	public void requestSerial() throws Exception {
		mService.requestSerial(mRegId, mCommonApiAuthKey);
	}
}
