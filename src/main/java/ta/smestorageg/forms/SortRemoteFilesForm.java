/*
 * Offers every SortCriteriaEnum value as a list entry and returns the tapped one in a RESULT_OK
 * intent, which callers read with getSelectedSort. List positions equal enum ordinals, so building
 * the list and handling the tap both depend on values() keeping the same order.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SortCriteriaEnum;

/**
 * Lets the user pick the sort order of the cloud file lists; returns RESULT_OK with the choice,
 * read back by getSelectedSort.
 */
public class SortRemoteFilesForm extends BaseActivity implements AdapterView.OnItemClickListener
{
	static final String SORT_TAG = "SORT_TAG";

	public static SortCriteriaEnum getSelectedSort(Intent data)
	{
		// A null intent or a missing extra, as with a cancelled pick, falls back to sorting by
		// name.
		SortCriteriaEnum s = data == null ? null : (SortCriteriaEnum) data.getSerializableExtra(SORT_TAG);
		return s != null ? s : SortCriteriaEnum.SORT_BY_NAME;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setPageTitleString(getString(R.string.SortBy));

		SortCriteriaEnum[] values = SortCriteriaEnum.values();
		ListItem[] items = new ListItem[values.length];
		for (int i = 0; i < items.length; i++)
		{
			// SORT_BY_NAME -> "Name"
			String n = values[i].name().replace("SORT_BY_", "").replace('_', ' ').toLowerCase();
			// Only the first character is upper-cased after the lower-casing above, so later words
			// of a multi-word name stay lowercase.
			items[i] = new ListItem(Character.toUpperCase(n.charAt(0)) + n.substring(1), -1);
		}
		ListView list = (ListView) findViewById(R.id.listView);
		list.setAdapter(new BaseListAdapter(this, items));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		doFinish(RESULT_OK, new Intent().putExtra(SORT_TAG, SortCriteriaEnum.values()[position]));
	}
}
