package ta.smestorageg.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;

/**
 * A list screen loaded from the server: doDataLoad runs on a worker thread behind the wait
 * dialog, then the rows of getItems are shown.
 */
public abstract class GenericServerListForm extends BaseActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {

	protected BaseListAdapter mAdapter;
	protected ListView mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mList = (ListView) findViewById(R.id.listView);
		// the explorer's select, delete-all and copy read the checked rows
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		getIntentData();
		setPageTitleString(getPageTitle());
		doServerDataLoad();
	}

	protected abstract String getPageTitle();

	abstract void getIntentData();

	abstract void doDataLoad() throws Exception;

	abstract ListItem[] getItems();

	abstract void setSelected(int pos);

	boolean doSkipColorFilter() {
		return false;
	}

	public void showList(ListItem[] items) {
		mAdapter = new BaseListAdapter(this, items, doSkipColorFilter(), false);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setOnItemSelectedListener(this);
	}

	void reloadData(ListItem[] items) {
		showList(items);
	}

	public void doServerDataLoad() {
		showWait();
		new Thread(new Runnable() {
			public void run() {
				try {
					doDataLoad();
					mHandler.post(new Runnable() {
						public void run() {
							closeWaitDirect();
							try {
								showList(getItems());
							} catch (Exception e) {
								showErr(getString(R.string.error_title), e);
							}
						}
					});
				} catch (Exception e) {
					showErrT(getString(R.string.error_title), e);
				}
			}
		}).start();
	}

	public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
		setSelected(pos);
	}

	public boolean onItemLongClick(AdapterView<?> a, View v, int pos, long id) {
		setSelected(pos);
		return true;
	}

	public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
	}

	public void onNothingSelected(AdapterView<?> p) {
	}
}
