package ta.smestorageg.forms;

import android.view.Menu;

import java.util.LinkedHashMap;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * Search results, listed and handled like a cloud folder, each hit with its matched text.
 * From SearchFilesExForm: SEARCH_TXT, OPTIONS_TXT (one of "esdaoxnc"), ADDVANCED_SEARCH and
 * PARENT_ID (the folder searched). From SearchFilesForm (no PARENT_ID): OPTIONS_TXT holds letters
 * n name, d description, p extension, a any, mapped to the server's o (any word of the name),
 * n (name or contents), x (extension), n; GENERIC_DATA_TAG tells an advanced search.
 */
public class FoundFilesForm extends CloudsFileExplorer
{
	String mSearchTxt, mOptions;
	boolean mAdvanced;

	@Override
	protected String getPageTitle()
	{
		return getString(R.string.Search) + ": " + mSearchTxt;
	}

	@Override
	void getIntentData()
	{
		super.getIntentData();
		mSkipFoundContent = false;
		mSearchTxt = getIntent().getStringExtra("SEARCH_TXT");
		mOptions = getIntent().getStringExtra("OPTIONS_TXT");
		if (getIntent().hasExtra("PARENT_ID"))
		{
			mAdvanced = getIntent().getBooleanExtra("ADDVANCED_SEARCH", false);
			if (getIntent().getStringExtra("PARENT_ID") != null)
				mParentDirID = getIntent().getStringExtra("PARENT_ID");
		}
		else
		{
			mAdvanced = getIntent().getBooleanExtra(GENERIC_DATA_TAG, false);
			StringBuilder opts = new StringBuilder();
			for (char c : mOptions.toCharArray())
				opts.append("onxn".charAt("ndpa".indexOf(c)));
			mOptions = opts.toString();
		}
	}

	/**
	 * One search per option letter, hits merged by file id.
	 */
	@Override
	void doDataLoad() throws Exception
	{
		LinkedHashMap<String, CloudFileInfo> hits = new LinkedHashMap<String, CloudFileInfo>();
		for (char c : mOptions.toCharArray())
		{
			CloudFileInfo[] found = ServerCalls.searchFiles(getSettings(), mSearchTxt, String.valueOf(c),
			                                                mAdvanced, mParentDirID);
			for (int i = 0; found != null && i < found.length; i++)
				hits.put(found[i].getID(), found[i]);
		}
		mFiles = hits.values().toArray(new CloudFileInfo[hits.size()]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// no upload into, or search of, a result list
		menu.removeItem(R.id.upload_file);
		menu.removeItem(R.id.search_menu_option);
		return true;
	}
}
