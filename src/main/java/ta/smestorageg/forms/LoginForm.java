/*
 * Runs the sign-in screen. onCreate either jumps straight to MainActivity when a token and a saved
 * password are both stored, or it fills the fields and routes the three buttons through onClick. A
 * login goes from doLogin through LoginCallTask to onTaskFinished, which saves the session in
 * SettingsStore. checkProviders then loads the provider list on a worker thread and hops back
 * through mHandler to startMain. startMain always finishes this activity. A finished registration
 * comes back through onActivityResult with the new account's credentials in mRegData.
 */
package ta.smestorageg.forms;

import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.MainActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.LoginCallTask;
import ta.smestorageg.utils.LoginCheckBoxEx;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.LoginTokenData;

/**
 * Launcher: logs in with user and password (LoginCallTask), opens the home list offline, or
 * starts the registration. With a stored token and "remember" checked at login it goes straight to
 * the home list.
 */
public class LoginForm extends BaseActivity
{
	/**
	 * The last user and password that logged in during this process (cleared on logout).
	 */
	public static String mLastUser, mLastPass;

	/**
	 * LOGIN_REQ tags the login task's reply, and REG_REQ tags the registration screen's result in
	 * onActivityResult.
	 */
	static final int LOGIN_REQ = 1;
	static final int REG_REQ = 2;

	EditText mUserFld;
	EditText mPassFld;
	LoginCheckBoxEx mRememberBox;
	Button mLoginBtn, mOfflineBtn, mRegisterBtn;

	public static LightingColorFilter getLoginColorFilter(Context ctx)
	{
		return getColorFilter(ctx);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Both values are needed because the password is stored only when remember was checked, so
		// a token alone still shows the form.
		if (getSettings().getAuthToken() != null && getSettings().getUserPass() != null)
		{
			startMain(false, false);
			// The fields below stay unset on this path, but startMain has already finished the
			// activity.
			return;
		}

		mUserFld = (EditText)findViewById(R.id.loginUserFld);
		mPassFld = (EditText)findViewById(R.id.loginPassFld);
		mRememberBox = (LoginCheckBoxEx)findViewById(R.id.rememberCB);
		mLoginBtn = (Button)findViewById(R.id.loginBtn);
		mOfflineBtn = (Button)findViewById(R.id.offlineBtn);
		mRegisterBtn = (Button)findViewById(R.id.registerBtn);

		// Values from this process win over stored ones, so after a login without remember the
		// password still refills until the static fields are cleared.
		String user = mLastUser != null ? mLastUser : getSettings().getUserName();
		String pass = mLastPass != null ? mLastPass : getSettings().getUserPass();
		if (user != null)
			mUserFld.setText(user);
		if (pass != null)
			mPassFld.setText(pass);
		// Checked only when a password is stored, which happens only when remember was on at the
		// last successful login.
		mRememberBox.setChecked(getSettings().getUserPass() != null);

		mLoginBtn.setOnClickListener(this);
		mOfflineBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);
		setViewBg(mLoginBtn);
		setViewBg(mOfflineBtn);
		setViewBg(mRegisterBtn);
	}

	@Override
	public int getLayoutXML()
	{
		return R.layout.login_form;
	}

	@Override
	public void onClick(View v)
	{
		if (v == mLoginBtn)
			doLogin();
		else if (v == mOfflineBtn)
			startMain(true, false);
		else if (v == mRegisterBtn)
			startActivityForResult(new Intent(this, RegistrationForm.class), REG_REQ);
	}

	void doLogin()
	{
		String user = mUserFld.getText().toString().trim();
		// The password is not trimmed, so leading or trailing spaces are sent as typed.
		String pass = mPassFld.getText().toString();
		if (user.length() == 0)
		{
			showErr(getString(R.string.Pleaseprovidevaliduserlogin), null);
			return;
		}
		if (pass.length() == 0)
		{
			showErr(getString(R.string.Pleaseprovidevaliduserpass), null);
			return;
		}
		// The user and password travel as the task's userState, so onTaskFinished stores exactly
		// what was sent rather than what the fields hold by then.
		new LoginCallTask(this, LOGIN_REQ, new String[] {user, pass},
				ServerCalls.makeLoginReq(getSettings(), user, pass)).execute();
	}

	/**
	 * LoginCallTask's reply: stores token, user and auto-login code (and the password when
	 * "remember" is checked), then checks the providers.
	 */
	@Override
	public void onTaskFinished(int taskType, Object userState, XmlPullParser parser, Exception error)
	{
		try
		{
			// Rethrowing sends task errors to the same handler as parse and storage failures
			// below.
			if (error != null)
				throw error;
			String[] login = (String[])userState;
			LoginTokenData data = XmlPullParsing.getLoginToken(parser);
			String token = data.getToken();
			String code = data.getAutoLoginCode();

			SettingsStore s = getSettings();
			s.setOauthToken(token, 0);
			s.setUserName(login[0]);
			s.setAutoLoginCode(code);
			// A null password makes the next launch show this form again, because onCreate needs
			// both token and password to skip it.
			s.setUserPass(mRememberBox.isChecked() ? login[1] : null);
			mLastUser = login[0];
			mLastPass = login[1];

			checkProviders();
		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}
	}

	/**
	 * An account without providers opens the home list with ADD_PROV (the add-provider wizard).
	 */
	void checkProviders()
	{
		showWait();

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean noProviders = false;
				try
				{
					// The list is kept in ProvidersForm's static field. If the call fails, the
					// error is only logged and noProviders stays false, so the home list opens
					// without the wizard.
					ProvidersForm.mAllProviders = ServerCalls.getAllProviders(getSettings());
					noProviders = ProvidersForm.mAllProviders.getUsed().length == 0;
				}
				catch (Exception e)
				{
					SMELogger.addLog(LoginForm.this, "checkProviders", e);
				}
				final boolean addProvider = noProviders;
				// The wait dialog and the activity start are handled back on the main thread.
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						closeWaitDirect();
						startMain(false, addProvider);
					}
				});
			}
		}).start();
	}

	void startMain(boolean offline, boolean addProvider)
	{
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("OFF_LINE", offline);
		intent.putExtra(MainActivity.FORCE_ADD_PROVIDER, addProvider);
		startActivity(intent);
		// Finishing keeps the login screen off the back stack, so Back from the home list does not
		// return here.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REG_REQ)
		{
			mJustStarted.set(true);
			// the new account's login is filled in
			if (resultCode == RESULT_OK && mRegData != null)
			{
				// mRegData holds the account the registration screens created.
				mUserFld.setText(mRegData.mUserLogin);
				mPassFld.setText(mRegData.mPass);
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
}
