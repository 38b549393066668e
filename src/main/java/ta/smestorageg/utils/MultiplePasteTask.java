/*
 * Copies a list of cloud items into a target folder with at most two batched server requests on a
 * background thread, one for all file IDs and one for all folder IDs. A cancelable progress dialog
 * shows which batch is running, and cancelling it cancels the task. When the task finishes
 * normally, the dialog is closed and the activity receives onTaskFinished with the last response
 * and any error. After a cancel, onCancelled runs instead and only closes the dialog.
 */
package ta.smestorageg.utils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class MultiplePasteTask extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {
   protected Exception mError;
    protected int mRequest;
    protected BaseActivity mActivity;
    protected XmlPullParser mResult;
    protected ArrayList<CloudFileInfo> mItemsToPaste;
    protected String mTargetDirID;

    public MultiplePasteTask(BaseActivity act, int req, ArrayList<CloudFileInfo> itemsToPaste, String targetDir) {
        mRequest = req;
        mActivity = act;
        mItemsToPaste = itemsToPaste;
        mTargetDirID = targetDir;
    }

    protected ProgressDialog mWaitDlg;

    @Override
    protected void onCancelled () {
        try {
            mWaitDlg.dismiss();
        } catch (Exception e) {
        }
    }

    protected void onPostExecute(final Void unused) {
        try {
            mWaitDlg.dismiss();
        } catch (Exception e) {
        }
        mActivity.onTaskFinished(mRequest, null, mResult, mError);
    }


    @Override
    protected void onPreExecute() {
        try {
            // The task itself is the dialog's cancel listener, so closing the dialog with back
            // calls cancel(true).
            mWaitDlg = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.Pleasewait), true, true, this);
            mWaitDlg.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
        }
    }



    @Override
    public void onCancel(DialogInterface dialogInterface) {
        cancel(true);
    }


    protected void onProgressUpdate(String ... strings) {
        try {
            mWaitDlg.setMessage(strings[0]);
        } catch (Exception e) {
        }
    }

    protected Void doInBackground(final Void... params) {
        try {
            ArrayList<String> files = new ArrayList<>();
            ArrayList<String> folders = new ArrayList<>();
            // Items are sorted into two ID lists first, e.g. three files and one folder give files
            // of size 3 and folders of size 1, then two requests.
            for (CloudFileInfo cfi : mItemsToPaste) {
                if (isCancelled())
                    break;
                if (cfi.isDirectory()) {
                    folders.add(cfi.getID());
                } else {
                    files.add(cfi.getID());
                }
            }

            // An empty list sends no request, so a selection of only folders skips straight to the
            // folder batch.
            if (files.size() > 0) {
                publishProgress(mActivity.getString(R.string.CopyingFiles) + " ( " + files.size() + " )");
                String url = ServerCalls.makeCopyFilesReq(mActivity.getSettings(), files, mTargetDirID);
                mResult = XmlPullParsing.getResponseData(mActivity.getSettings(), url);
            }
            if (folders.size() > 0) {
                publishProgress(mActivity.getString(R.string.CopyingFolders) + " ( " + folders.size() + " )");
                String url = ServerCalls.makeCopyFilesReq(mActivity.getSettings(), folders, mTargetDirID);
                // When both batches run, this replaces the files response, so the activity sees
                // the folder batch's result.
                mResult = XmlPullParsing.getResponseData(mActivity.getSettings(), url);
            }




        }  catch (Exception ee) {
            mError = ee;
        }
        return null;
    }


}
