/*
 * Deletes a list of cloud files and folders one request at a time on a background thread while a
 * cancelable progress dialog shows the current name. Cancelling the dialog cancels the task, and
 * the loop checks for that before each item, so a request already sent still completes. On normal
 * completion the dialog is closed and the activity gets onTaskFinished with the last server
 * response and any error. After a cancel, AsyncTask calls onCancelled instead, which only closes
 * the dialog.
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

public class MulitplDeleteTask extends AsyncTask<Void, String, Void> implements  DialogInterface.OnCancelListener {

    protected Exception mError;
    protected int mRequest;
    protected BaseActivity mActivity;
    /**
     * Overwritten by each item, so after the loop it holds only the last item's response.
     */
    protected XmlPullParser mResult;
    protected ArrayList<CloudFileInfo> mItemsToDelete;

    public MulitplDeleteTask(BaseActivity act, int req, ArrayList<CloudFileInfo> itemsToDelete) {
        mRequest = req;
        mActivity = act;
        mItemsToDelete = itemsToDelete;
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
            // The task itself is the dialog's cancel listener, which links a dialog cancel to
            // cancel(true).
            mWaitDlg = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.Pleasewait), true, true, this);
            mWaitDlg.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
        }
    }

    protected Void doInBackground(final Void... unused) {
        try {
           for (CloudFileInfo cfi : mItemsToDelete) {
               if (isCancelled())
                   break;

               publishProgress(mActivity.getString(R.string.deleting) + " " + cfi.getFileName());
               String url;
               // Folders and files use different delete requests, chosen per item from
               // isDirectory.
               if (cfi.isDirectory()) {
                   url = ServerCalls.makeDeleteFolderReq(mActivity.getSettings(), cfi.getID());
               } else {
                   url = ServerCalls.makeDeleteFileReq(mActivity.getSettings(), cfi.getID());
               }
               mResult = XmlPullParsing.getResponseData(mActivity.getSettings(), url);
           }
        }  catch (Exception ee) {
            mError = ee;
        }
        return null;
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


}
