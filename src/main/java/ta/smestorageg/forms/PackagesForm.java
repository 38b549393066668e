package ta.smestorageg.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.PackagesData;

/**
 * Second step of the registration: lists mRegFormData's packages and creates the account
 * (mRegData) with the one tapped. RESULT_OK when created; on failure mErr holds the error, it is
 * shown as a toast and the result is RESULT_CANCELED (RegistrationForm then reloads the captcha).
 */
public class PackagesForm extends BaseActivity implements AdapterView.OnItemClickListener
{
	public static Exception mErr;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mErr = null;
		setTitleString(getString(R.string.select_package));

		ListView list = (ListView)findViewById(R.id.listView);
		list.setAdapter(new ArrayAdapter<PackagesData>(this, android.R.layout.simple_list_item_1,
				mRegFormData.mPackagesData));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
	{
		final PackagesData pack = mRegFormData.mPackagesData[pos];
		showWait();

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					ServerCalls.doRegister(getSettings(), mRegData, pack);
				}
				catch (Exception e)
				{
					SMELogger.addLog(PackagesForm.this, "doRegister", e);
					mErr = e;
				}
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						closeWaitDirect();
						if (mErr != null)
							Toast.makeText(PackagesForm.this, mErr.getMessage() != null ? mErr.getMessage()
									: getString(R.string.error_title), Toast.LENGTH_LONG).show();
						setResult(mErr == null ? RESULT_OK : RESULT_CANCELED);
						finish();
					}
				});
			}
		}).start();
	}
}
