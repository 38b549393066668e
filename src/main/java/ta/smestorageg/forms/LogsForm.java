/*
 * Shows the SMELogger diagnostics log as plain text in the shared text_page layout, with an up
 * arrow and the Diagnostics title. The text is read once on create and is not refreshed.
 */
package ta.smestorageg.forms;

import android.os.Bundle;
import android.widget.TextView;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SMELogger;

/**
 * Diagnostics: the SMELogger log.
 */
public class LogsForm extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitleString(getString(R.string.Diagnostics));
		((TextView)findViewById(R.id.pageText)).setText(SMELogger.getLog(this));
	}

	@Override
	public int getLayoutXML()
	{
		return R.layout.text_page;
	}
}
