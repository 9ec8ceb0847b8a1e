/*
 * An AlertDialog with a custom layout holding a message text and a progress bar, plus optional
 * negative and positive buttons. Builder collects the message, progress flag and listeners; create
 * inflates the layout, passes it to setView, which looks up the two widgets, then applies the
 * collected values. The dialog also carries a state code and result code for its click listeners
 * to read back.
 */
package com.priralio.tsmproxy.install.aram;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priralio.tsmproxy.R;

public class InstallAraMInfoDialog extends AlertDialog {

	/**
	 * Both are set in setView; setMessage, setIsShowingProgress and isShowingProgress dereference
	 * them, so those calls must come after setView.
	 */
	private ProgressBar progressBar;
	private TextView messageTv;
	private int stateCode;
	private String resultCode;

	protected InstallAraMInfoDialog(Context context) {
		super(context);
	}

	/**
	 * Besides attaching the view, caches the two widgets by id; a view lacking these ids leaves
	 * them null.
	 */
	@Override
	public void setView(View view) {
        super.setView(view);
        progressBar = view.findViewById(R.id.progress_bar);
        messageTv = view.findViewById(R.id.message_tv);
	}

	private InstallAraMInfoDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	private InstallAraMInfoDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public void setIsShowingProgress(boolean isShowingProgress) {
		progressBar.setVisibility(isShowingProgress == true ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Visibility of the bar doubles as the dialog's mode: the activity uses it to tell the
	 * progress dialog from a confirm dialog.
	 */
	public boolean isShowingProgress() {
		if (progressBar.getVisibility() == View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Writes to the layout's own TextView rather than the built-in AlertDialog message area.
	 */
	@Override
	public void setMessage(CharSequence message) {
		messageTv.setText(message);
	}
	
	public void setMessage(int resid) {
		messageTv.setText(getContext().getText(resid));
	}

	public int getStateCode() {
		return stateCode;
	}

	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}
	
	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	/**
	 * Dismisses only when showing, so calling it on an already dismissed dialog does nothing.
	 */
	public void destroy() {
		if (this.isShowing() == true) {
			this.dismiss();
		}
	}
	
	/**
	 * Each create call builds a new dialog from the values set so far on this builder.
	 */
	static public class Builder {
		private Context mContext;
		private boolean mIsShowingProgress;
		private CharSequence mMessage;
		private CharSequence mButtonText;
		private OnClickListener mButtonClickListener;
		private CharSequence mPositiveButtonText;
		private OnClickListener mPositiveButtonClickListener;
		
		public Builder(Activity context) {
			mContext = context;
			mPositiveButtonClickListener = null;
		}
		
		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}
		
		public Builder setMessage(int resId) {
			mMessage = mContext.getText(resId);
			return this;
		}
		
		public Builder setIsShowingProgress(boolean isShowingProgress) {
			mIsShowingProgress = isShowingProgress;
			return this;
		}

		public Builder setOnClickListener(String text, OnClickListener listener) {
			mButtonText = text;
			mButtonClickListener = listener;
			return this;
		}
		
		public Builder setOnClickListener(int resId, OnClickListener listener) {
			mButtonText = mContext.getText(resId);
			mButtonClickListener = listener;
			return this;
		}
		
		public Builder setPositiveOnClickListener(String text, OnClickListener listener) {
			mPositiveButtonText = text;
			mPositiveButtonClickListener = listener;
			return this;
		}

		/**
		 * Steps run in this order because setMessage and setIsShowingProgress need the widgets
		 * that setView caches.
		 */
		public InstallAraMInfoDialog create() {
			InstallAraMInfoDialog installAraMDialog = new InstallAraMInfoDialog(mContext);
			
			LayoutInflater inflater = installAraMDialog.getLayoutInflater();
			View contentView = inflater.inflate(R.layout.dialog_install_aram, null, false);
			installAraMDialog.setView(contentView);
			
			installAraMDialog.setMessage(mMessage);
			installAraMDialog.setIsShowingProgress(mIsShowingProgress);
			// A button is added only when its listener was set, so a dialog built without
			// listeners, like the progress dialog, has no buttons.
			if (mButtonClickListener != null) {
				installAraMDialog.setButton(BUTTON_NEGATIVE, mButtonText, mButtonClickListener);
			}
			
			if (mPositiveButtonClickListener != null) {
				installAraMDialog.setButton(BUTTON_POSITIVE, mPositiveButtonText, mPositiveButtonClickListener);
			}
			// Back presses and outside touches cannot dismiss it, so a dialog without buttons
			// closes only through code.
			installAraMDialog.setCancelable(false);
			
			return installAraMDialog;
		}
	}
}
