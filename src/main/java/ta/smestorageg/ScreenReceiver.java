package ta.smestorageg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ta.smestorageg.forms.BaseActivity;

/**
 * Notes the screen going off: the next screen to resume asks for the PIN (when one is set).
 */
class ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
			BaseActivity.mLocked = true;
	}
}
