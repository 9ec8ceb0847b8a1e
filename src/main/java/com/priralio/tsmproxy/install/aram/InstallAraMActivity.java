/*
 * Runs a one-screen flow that asks for carrier privileges and reports the outcome. onCreate
 * registers a receiver, broadcasts the request with the ctn and client id from its launching
 * intent, and shows a progress dialog. Progress broadcasts rewrite that dialog's message. The
 * response's state code either forwards the result at once and finishes, or swaps in a confirm
 * dialog whose button forwards the stored codes and finishes. mInstallAraMInfoDialog holds
 * whichever dialog is current, and both show paths tear down the previous one first.
 */
package com.priralio.tsmproxy.install.aram;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.priralio.tsmproxy.R;
import com.priralio.usimlib.TsmClient;

public class InstallAraMActivity extends Activity {
	/**
	 * The single dialog currently on screen, progress or confirm; null before the first show and
	 * after destroyShowInstallingAraMDialogIfExist, but not cleared by onDestroy.
	 */
	private InstallAraMInfoDialog mInstallAraMInfoDialog = null;
    /**
     * Read once in onCreate and kept so the retry button can resend the same request.
     */
    String mCtn;
    int mClientId;
	
	/**
	 * Handles the two actions added in registerLocalBroadcastReceiver; the permission given at
	 * registration limits which senders can reach it.
	 */
	private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			Log.d("test_code", "InstallAraMActivity, onReceive, action: " + action );
			
			if (action.equals("com.priralio.tsmproxy.ACTION_AGENT_STATE_PROGRESS_CHANGED")) {
				String progress = intent.getStringExtra("progress");
				// Progress is applied only while the progress bar is visible, so a late progress
				// broadcast cannot overwrite the text of a confirm dialog that has replaced the
				// progress dialog.
				if (isShowingInstallingAraMDialog() == true) {
					updateProgressOfInstallingAraMDialog(progress);
				}
			} else if (action.equals("com.priralio.tsmproxy.ACTION_RESPONSE_CARRIER_PRIVILIGES")) {
				// A missing state_code reads as 0 and a missing result_code as null; any state
				// code not listed below falls to the default branch.
				int stateCode = intent.getIntExtra("state_code", 0);
				String resultCode = intent.getStringExtra("result_code");
				
				switch (stateCode) {
				// Success needs no confirmation: the progress dialog is removed, the codes are
				// forwarded, and the activity closes.
				case TsmClient.STATE_CODE_USABLE:
					destroyShowInstallingAraMDialogIfExist();
					requestCallOnState(stateCode, resultCode);
					finish();
					break;
					
				// This case passes the fixed result code "2001" instead of the received one; the
				// default branch does the same and also replaces the state code with
				// STATE_CODE_UNUSABLE, so an unrecognised state is forwarded as unusable.
				case TsmClient.STATE_CODE_UNUSABLE:
					showUnusableAramDialog(stateCode, "2001");
					break;
					
				case TsmClient.STATE_CODE_REQUIRE_REBOOT:
					showRebootNotiDialog(stateCode, resultCode);
					break;
					
				case TsmClient.STATE_CODE_UNUSABLE_FROM_SERVER:
					showUnusableAramFromServerDialog(stateCode, resultCode);
					break;
					
				case TsmClient.STATE_CODE_SMSGW_SMSC_UNSUPPORTED:
					showSmsGWNotSupportedDialog(stateCode, resultCode);
					break;
					
				case TsmClient.STATE_CODE_USIM_REMOUNT:
					showUsimRemountNotiDialog(stateCode, resultCode);
					break;
					
				default:
					showUnusableAramDialog(TsmClient.STATE_CODE_UNUSABLE, "2001");
					break;
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_install_aram);
		
		// Registered before the request is broadcast so that a quick response is not missed.
		registerLocalBroadcastReceiver();
		
		Intent intent = getIntent();
		mCtn = intent.getStringExtra("ctn");
		mClientId = intent.getIntExtra("client_id", 0);
		
		requestCarrierPriviliges(mCtn, mClientId);
		showInstallingAraMDialog();
	}	
    
    @Override
    protected void onPause() {
        super.onPause();

        // Disable the transition animation
        overridePendingTransition(0, 0);
    }	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Dismisses a dialog that is still showing so it does not outlive the activity, then stops
		// receiving broadcasts.
		if (mInstallAraMInfoDialog != null) {
			mInstallAraMInfoDialog.destroy();
		}
		
		unregisterLocalBroadcastReceiver();
	}	
	
	private void registerLocalBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.priralio.tsmproxy.ACTION_RESPONSE_CARRIER_PRIVILIGES");
		intentFilter.addAction("com.priralio.tsmproxy.ACTION_AGENT_STATE_PROGRESS_CHANGED");

		// Only senders holding the LOCAL_BROADCAST permission are delivered here; the same
		// permission is required of receivers of the two broadcasts this activity sends.
		registerReceiver(mLocalBroadcastReceiver, intentFilter, "com.priralio.tsmproxy.LOCAL_BROADCAST", null);		
	}
	
	private void unregisterLocalBroadcastReceiver() {
		unregisterReceiver(mLocalBroadcastReceiver);
	}
	
	/**
	 * The answer comes back asynchronously as ACTION_RESPONSE_CARRIER_PRIVILIGES to
	 * mLocalBroadcastReceiver.
	 */
	private void requestCarrierPriviliges(String ctn, int clientId) {
		Intent intent = new Intent("com.priralio.tsmproxy.ACTION_REQUEST_CARRIER_PRIVILIGES");
		intent.putExtra("ctn", ctn);
		intent.putExtra("client_id", clientId);
		sendBroadcast(intent, "com.priralio.tsmproxy.LOCAL_BROADCAST");
	}
	
	/**
	 * Sent once right before each finish() in this class, either on success or from a confirm
	 * dialog's button.
	 */
	private void requestCallOnState(int stateCode, String resultCode) {
		Intent intent = new Intent("com.priralio.tsmproxy.ACTION_CALL_ON_REQUEST_STATE");
		intent.putExtra("state_code", stateCode);
		intent.putExtra("result_code", resultCode);
		sendBroadcast(intent, "com.priralio.tsmproxy.LOCAL_BROADCAST");
	}
	
	/**
	 * Nulls the field after dismissing so isShowingInstallingAraMDialog and
	 * updateProgressOfInstallingAraMDialog treat the activity as having no dialog.
	 */
	private void destroyShowInstallingAraMDialogIfExist() {
		if (mInstallAraMInfoDialog != null) {
			mInstallAraMInfoDialog.destroy();
			mInstallAraMInfoDialog = null;
		}
	}
	
	private boolean isShowingInstallingAraMDialog() {
		if (mInstallAraMInfoDialog != null && mInstallAraMInfoDialog.isShowingProgress() == true) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The codes are stored on the dialog itself, so the button listener reads them back from the
	 * dialog it is handed.
	 */
	private void showConfirmInstallingAraMDialog(String message, String buttonText, int stateCode, String resultCode) {
		destroyShowInstallingAraMDialogIfExist();
		
		InstallAraMInfoDialog.Builder builder = new InstallAraMInfoDialog.Builder(this);
		builder
		.setMessage(message)
		.setOnClickListener(buttonText, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog passed in is the one this listener was attached to in Builder.create,
				// so the cast holds.
				InstallAraMInfoDialog installAraMInfoDialog = (InstallAraMInfoDialog)dialog;
				requestCallOnState(installAraMInfoDialog.getStateCode(), installAraMInfoDialog.getResultCode());
				finish();
			}
		});
		// Only the server-side failure offers a retry: it dismisses this dialog, resends the
		// request with the saved ctn and client id, and returns to the progress dialog.
		if (stateCode == TsmClient.STATE_CODE_UNUSABLE_FROM_SERVER) {
			builder.setPositiveOnClickListener(getText(R.string.retry).toString(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mInstallAraMInfoDialog.dismiss();
					requestCarrierPriviliges(mCtn, mClientId);
					showInstallingAraMDialog();
				}
			});
		}
		mInstallAraMInfoDialog = builder.create();
		mInstallAraMInfoDialog.setStateCode(stateCode);
		mInstallAraMInfoDialog.setResultCode(resultCode);
		mInstallAraMInfoDialog.show();		
	}
	
	private void showUnusableAramDialog(int stateCode, String resultCode) {
		showConfirmInstallingAraMDialog(
				getString(R.string.state_code_contents_2001, resultCode), 
				getResources().getString(R.string.close),
				stateCode,
				resultCode);
	}
	
	private void showInstallingAraMDialog() {
		destroyShowInstallingAraMDialogIfExist();
		
		// The text starts at "0%"; later progress strings from broadcasts are put into the same
		// format unchanged.
		String message = getString(R.string.state_code_contents_2002, "0%");
		InstallAraMInfoDialog.Builder builder = new InstallAraMInfoDialog.Builder(this);
		builder
		.setMessage(message)
		.setIsShowingProgress(true);
		
		mInstallAraMInfoDialog = builder.create();		
		mInstallAraMInfoDialog.show();
		Log.d("test_code", "isShowingProgress: " + mInstallAraMInfoDialog.isShowingProgress());
	}
	
	private void updateProgressOfInstallingAraMDialog(String progress) {
		if (mInstallAraMInfoDialog != null) {
			String message = getString(R.string.state_code_contents_2002, progress);
			mInstallAraMInfoDialog.setMessage(message);
		}
	}	

	private void showRebootNotiDialog(int stateCode, String resultCode) {
		showConfirmInstallingAraMDialog(
				getString(R.string.state_code_contents_2003), 
				getResources().getString(R.string.close),
				stateCode,
				resultCode);
	}
	
	/**
	 * Labels its button finish_app instead of close, and through showConfirmInstallingAraMDialog
	 * also gets the retry button.
	 */
	private void showUnusableAramFromServerDialog(int stateCode, String resultCode) {
		showConfirmInstallingAraMDialog(
				getString(R.string.state_code_contents_2004, resultCode), 
				getResources().getString(R.string.finish_app),
				stateCode,
				resultCode);
	}
	
	private void showSmsGWNotSupportedDialog(int stateCode, String resultCode) {
		showConfirmInstallingAraMDialog(
				getString(R.string.state_code_contents_2006), 
				getResources().getString(R.string.close),
				stateCode,
				resultCode);
	}
	
	private void showUsimRemountNotiDialog(int stateCode, String resultCode) {
		showConfirmInstallingAraMDialog(
				getString(R.string.state_code_contents_2007), 
				getResources().getString(R.string.close),
				stateCode,
				resultCode);
	}	
}
