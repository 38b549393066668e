/*
 * Shows the help text, rendered from HTML, in the shared text_page layout, with an up arrow and
 * the Help title.
 */
package ta.smestorageg.forms;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import ta.smestorageg.lib.R;

/**
 * About and help: one page of text.
 */
public class HelpForm extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitleString(getString(R.string.Help));
		((TextView)findViewById(R.id.pageText)).setText(Html.fromHtml(getString(R.string.help_text)));
	}

	@Override
	public int getLayoutXML()
	{
		// This is the same single-text-view layout that LogsForm uses, and onCreate writes into
		// its pageText view.
		return R.layout.text_page;
	}
}
