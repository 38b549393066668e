/*
 * Runs a login request on a background thread, storing the parsed server response in mResult or
 * the thrown exception in mError, both inherited from ServerCallTask.
 */
package ta.smestorageg.utils;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.xml.XmlPullParsing;

public class LoginCallTask extends ServerCallTask {

    public LoginCallTask(BaseActivity act, int req, Object userData, String url) {
        super(act, req, userData, url);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            mResult = XmlPullParsing.getResponseData(mActivity.getSettings(), mURL);
        } catch (Exception e) {
            mError = e;
        }
        return null;
    }
}
