package ta.smestorageg.forms;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import net.londatiga.android.QuickAction;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * The user's favourite cloud files, listed and handled like a cloud folder (taps open folders
 * and the file actions).
 */
public class FavoritesForm extends CloudsFileExplorer
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected String getPageTitle()
	{
		return getString(R.string.favourite);
	}

	@Override
	void doDataLoad() throws Exception
	{
		mFiles = ServerCalls.getFavoriteFiles(getSettings());
		if (mFiles == null)
			mFiles = new CloudFileInfo[0];
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// not a folder: nothing to upload into or search in
		menu.removeItem(R.id.upload_file);
		menu.removeItem(R.id.search_menu_option);
		return true;
	}

	/**
	 * The explorer's folder menu would act on the root folder: only Help here.
	 */
	@Override
	protected void showQuickAction(View anchor)
	{
		if (anchor == null || !hasFeature(R.string.HasHelp))
			return;

		QuickAction quickAction = new QuickAction(this);
		quickAction.addActionItem(makeItem(110, R.string.Help, R.drawable.ic_menu_help));
		quickAction.setOnActionItemClickListener(this);
		quickAction.show(anchor);
	}
}
