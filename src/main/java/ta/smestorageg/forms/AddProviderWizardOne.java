package ta.smestorageg.forms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.concurrent.Callable;

import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.IconsLoader;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.ProviderInfo;
import ta.smestorageg.xml.dataobjects.ProviderMetaData;

/**
 * Adds a cloud provider: tap one of ProvidersForm.mAllProviders.mAllowed, fill in its fields
 * (ServerCalls.getProviderFields, sorted login first) and it is added on the server; RESULT_OK then.
 */
public class AddProviderWizardOne extends GenericServerListForm
{
	ProviderInfo[] mAllowed;
	ProviderInfo mSelected;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected String getPageTitle()
	{
		return getString(R.string.add_provider);
	}

	@Override
	void getIntentData()
	{
	}

	@Override
	void doDataLoad() throws Exception
	{
		if (ProvidersForm.mAllProviders == null)
			ProvidersForm.mAllProviders = ServerCalls.getAllProviders(getSettings());
		mAllowed = ProvidersForm.mAllProviders.mAllowed;
		if (mAllowed == null)
			mAllowed = new ProviderInfo[0];
	}

	@Override
	ListItem[] getItems()
	{
		ListItem[] items = new ListItem[mAllowed.length];
		for (int i = 0; i < items.length; i++)
			items[i] = new ListItem(mAllowed[i].getName(), IconsLoader.getProviderIcon(mAllowed[i].getName()));
		return items;
	}

	@Override
	void setSelected(int pos)
	{
		mSelected = mAllowed[pos];
	}

	@Override
	boolean doSkipColorFilter()
	{
		return true;
	}

	@Override
	public void onItemClick(AdapterView p, View v, int pos, long id)
	{
		super.onItemClick(p, v, pos, id);

		final ProviderInfo provider = mSelected;
		showWait();

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final ProviderMetaData[] fields = ServerCalls.getProviderFields(getSettings(), provider.getPRID());

					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							closeWaitDirect();
							showFieldsDlg(provider, fields);
						}
					});
				}
				catch (Exception e)
				{
					showErrT(getString(R.string.error_title), e);
				}
			}
		}).start();
	}

	void showFieldsDlg(final ProviderInfo provider, final ProviderMetaData[] fields)
	{
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);

		final EditText[] edits = new EditText[fields.length];
		for (int i = 0; i < fields.length; i++)
		{
			edits[i] = new EditText(this);
			edits[i].setHint(fields[i].mName);
			if (fields[i].mName.contains("pass"))
				edits[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			box.addView(edits[i]);
		}

		new AlertDialog.Builder(this)
		.setTitle(provider.getName())
		.setView(box)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String[] names = new String[fields.length];
				String[] values = new String[fields.length];
				for (int i = 0; i < fields.length; i++)
				{
					names[i] = fields[i].mName;
					values[i] = edits[i].getText().toString();
				}
				addProvider(provider.getPRID(), names, values);
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.show();
	}

	void addProvider(final String prid, final String[] names, final String[] values)
	{
		runServerCall(new Callable<Void>()
		{
			public Void call() throws Exception
			{
				ServerCalls.addProvider(getSettings(), prid, names, values);
				return null;
			}
		}, finishOk());
	}
}
