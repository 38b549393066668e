package ta.smestorageg.forms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.concurrent.Callable;

import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SortCriteriaEnum;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * The cloud trash: lists the deleted files; tapping one offers to restore it. The explorer
 * reloads its folder whatever this screen returns.
 */
public class CloudTrashForm extends GenericServerListForm
{
	CloudFileInfo[] mFiles;
	CloudFileInfo mSelected;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected String getPageTitle()
	{
		return getString(R.string.Trash);
	}

	@Override
	void getIntentData()
	{
	}

	@Override
	void doDataLoad() throws Exception
	{
		mFiles = ServerCalls.getTrashFiles(getSettings());
	}

	@Override
	ListItem[] getItems()
	{
		return UiUtils.getFilesItems(mFiles, SortCriteriaEnum.SORT_BY_NAME, isLib(), true);
	}

	@Override
	void setSelected(int pos)
	{
		mSelected = mFiles[pos];
	}

	@Override
	public void onItemClick(AdapterView a, View v, int pos, long id)
	{
		super.onItemClick(a, v, pos, id);
		final CloudFileInfo file = mSelected;
		new AlertDialog.Builder(this).setTitle(R.string.Restore).setMessage(file.getFileName())
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						restore(file);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	void restore(final CloudFileInfo file)
	{
		runServerCall(new Callable<Void>()
		{
			public Void call() throws Exception
			{
				ServerCalls.restoreFromTrash(getSettings(), file.getID());
				return null;
			}
		}, new Runnable()
		{
			public void run()
			{
				doServerDataLoad();
			}
		});
	}
}
