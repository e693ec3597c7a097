package com.wo.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

/**
 * A screen that shows alerts with OK and one progress dialog at a time.
 */
public class BaseActivity extends Activity {
	private ProgressDialog mProgress;

	public void showAlert(String message) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public void showProgress(String message) {
		hideProgress();
		mProgress = ProgressDialog.show(this, null, message, true);
	}

	public void hideProgress() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	public boolean isProgressShowing() {
		return mProgress != null && mProgress.isShowing();
	}
}
