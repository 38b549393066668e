package ta.smestorageg.forms;

import android.os.Bundle;

import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.BackgroundTask;

/**
 * The server's background tasks: title (or status text) and status.
 */
public class BgTasksForm extends GenericServerListForm
{
	BackgroundTask[] mTasks;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected String getPageTitle()
	{
		return getString(R.string.bg_tasks);
	}

	@Override
	void getIntentData()
	{
	}

	@Override
	void doDataLoad() throws Exception
	{
		mTasks = ServerCalls.getBackgroundTasks(getSettings());
	}

	@Override
	ListItem[] getItems()
	{
		ListItem[] items = new ListItem[mTasks.length];
		for (int i = 0; i < items.length; i++)
		{
			String title = mTasks[i].getTitle();
			items[i] = new ListItem(title != null && title.length() > 0 ? title : mTasks[i].getValueSafe("bt_statustext"),
					R.drawable.ic_list_tasks);
			items[i].mDetails = mTasks[i].getStatus();
		}
		return items;
	}

	@Override
	void setSelected(int pos)
	{
	}
}
