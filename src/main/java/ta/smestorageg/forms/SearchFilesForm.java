/*
 * Collects a search text and a set of checked options, and on the search button opens
 * FoundFilesForm with them as extras. The button is wired in onCreate, and onClick sends it to
 * doSearch, which validates before starting the results screen.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ta.smestorageg.lib.R;

public class SearchFilesForm extends BaseActivity {

	EditText mSearchFld;
	CheckBox mSearchByNameBox, mSerachInDesrcBox, mSearchInTagsBox,
			mSerachByExtBox, mSearchByAnyData;
	Button mSearchBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSearchBtn = (Button) findViewById(R.id.searchBtn);
		// The activity is its own click listener, and onClick routes this button to doSearch.
		mSearchBtn.setOnClickListener(this);
		mSearchFld = (EditText) findViewById(R.id.searchFld);
		mSearchByNameBox = (CheckBox) findViewById(R.id.SearchByNameBox);
		mSerachInDesrcBox = (CheckBox) findViewById(R.id.SerachInDesrcBox);
		mSearchInTagsBox = (CheckBox) findViewById(R.id.SearchInTagsBox);
		mSerachByExtBox = (CheckBox) findViewById(R.id.SerachByExtBox);
		mSearchByAnyData = (CheckBox) findViewById(R.id.SearchByAnyData);
		setViewBg(mSearchBtn);

		// Any exception from enabling the up arrow is ignored, so the form still opens without it.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {

		}
	}

	@Override
	public int getLayoutXML() {
		return R.layout.search_form;
	}

	@Override
	public void onClick(View v) {
		if (v == mSearchBtn)
			doSearch();

	}

	void doSearch() {
		String searchTxt = mSearchFld.getText().toString();
		// Empty text stops here with an error, and no results screen is started.
		if (searchTxt == null || searchTxt.length() == 0) {
			showErr(getString(R.string.Pleaseprovidevalidinput), null);
			return;
		}

		// one letter per selected search option
		String optionstxt = "";

		if (mSearchByNameBox.isChecked())
			optionstxt += "n";

		if (mSerachInDesrcBox.isChecked())
			optionstxt += "d";

		if (mSerachByExtBox.isChecked())
			optionstxt += "p";

		if (mSearchByAnyData.isChecked())
			optionstxt += "a";

		// At least one option must be checked, or the same error shows. For example, name and
		// extension checked give "np".
		if (optionstxt.length() == 0) {
			showErr(getString(R.string.Pleaseprovidevalidinput), null);
			return;
		}

		Intent i = new Intent(this, FoundFilesForm.class);
		i.putExtra("SEARCH_TXT", searchTxt);
		i.putExtra("OPTIONS_TXT", optionstxt);
		// The GENERIC_DATA_TAG flag this form received is passed on unchanged, or false when it
		// was absent.
		i.putExtra(GENERIC_DATA_TAG, getIntent().getBooleanExtra(GENERIC_DATA_TAG, false));
		startActivityForResult(i, 112);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
