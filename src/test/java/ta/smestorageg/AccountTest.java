/*
 * Drives the account screens through Robolectric against the shared test server sServer: sign-up
 * from the login screen, refusal of bad sign-up input, an https address that answers in plain
 * text, logout and offline login, and the PIN lock. Each test starts activities from the intents
 * the app queued and hands results back with receiveResult, so the order of start, click and
 * result calls follows the app's own screen flow. Server calls run on real background threads, so
 * waitFor runs the main looper until their effects show. The captcha answer comes from the server,
 * looked up by the session id in BaseActivity's static form data.
 */
package ta.smestorageg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import net.londatiga.android.ActionItem;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.PackagesForm;
import ta.smestorageg.forms.RegistrationForm;
import ta.smestorageg.forms.SettingsForm;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.RegFormData;

/** Registration (and its bad input), logout / offline login, the PIN lock. */
public class AccountTest extends FilesTestBase {

	/**
	 * Reads BaseActivity's private field by reflection; get(null) works because the field is
	 * static, so one RegFormData is shared by every form and a reload swaps in a new object.
	 */
	static RegFormData regForm() throws Exception {
		Field f = BaseActivity.class.getDeclaredField("mRegFormData");
		f.setAccessible(true);
		return (RegFormData) f.get(null);
	}

	/** Waits for the captcha image; returns its session id. */
	static String captcha(final RegistrationForm reg) throws Exception {
		// The image appearing is the sign that the form data has arrived, so the session id read
		// next belongs to the captcha on screen.
		waitFor(() -> ((ImageView) reg.findViewById(R.id.verCodeImg)).getDrawable() != null);
		return regForm().captcha_sessionid;
	}

	/**
	 * Sets field ids[i] to values[i]; extra values are ignored, which lets the bad-input rows pass
	 * their expected message as a seventh string.
	 */
	static void fill(Activity a, int[] ids, String... values) {
		for (int i = 0; i < ids.length; i++)
			((EditText) a.findViewById(ids[i])).setText(values[i]);
	}

	/**
	 * Same order as the values given to fill: name, login, password, repeated password, mail,
	 * verification code.
	 */
	static final int[] REG_FIELDS = {R.id.userNameFld, R.id.userLoginFld, R.id.userPassFld, R.id.userPassFldR, R.id.userMailFld, R.id.verCodeFld};

	@Test
	public void registersAnAccountFromTheLoginScreen() throws Exception {
		final LoginForm login = Robolectric.setupActivity(LoginForm.class);
		login.findViewById(R.id.registerBtn).performClick();
		// The test builds RegistrationForm from this exact intent so the later receiveResult on
		// the login screen matches its request.
		Intent regReq = shadowOf(login).getNextStartedActivity();
		RegistrationForm reg = Robolectric.buildActivity(RegistrationForm.class, regReq).setup().get();
		String sid = captcha(reg);
		// nanoTime keeps the login unique, since the server and its accounts live for the whole
		// test JVM.
		String user = "reg" + System.nanoTime();
		// The server's own answer for this captcha session, so the code check passes.
		fill(reg, REG_FIELDS, "Ann Reg", user, "pw1", "pw1", user + "@example.com", sServer.captchaCode(sid));
		reg.findViewById(R.id.regBtn).performClick();
		Intent pkgReq = shadowOf(reg).getNextStartedActivity();
		final PackagesForm pkg = Robolectric.buildActivity(PackagesForm.class, pkgReq).setup().get();
		ListView packs = listOf(pkg);
		assertEquals("Personal", packs.getAdapter().getItem(1).toString());
		packs.performItemClick(null, 1, 1);
		// Picking a package sends the sign-up on a background thread; the screen finishes only
		// when the reply arrives.
		waitFor(pkg::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(pkg).getResultCode());
		// Robolectric does not pass results between activities, so each one is handed back by
		// hand, innermost screen first.
		shadowOf(reg).receiveResult(pkgReq, Activity.RESULT_OK, null);
		assertTrue(reg.isFinishing());
		shadowOf(login).receiveResult(regReq, Activity.RESULT_OK, null);
		// the new account is filled in and logs in; the server holds it with the picked package
		login.findViewById(R.id.loginBtn).performClick();
		// A successful login shows as a started activity; peek leaves it queued.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		SettingsStore s = settings();
		assertEquals(user, s.getUserName());
		// Asks the server for the user's info with the saved token; getValueSafe gives null for a
		// missing field, so the assert fails rather than throws.
		assertEquals("Personal", XmlPullParsing.read(XmlPullParsing.getResponseData(s, ServerCalls.getUserInfo(s)), null).getValueSafe("package"));
	}

	@Test
	public void registrationRefusesBadInput() throws Exception {
		RegistrationForm reg = Robolectric.setupActivity(RegistrationForm.class);
		String code = sServer.captchaCode(captcha(reg));
		// Each row has exactly one bad field followed by the message that field must produce.
		String[][] cases = {
				{"", "u1", "p", "p", "a@b.cc", code, reg.getString(R.string.Pleaseprovidevalidname)},
				{"N", "", "p", "p", "a@b.cc", code, reg.getString(R.string.Pleaseprovidevaliduserlogin)},
				{"N", "u1", "", "", "a@b.cc", code, reg.getString(R.string.Pleaseprovidevaliduserpass)},
				{"N", "u1", "p", "q", "a@b.cc", code, reg.getString(R.string.RepeatedpasswordErr)},
				{"N", "u1", "p", "p", "a.b.cc", code, reg.getString(R.string.Pleaseprovidevalidemail)},
				{"N", "u1", "p", "p", "a@b.cc", "", reg.getString(R.string.Pleaseprovideverificationcode)}};
		for (String[] c : cases) {
			fill(reg, REG_FIELDS, c);
			reg.findViewById(R.id.regBtn).performClick();
			assertEquals(c[6], message(dlg()));
			// No intent means the packages screen never opened for that input.
			assertNull(shadowOf(reg).getNextStartedActivity());
		}
		// a wrong verification code: the server refuses, no account, a new captcha is loaded
		String user = "bad" + System.nanoTime();
		// Certainly differs from the real code: a real "00000" sends "11111", anything else sends
		// "00000".
		fill(reg, REG_FIELDS, "N", user, "p", "p", "a@b.cc", code.equals("00000") ? "11111" : "00000");
		reg.findViewById(R.id.regBtn).performClick();
		// The local checks pass, so the packages screen opens; the code is only refused by the
		// server once a package is picked.
		Intent pkgReq = shadowOf(reg).getNextStartedActivity();
		final PackagesForm pkg = Robolectric.buildActivity(PackagesForm.class, pkgReq).setup().get();
		listOf(pkg).performItemClick(null, 0, 0);
		waitFor(pkg::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pkg).getResultCode());
		assertEquals("The verification code is wrong", ShadowToast.getTextOfLatestToast());
		// Kept so the captcha reload can be seen as a new object.
		final RegFormData old = regForm();
		shadowOf(reg).receiveResult(pkgReq, Activity.RESULT_CANCELED, null);
		waitFor(() -> regForm() != old);
		assertFalse(reg.isFinishing());
		SettingsStore s = settings();
		// fail() throws AssertionError, an Error, so the catch below takes only the refused login.
		try {
			XmlPullParsing.getResponseData(s, ServerCalls.makeLoginReq(s, user, "p"));
			fail("account was created");
		} catch (Exception expected) {
		}
	}

	/** An https address whose server answers in plain text: the SSL error is shown and certificates stay checked. */
	@Test
	public void registrationShowsAnSslErrorAndKeepsCertificatesChecked() throws Exception {
		// Port 0 picks a free port; closing the socket at the end of the block makes accept throw
		// and ends the thread.
		try (ServerSocket plain = new ServerSocket(0)) {
			new Thread(() -> {
				while (true)
					try (Socket c = plain.accept()) {
						// Reads the client's opening bytes, then answers in plain HTTP where the
						// https client expects a TLS handshake.
						c.getInputStream().read(new byte[512]);
						c.getOutputStream().write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes());
					} catch (Exception closed) {
						if (plain.isClosed())
							return;
					}
			}).start();
			settings().setSrvAdr("https://127.0.0.1:" + plain.getLocalPort() + "/");
			RegistrationForm reg = Robolectric.setupActivity(RegistrationForm.class);
			// Waits past any progress dialog until a different dialog shows.
			waitFor(() -> dlg() != null && !(dlg() instanceof ProgressDialog));
			assertEquals(reg.getString(R.string.error_title), shadowOf(dlg()).getTitle().toString());
			assertFalse(settings().isHackedSSL());
		}
	}

	@Test
	public void logoutReturnsToLoginAndClearsTheUser() throws Exception {
		login();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		openMore(main);
		pickAction(MainActivity.MENU_ITEM_LOGOUT);
		assertEquals(LoginForm.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		// Logout clears both the token and the user name, so the login field below starts empty.
		assertNull(settings().getAuthToken());
		assertNull(settings().getUserName());
		LoginForm form = Robolectric.setupActivity(LoginForm.class);
		assertEquals("", ((EditText) form.findViewById(R.id.loginUserFld)).getText().toString());
		// offline home: the same action reads "Log in" and opens the login screen
		MainActivity off = Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class).putExtra("OFF_LINE", true)).setup().get();
		openMore(off);
		assertEquals(off.getString(R.string.LogIn), ((ActionItem) dlg().getListView().getAdapter().getItem(0)).getTitle());
		pickAction(MainActivity.MENU_ITEM_LOGOUT);
		assertEquals(LoginForm.class.getName(), shadowOf(off).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pinSetInSettingsIsAskedOnReturnAndWrongPinRefused() throws Exception {
		login();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		openMore(main);
		pickAction(MainActivity.MENU_ITEM_SETTINGS);
		Intent req = shadowOf(main).getNextStartedActivity();
		SettingsForm set = Robolectric.buildActivity(SettingsForm.class, req).setup().get();
		((CheckBox) set.findViewById(R.id.pinCB)).setChecked(true);
		// The PIN box is checked with an empty PIN field, so saving is refused and no PIN is
		// stored.
		set.findViewById(R.id.saveBtn).performClick();
		assertEquals(set.getString(R.string.Pinenteredisnotvalid), message(dlg()));
		assertNull(settings().getPinCode());
		((EditText) set.findViewById(R.id.pinFld)).setText("4321");
		set.findViewById(R.id.saveBtn).performClick();
		assertTrue(set.isFinishing());
		assertEquals("4321", settings().getPinCode());
		// back from Settings inside the app: no question
		shadowOf(main).receiveResult(req, Activity.RESULT_OK, null);
		c.pause().resume();
		assertFalse(BaseActivity.mLocked);
		// the app leaves the screen and comes back: PIN asked, a wrong one keeps asking
		c.pause().stop().restart().start().resume();
		AlertDialog ask = dlg();
		assertTrue(ask.isShowing());
		assertEquals(main.getString(R.string.EnterPin), shadowOf(ask).getTitle().toString());
		// Not cancelable, so the question cannot be dismissed without a PIN.
		assertFalse(shadowOf(ask).isCancelable());
		typeOk(android.R.id.edit, "1111");
		AlertDialog again = dlg();
		// A wrong PIN replaces the dialog with a new one carrying the error, and the lock stays
		// on.
		assertNotSame(ask, again);
		assertTrue(again.isShowing());
		assertTrue(BaseActivity.mLocked);
		assertEquals(main.getString(R.string.Pinenteredisnotvalid), ((EditText) again.findViewById(android.R.id.edit)).getError().toString());
		typeOk(android.R.id.edit, "4321");
		assertFalse(BaseActivity.mLocked);
		assertFalse(again.isShowing());
		// The right PIN closes the dialog and opens no new one.
		assertSame(again, dlg());
		assertFalse(main.isFinishing());
	}
}
