package ta.smestorageg.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.concurrent.Callable;

import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.GroupFoldersData;

/**
 * The user's groups. Started with SHARE_FILE_ID (and SHARE_IS_DIR), a tap shares that file or
 * folder with the group and returns RESULT_OK.
 */
public class GroupsForm extends GenericServerListForm
{
	GroupFoldersData[] mGroups;
	GroupFoldersData mSelected;
	String mShareFileId;
	boolean mShareIsDir;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected String getPageTitle()
	{
		return getString(mShareFileId == null ? R.string.groups : R.string.SharewithGroup);
	}

	@Override
	void getIntentData()
	{
		mShareFileId = getIntent().getStringExtra("SHARE_FILE_ID");
		mShareIsDir = getIntent().getBooleanExtra("SHARE_IS_DIR", false);
	}

	@Override
	void doDataLoad() throws Exception
	{
		mGroups = ServerCalls.getGroups(getSettings());
	}

	@Override
	ListItem[] getItems()
	{
		ListItem[] items = new ListItem[mGroups.length];
		for (int i = 0; i < items.length; i++)
			items[i] = new ListItem(mGroups[i].mGroupTitle, R.drawable.ic_list_groups);
		return items;
	}

	@Override
	void setSelected(int pos)
	{
		mSelected = mGroups[pos];
	}

	@Override
	public void onItemClick(AdapterView p, View v, int pos, long id)
	{
		super.onItemClick(p, v, pos, id);

		if (mShareFileId != null)
			doShare(mSelected.mGroupID);
	}

	void doShare(final String groupId)
	{
		runServerCall(new Callable<Void>()
		{
			public Void call() throws Exception
			{
				ServerCalls.shareWithGroup(getSettings(), mShareFileId, mShareIsDir, groupId);
				return null;
			}
		}, finishOk());
	}
}
