package ta.smestorageg.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ContentsUploadTask;

/**
 * Creates a new text file, name and contents typed here, in the cloud folder given as
 * GENERIC_DATA_TAG; RESULT_OK once uploaded (the explorer then reloads).
 */
public class NewCloudFileForm extends BaseActivity
{
	EditText mNameFld, mContentsFld;
	Button mSaveBtn;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setPageTitleString(getString(R.string.new_file));
		mNameFld = (EditText) findViewById(R.id.nameFld);
		mContentsFld = (EditText) findViewById(R.id.contentsFld);
		mSaveBtn = (Button) findViewById(R.id.saveBtn);
		mSaveBtn.setOnClickListener(this);
		setViewBg(mSaveBtn);
	}

	@Override
	public int getLayoutXML()
	{
		return R.layout.new_cloud_file_form;
	}

	@Override
	public void onClick(View v)
	{
		String name = mNameFld.getText().toString().trim();
		if (name.length() == 0)
		{
			showErr(getString(R.string.Pleaseprovidevalidname), null);
			return;
		}
		// a name without an extension becomes a .txt file
		if (name.indexOf('.') == -1)
			name += ".txt";
		new ContentsUploadTask(this, 1, getIntent().getStringExtra(GENERIC_DATA_TAG), name,
		                       mContentsFld.getText().toString(), null).execute();
	}

	@Override
	public void onTaskFinished(int taskType, Object userState, XmlPullParser parser, Exception error)
	{
		if (error != null)
			showErr(getString(R.string.error_title), error);
		else
			doFinish(RESULT_OK, null);
	}
}
