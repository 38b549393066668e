/*
 * Starts the program for a person to see, without a device: the cloud stand-in (cloudstub.CloudServer)
 * on 127.0.0.1 with an account demo/demo, then the launcher activity (LoginForm) under Robolectric with
 * the server-address setting pointed at it. It prints what each screen shows: the login screen, then the
 * home list after logging in as demo. Run through the README's start command (not part of the tests).
 */
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import cloudstub.CloudServer;
import ta.smestorageg.MainActivity;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		CloudServer server = CloudServer.start(0, new File("target/cloud-data"));
		try {
			server.createUser("demo", "demo", "demo", "demo@localhost", "1");
		} catch (Exception e) {
			// the account is kept in target/cloud-data from an earlier start
		}
		SettingsStore s = new SettingsStore(RuntimeEnvironment.getApplication());
		s.setSrvAdr("http://127.0.0.1:" + server.getPort() + "/");
		System.out.println("Cloud stand-in on " + s.getSrvAdr());
		LoginForm login = Robolectric.setupActivity(LoginForm.class);
		show(login);
		((EditText) login.findViewById(R.id.loginUserFld)).setText("demo");
		((EditText) login.findViewById(R.id.loginPassFld)).setText("demo");
		login.findViewById(R.id.loginBtn).performClick();
		Intent next = null;
		for (int i = 0; i < 500 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(login).getNextStartedActivity();
			Thread.sleep(20);
		}
		if (next != null)
			show(Robolectric.buildActivity(MainActivity.class, next).setup().get());
		server.stop();
	}

	static void show(Activity a) {
		System.out.println("==== " + a.getClass().getSimpleName() + ": " + a.getTitle() + " ====");
		print(a.getWindow().getDecorView(), "");
	}

	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				print(list.getAdapter().getView(i, null, list), indent + "  * ");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
		} else if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
			if (text.length() > 0)
				System.out.println(indent + text + "   <" + v.getClass().getSimpleName() + ">");
		}
	}
}
