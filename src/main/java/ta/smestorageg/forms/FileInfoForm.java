package ta.smestorageg.forms;

import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.xml.dataobjects.FileProp;

/**
 * Lists the extended properties of a file, given as "name:value" strings in FILE_EX_INFO_TAG:
 * one row per property, the value on the second line.
 */
public class FileInfoForm extends BaseActivity
{
	public final static String FILE_EX_INFO_TAG = "FILE_EX_INFO_TAG";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setPageTitleString(getString(R.string.Details));

		String[] data = getIntent().getStringArrayExtra(FILE_EX_INFO_TAG);
		ArrayList<FileProp> props = FileProp.fromArray(data != null ? data : new String[0]);
		ListItem[] items = new ListItem[props.size()];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = new ListItem(props.get(i).mName, -1);
			items[i].mDetails = props.get(i).mValue;
		}
		((ListView) findViewById(R.id.listView)).setAdapter(new BaseListAdapter(this, items));
	}
}
