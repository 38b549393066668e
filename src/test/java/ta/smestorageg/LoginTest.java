/*
 * Drives LoginForm against the test server: typeAndLogin fills in the user name and password and
 * clicks log in, after which the tests check the stored session and the screen started. Every test
 * clears the OAuth token before the form is shown.
 */
package ta.smestorageg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.lib.R;

/** Log in from the launcher, a wrong password, the offline start. */
public class LoginTest extends AppTestBase {

	LoginForm typeAndLogin(String user, String pass) {
		LoginForm form = Robolectric.setupActivity(LoginForm.class);
		((EditText) form.findViewById(R.id.loginUserFld)).setText(user);
		((EditText) form.findViewById(R.id.loginPassFld)).setText(pass);
		form.findViewById(R.id.loginBtn).performClick();
		return form;
	}

	@Test
	public void logsInAndShowsTheFeatureList() throws Exception {
		login();
		settings().setOauthToken(null, 0);
		final LoginForm form = typeAndLogin(mUser, "secret");
		// Login completes in the background, so the test waits for a queued start before reading
		// settings.
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		assertNotNull(settings().getAuthToken());
		assertEquals(mUser, settings().getUserName());
		assertNotNull(settings().getAutoLoginCode());
		assertTrue(form.isFinishing());
		Intent started = shadowOf(form).peekNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		ListView list = (ListView) main.findViewById(R.id.listView);
		assertTrue(list.getAdapter().getCount() > 3);

		// "Remember me" unticked: the next launch asks again; ticked, it goes straight on
		final LoginForm again = Robolectric.setupActivity(LoginForm.class);
		assertFalse(again.isFinishing());
		((CheckBox) again.findViewById(R.id.rememberCB)).setChecked(true);
		again.findViewById(R.id.loginBtn).performClick();
		waitFor(again::isFinishing);
		// With Remember me ticked, a fresh LoginForm finishes during setup without any input.
		assertTrue(Robolectric.setupActivity(LoginForm.class).isFinishing());
	}

	@Test
	public void wrongPasswordStaysOnLogin() throws Exception {
		login();
		settings().setOauthToken(null, 0);
		final LoginForm form = typeAndLogin(mUser, "wrong");
		// The failure shows as a dialog, which the test polls for because the login call returns
		// asynchronously.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertNull(settings().getAuthToken());
		assertFalse(form.isFinishing());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void offlineStartOpensHome() {
		settings().setOauthToken(null, 0);
		LoginForm form = Robolectric.setupActivity(LoginForm.class);
		form.findViewById(R.id.offlineBtn).performClick();
		Intent started = shadowOf(form).getNextStartedActivity();
		// The offline button needs no login and starts the next screen with OFF_LINE set to true.
		assertTrue(started.getBooleanExtra("OFF_LINE", false));
	}
}
