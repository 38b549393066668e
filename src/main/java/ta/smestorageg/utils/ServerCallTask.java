/*
 * Wraps one server request in an AsyncTask. onPreExecute shows a wait dialog, doInBackground
 * fetches and parses mURL, and onPostExecute dismisses the dialog and reports to the activity. If
 * the user cancels the dialog, the task is cancelled and onCancelled runs in place of
 * onPostExecute, so the activity gets no callback.
 */
package ta.smestorageg.utils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.xml.XmlPullParsing;

/**
 * Runs one server request (mURL) off the UI thread behind a wait dialog, then hands the reply or
 * the error to the activity's onTaskFinished with the request id and the user data.
 */
public class ServerCallTask extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {
	protected BaseActivity mActivity;
	protected int mRequest;
	protected Object mUserData;
	protected String mURL;
	protected XmlPullParser mResult;
	protected Exception mError;
	protected ProgressDialog mWaitDlg;

	public ServerCallTask(BaseActivity act, int req, Object userData, String url) {
		mActivity = act;
		mRequest = req;
		mUserData = userData;
		mURL = url;
	}

	@Override
	protected void onPreExecute() {
		try {
			// Besides the back key, taps outside the dialog must not cancel the request.
			mWaitDlg = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.Pleasewait), true, true, this);
			mWaitDlg.setCanceledOnTouchOutside(false);
		} catch (Exception e) {
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Failures are kept in mError rather than thrown, so onPostExecute still reports them.
			mResult = XmlPullParsing.getResponseData(mActivity.getSettings(), mURL);
		} catch (Exception e) {
			mError = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		try {
			mWaitDlg.dismiss();
		} catch (Exception e) {
		}
		mActivity.onTaskFinished(mRequest, mUserData, mResult, mError);
	}

	@Override
	protected void onCancelled() {
		try {
			mWaitDlg.dismiss();
		} catch (Exception e) {
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Passing true interrupts the worker thread.
		cancel(true);
	}
}
