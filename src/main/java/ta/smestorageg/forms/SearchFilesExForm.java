/*
 * Lets the user type a search text and pick a match mode, then opens FoundFilesForm with the text,
 * a one-letter option code and the parent id from this form's own intent. Six modes are always
 * listed and two more appear when the ADDVANCED_SEARCH extra is true; the list position picks the
 * option letter.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import ta.smestorageg.lib.R;

public class SearchFilesExForm extends BaseActivity
{
	Button mSearchBtn;		
	Spinner mTypeOptions;
	EditText mSearchFld;
		
	
	public void onCreate(Bundle data)
	{
		super.onCreate(data);
		
		mSearchBtn = (Button)findViewById(R.id.searchBtn);
		mSearchBtn.setOnClickListener(this);
		
		mSearchFld = (EditText)findViewById(R.id.searchFld);
		mTypeOptions = (Spinner)findViewById(R.id.typeOptions);
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item );
		typeAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		typeAdapter.add(getString(R.string.Filenameexactphrase));
		typeAdapter.add(getString(R.string.Filenamestartswith));
		typeAdapter.add(getString(R.string.Filenameendswith));
		typeAdapter.add(getString(R.string.Filenameallwords));
		typeAdapter.add(getString(R.string.Filenameanyword));
		typeAdapter.add(getString(R.string.Byfileextension));
		// The two extra modes are appended after the six, so their positions are 6 and 7.
		if( getIntent().getBooleanExtra("ADDVANCED_SEARCH", false))
		{
			typeAdapter.add("In file name and content");
			typeAdapter.add("In content");
		}
		mTypeOptions.setAdapter( typeAdapter );
		// Position 4, the fifth entry in the list, is chosen by default.
		mTypeOptions.setSelection(4);
		
		setViewBg(mSearchBtn);				
		
		try
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch(Exception e)
		{}
	}
	
	@Override
	public int getLayoutXML()
	{
		return R.layout.search_form_ex;
	}	
	
	@Override
	public void onClick(final View v)
	{
		if( v == mSearchBtn )
		{
			doSearch();
		}
	}
	
	void doSearch()
	{
		final String srcTxt = mSearchFld.getText().toString();
		if( srcTxt == null || srcTxt.length() == 0 )
		{
			showErr( getString(R.string.Pleaseprovidevalidinput ), null );
			return;
		}
		
		// Without the advanced extra only positions 0 to 5 exist; the bound 8 matches the length
		// of the option string below.
		final int option = mTypeOptions.getSelectedItemPosition();
		if( option < 0 || option >= 8 )
		{
			showErr( getString(R.string.Pleaseprovidevalidinput ), null );
			return;		
		}	
		
		String optionsTxt = "";
		// The position indexes one letter; for example the default position 4 gives 'o'. The
		// adapter order above must stay in step with this string.
		optionsTxt += "esdaoxnc".charAt( option );
		
		Intent intent = new Intent( this, FoundFilesForm.class );
		intent.putExtra( "SEARCH_TXT", srcTxt );
		intent.putExtra( "OPTIONS_TXT", optionsTxt );
		// The advanced flag and PARENT_ID are passed on unchanged from this form's intent.
		intent.putExtra( "ADDVANCED_SEARCH", getIntent().getBooleanExtra("ADDVANCED_SEARCH", false));

		intent.putExtra( "PARENT_ID", getIntent().getStringExtra("PARENT_ID") );		
		
		startActivityForResult( intent, 112 );
	}
	
	/**
	 * Returns true without adding items or calling super.
	 */
	public boolean onCreateOptionsMenu(Menu menu) 
	{		
		return true;
	}
}
