/*
 * Lists NetworkService's transfers, each with an icon chosen by its type and a state label, and
 * rebuilds the whole list on each NetworkService.ACTION broadcast. The receiver is registered in
 * onResume and unregistered in onPause, so updates arrive only while the screen is visible.
 * onResume also redraws once to pick up changes made while the screen was paused.
 */
package ta.smestorageg.forms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;

/**
 * The transfers NetworkService keeps (title and state), refreshed on each of its broadcasts.
 */
public class NetActivtiesForm extends BaseActivity
{
	ListView mList;

	BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			showTasks();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitleString(getString(R.string.Transfers));
		mList = (ListView)findViewById(R.id.listView);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		IntentFilter filter = new IntentFilter(NetworkService.ACTION);
		// From Android 13 the exported flag can be given at registration, and
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mReceiver, filter);
		showTasks();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	void showTasks()
	{
		ArrayList<NetworkTask> tasks = NetworkService.getTasks();
		String[] states = getResources().getStringArray(R.array.net_task_states);

		ListItem[] items = new ListItem[tasks.size()];
		for (int i = 0; i < items.length; i++)
		{
			NetworkTask task = tasks.get(i);
			int type = task.getType();
			// Type 1 gets the download icon, types 2 and 6 get the upload icon, and any other type
			// gets the sync icon.
			items[i] = new ListItem(task.getTitle(), type == 1 ? R.drawable.ic_menu_download
					: (type == 2 || type == 6) ? R.drawable.ic_menu_upload : R.drawable.ic_menu_sync);
			// mState indexes net_task_states directly, so every state value needs an entry in that
			// array.
			items[i].mDetails = states[task.mState];
		}
		mList.setAdapter(new BaseListAdapter(this, items, false, false));
	}
}
